/*
 * Runs a search while the user types, but at most once per pause in typing. Every text change
 * cancels the pending run and reposts it 200 ms later. When it runs, the search goes to the
 * listener set with setSearchListener if there is one; otherwise the activity's btnSearch view is
 * clicked. Clicking a list item whose value is a String searches at once.
 */
package com.garbenor.waiqing.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Listener;
import com.garbenor.waiqing_core.R;

/**
 * 输入后实时搜索,但200毫秒搜索一次
 */
public class FastSearchPlugin extends ActivityPlugin<BaseActivity> implements TextWatcher, AdapterView.OnItemClickListener, Runnable{
	
	private EditText mEditText;
	private Listener<EditText> mSearchListener;
	
	public FastSearchPlugin(BaseActivity activity,EditText et){
		if(et != null){
			mEditText = et;
			et.addTextChangedListener(this);
		}
	}
	
	/**
	 * Returns this so the call can be chained after the constructor; a null listener brings back
	 * the btnSearch fallback.
	 */
	public FastSearchPlugin setSearchListener(Listener<EditText> l){
		mSearchListener = l;
		return this;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Removing before reposting keeps at most one run pending; three characters typed 100 ms
		// apart give a single search 200 ms after the last one.
		mEditText.removeCallbacks(this);
		mEditText.postDelayed(this, 200);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// Items that are not Strings, or are null, are ignored.
		if(obj != null && obj instanceof String){
			requestSearch();
		}
	}

	@Override
	public void run() {
		requestSearch();
	}
	
	private void requestSearch(){
		if(mSearchListener == null){
			// With no listener set, the button click does the search, and nothing happens if the
			// layout has no such view.
			View btn = mActivity.findViewById(R.id.btnSearch);
			if(btn != null){
				btn.performClick();
			}
		}else{
			mSearchListener.onListenCallback(mEditText);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
