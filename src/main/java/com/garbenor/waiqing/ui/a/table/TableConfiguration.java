package com.garbenor.waiqing.ui.a.table;

/**
 * What a table screen loads: the URL (also its event code), the class of the rows it parses, whether
 * it loads further pages and the text shown when there are no rows.
 */
public class TableConfiguration<T> {

	private String		mUrl;
	private Class<T>	mItemClass;
	private boolean		mLoadMore;
	private String		mNoResultText;

	public TableConfiguration(String url, Class<T> itemClass){
		mUrl = url;
		mItemClass = itemClass;
	}

	public TableConfiguration<T> setLoadMore(boolean loadMore){
		mLoadMore = loadMore;
		return this;
	}

	public TableConfiguration<T> setNoResultText(String text){
		mNoResultText = text;
		return this;
	}

	public String getUrl(){
		return mUrl;
	}

	public Class<T> getItemClass(){
		return mItemClass;
	}

	public boolean getLoadMore(){
		return mLoadMore;
	}

	public String getNoResultText(){
		return mNoResultText;
	}
}
