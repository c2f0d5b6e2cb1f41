/*
 * Base screen for pull-to-refresh comment lists with a text input bar. On create it binds the
 * input views declared here, adds an EmojiInputFilter to the text field, and routes send-button
 * clicks through onClick. Non-empty trimmed text goes to onSendBtnClicked for subclasses to
 * handle. A touch outside the talk area, or a back press, hides the keyboard. When that hides a
 * shown keyboard and the field is empty, the input also returns from reply mode to plain-comment
 * mode by clearing mReplyId.
 */
package com.garbenor.waiqing.ui.task;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.common.EmojiInputFilter;
import com.garbenor.common.pulltorefresh.AdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshActivity;
import com.garbenor.utils.SystemUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public abstract class BaseCommentActivity<T> extends SimplePullToRefreshActivity<T> implements View.OnClickListener,
		AdapterEmptyChecker{

	@ViewInject(idString = "viewTalk")
	protected View mViewTalk;
	@ViewInject(idString = "etTalk")
	protected EditText mEdtTalk;
	@ViewInject(idString = "btnSend")
	protected View mBtnSend;
	@ViewInject(idString = "viewInput")
	protected View mViewInput;
	
	protected InputMethodManager mInputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the plugin ask onCheckAdapterEmpty whether to show the empty state.
		mPullToRefreshPlugin.setAdapterEmptyChecker(this);
		
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Fills the @ViewInject fields declared on this class from the decor view. The next two
		// lines use mBtnSend and mEdtTalk, which stay null until this runs.
		FinalActivity.initInjectedView(this,BaseCommentActivity.class,getWindow().getDecorView());
		mBtnSend.setOnClickListener(this);
		SystemUtils.addEditTextInputFilter(mEdtTalk, new EmojiInputFilter());
	}
	
	/**
	 * The screen is empty while it has no comments.
	 */
	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin<?> plugin) {
		// Counts as empty before the set adapter exists, or when it holds zero items.
		return mSetAdapter == null || mSetAdapter.getCount() == 0;
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Only the finger-down action is checked. Move and up events pass through untouched.
	    if(ev.getAction() == MotionEvent.ACTION_DOWN){
	    	int x=(int)ev.getRawX();
	        int y=(int)ev.getRawY();
	        Rect rect=new Rect();
	        int[] location = new int[2];  
	        mViewTalk.getGlobalVisibleRect(rect);  
	        mViewTalk.getLocationOnScreen(location);
	        // Moves the visible rectangle to the view's on-screen position, so it is in the same
	        // raw screen coordinates as getRawX and getRawY.
	        rect.offsetTo(location[0], location[1]);
	        boolean needSetMode;
	        // For example, a tap on the list above the input bar falls outside the rectangle and
	        // leaves comment mode.
	        needSetMode=!rect.contains(x, y) ;
	        if (needSetMode) {
	        	setCommentMode();
	        }
	    }
	    // The event is always dispatched afterwards, so the touched view still gets it.
	    return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onBackPressed() {
		setCommentMode();
		super.onBackPressed();
	}
	
	protected String mReplyId;
	protected void setCommentMode(){
		// hideSoftInputFromWindow is true only when a shown keyboard was hidden. The reply state
		// is therefore reset only then, and only if no draft text is left.
		if(mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0)
				&& TextUtils.isEmpty(mEdtTalk.getText())){
			mEdtTalk.setHint(R.string.comment_input_hint);
			// An empty reply id means a plain comment. The comment runner then sends no comm_id.
			mReplyId="";
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:{
			String sContent = SystemUtils.getTrimText(mEdtTalk);
			// Whitespace-only input is dropped without calling the hook.
			if(!TextUtils.isEmpty(sContent)){
				onSendBtnClicked(sContent);
			}	
			break;
		}
		}
	}
	
	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void onSendBtnClicked(String sContent){}
}
