package com.garbenor.common;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;

/**
 * Starts searches from a search box: the keyboard's search (or enter) key searches at once, and
 * with auto search on (the default) typing searches half a second after the last key; clearing
 * the box ends the search instead. The SearchInterceptPlugins of the box's activity may stop a
 * search.
 */
public class SearchHandler implements TextWatcher, TextView.OnEditorActionListener {

	/**
	 * true stops the search; click is true when the user asked for it (search key), false when it
	 * came from typing.
	 */
	public interface SearchInterceptPlugin extends ActivityBasePlugin {
		public boolean onInterceptSearch(EditText editText, CharSequence search, boolean click);
	}

	public interface OnSearchListener {
		public void onSearch(CharSequence search);

		public void onSearchCleared();
	}

	private static final long AUTO_SEARCH_DELAY = 500;

	private final EditText mEditText;
	private final OnSearchListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mAutoSearch = true;

	private final Runnable mAutoSearchRunnable = new Runnable() {
		@Override
		public void run() {
			search(false);
		}
	};

	public SearchHandler(EditText editText, OnSearchListener listener) {
		mEditText = editText;
		mListener = listener;
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
	}

	public void setAutoSearch(boolean auto) {
		mAutoSearch = auto;
		if (!auto) {
			mHandler.removeCallbacks(mAutoSearchRunnable);
		}
	}

	/**
	 * Searches the box's text now, unless an intercept plugin stops it.
	 */
	public void search(boolean click) {
		mHandler.removeCallbacks(mAutoSearchRunnable);
		CharSequence text = mEditText.getText();
		if (mEditText.getContext() instanceof BaseActivity) {
			for (SearchInterceptPlugin p : ((BaseActivity) mEditText.getContext()).getPlugins(SearchInterceptPlugin.class)) {
				if (p.onInterceptSearch(mEditText, text, click)) {
					return;
				}
			}
		}
		mListener.onSearch(text);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mHandler.removeCallbacks(mAutoSearchRunnable);
		if (TextUtils.getTrimmedLength(s) == 0) {
			mListener.onSearchCleared();
		} else if (mAutoSearch) {
			mHandler.postDelayed(mAutoSearchRunnable, AUTO_SEARCH_DELAY);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
			search(true);
			return true;
		}
		return false;
	}
}
