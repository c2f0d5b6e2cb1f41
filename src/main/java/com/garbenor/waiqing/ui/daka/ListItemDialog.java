/*
 * Builds a list dialog whose layout and adapter come from subclasses: the constructor calls
 * bottomAnima, hides or fills the title, sets up the list and creates the adapter. It then defers
 * onRefresh with post. Item clicks from the list pass through to one optional external listener.
 * show stretches the window to full width with wrap-content height.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.ui.a.dialog.BaseDialog;

public abstract class ListItemDialog extends BaseDialog implements View.OnClickListener,AdapterView.OnItemClickListener{

	protected BaseAdapter mAdapter;
	protected ListView mListView;

	protected CharSequence mTitle;
	
	private AdapterView.OnItemClickListener mOnItemClickListener;
	
	public ListItemDialog(Context context) {
		super(context);
		
		bottomAnima();
		
		// The title is read here during construction and applied again whenever setTitle is called.
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(tvTitle != null){
			if(TextUtils.isEmpty(mTitle)){
				tvTitle.setVisibility(View.GONE);
			}else{
				tvTitle.setText(mTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}
		
		mListView = (ListView)findViewById(R.id.lv);
		// A transparent selector, zero cache hint and no divider remove the list's default pressed
		// highlight and separators.
		mListView.setSelector(new ColorDrawable(0));
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		// This runs inside the superclass constructor, so a subclass's own fields and constructor
		// body are not yet set when onCreateAdapter is called.
		mAdapter = onCreateAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		// Posting defers onRefresh until after the whole constructor chain, subclasses included,
		// has finished.
		mListView.post(new Runnable() {
			
			@Override
			public void run() {
				onRefresh();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void dismissProgressBar() {
		// Hides the pb view; nothing in this class shows it again.
		findViewById(R.id.pb).setVisibility(View.GONE);
	}
	
	@Override
	public void setTitle(int resourceId){
		setTitle(getContext().getString(resourceId));
	}
	
	@Override
	public void setTitle(CharSequence charSequence){
		mTitle = charSequence;
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(tvTitle != null){
			tvTitle.setText(mTitle);
			// A null or empty title is set to GONE so it takes no space.
			tvTitle.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	protected View onCreateBtnCancel() {
		return null;
	}
	
	@Override
	protected View onCreateBtnOK() {
		return null;
	}	
	
	@Override
	protected abstract void onSetContentView();
	protected abstract BaseAdapter onCreateAdapter();
	
	/**
	 * Empty hook, run once after construction; subclasses override it to load their items.
	 */
	public void onRefresh(){}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are dropped when no listener is set; a later call to setOnItemClickListener
		// replaces the earlier listener.
		if(mOnItemClickListener != null){
			mOnItemClickListener.onItemClick(parent, view, position, id);
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	@Override
	public void show() {
		super.show();
		// The window fills the screen width, and its height fits the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
