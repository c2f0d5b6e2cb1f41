package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;

/**
 * One row holding one text (getTextView, set up by the caller; hidden: no row).
 */
public class SimpleTextViewAdapter extends HideableAdapter{

	private final TextView mTextView;
	
	public SimpleTextViewAdapter(Context context){
		mTextView = new TextView(context);
		mTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	}
	
	public TextView getTextView(){
		return mTextView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mTextView;
	}
}
