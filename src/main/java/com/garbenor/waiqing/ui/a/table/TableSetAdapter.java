package com.garbenor.waiqing.ui.a.table;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cells of a table whose rows are the items. Row -1 is the header row and column -1 the
 * row-name column; rows 0..getRowCount()-1 and columns 0..getColumnCount()-1 hold the data.
 * Each cell view comes from getView(row, column, ...), of the size getWidth(column) by
 * getHeight(row) (by default 60dp by 50dp). Clicks on cells may be sent to onClick.
 */
public abstract class TableSetAdapter<T> implements View.OnClickListener{

	protected List<T>				mItems = new ArrayList<T>();
	private final DataSetObservable	mDataSetObservable = new DataSetObservable();

	public abstract int getColumnCount();

	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	public int getRowCount(){
		return mItems.size();
	}

	public Object getItem(int row){
		return mItems.get(row);
	}

	public int getWidth(int column){
		return WUtils.dipToPixel(60);
	}

	public int getHeight(int row){
		return WUtils.dipToPixel(50);
	}

	public int getItemViewType(int row, int column){
		return 0;
	}

	public int getViewTypeCount(){
		return 1;
	}

	/**
	 * The look every cell shares: the header row on the grey page colour, the others on white.
	 */
	public void updateCommonUI(View convertView, int row, int column){
		convertView.setBackgroundColor(row == -1 ? 
				WUtils.getColor(R.color.bg_color) : 0xFFFFFFFF);
	}

	public void replaceAll(Collection<T> items){
		mItems.clear();
		if(items != null){
			mItems.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void addAll(Collection<T> items){
		if(items != null){
			mItems.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void clear(){
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v){
	}

	public void registerDataSetObserver(DataSetObserver observer){
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer){
		mDataSetObservable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged(){
		mDataSetObservable.notifyChanged();
	}
}
