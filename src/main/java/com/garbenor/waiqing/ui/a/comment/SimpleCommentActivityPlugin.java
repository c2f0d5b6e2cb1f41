/*
 * Binds a comment input bar (container, text field, send button) from the host activity's layout
 * and shows or hides it together with the soft keyboard. It also remembers which list item, and
 * optionally which comment, the text replies to. startEditComment picks a target through
 * prepareComment, which stores mId and mReplyId and opens the bar. The send button passes that
 * target to the CommentEditSendHandler, which can read the text through buildEditCommentValues and
 * clear it with resetEditComment. A back press or a touch outside the bar hides it and tells every
 * CommentViewVisiblePlugin of the host activity.
 */
package com.garbenor.waiqing.ui.a.comment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.common.EmojiInputFilter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDProtocol;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SimpleCommentActivityPlugin extends ActivityPlugin<BaseActivity> implements
		View.OnClickListener,CommentEditActivityPlugin{

	private CommentEditSendHandler mSendHandler;
	
	public SimpleCommentActivityPlugin(CommentEditSendHandler sh){
		mSendHandler = sh;
	}
	
	@ViewInject(idString="viewTalk")
	private View mViewTalk;
	@ViewInject(idString="etTalk")
	private EditText mEdtTalk;
	@ViewInject(idString="btnSend")
	private View mBtnSend;
	
	private InputMethodManager mInputMethodManager;
	
	private String mId;
	private String mReplyId;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		// Injection has to run first: until it does, the three annotated view fields are null and
		// every later line here would throw.
		FinalActivity.initInjectedView(this, SimpleCommentActivityPlugin.class, activity.getWindow().getDecorView());
		
		// The bar starts hidden, so isShowing is false until a comment target is chosen.
		mViewTalk.setVisibility(View.GONE);
		mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		SystemUtils.addEditTextInputFilter(mEdtTalk, new EmojiInputFilter());
		mBtnSend.setOnClickListener(this);
	}

	@Override
	public boolean onBackPressed() {
		hideCommentMode();
		return super.onBackPressed();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(isShowing()){
    			int x = (int) ev.getRawX();
        		int y = (int) ev.getRawY();
        		final Rect r = new Rect();
        		
        		boolean bHide = true;
        		int[] location = new int[2];
        		// The rectangle keeps the bar's visible size but is moved to the bar's on-screen
        		// origin, so it can be compared with the raw screen coordinates of the touch.
        		mViewTalk.getGlobalVisibleRect(r);
        		mViewTalk.getLocationOnScreen(location);	
        		r.offsetTo(location[0], location[1]);
        		if(r.contains(x, y)){		
        			bHide = false;
        		}
        		if(bHide){
        			hideCommentMode();
        		}
    		}
    	}
		// Returns false whether or not the bar was hidden.
		return false;
	}

	public boolean isShowing(){
		return mViewTalk.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void startEditComment(final IDProtocol listItem, final Comment c) {
		// A null comment means a new top-level comment on the item, with no reply id and no hint
		// change.
		if(c == null){
			prepareComment(listItem.getId(), null);
			showCommentMode();
			return;
		}
		
		// Nothing has been typed, so the target can be switched without losing text.
		if(TextUtils.isEmpty(mEdtTalk.getText())){
			mEdtTalk.setHint(mActivity.getString(R.string.reply_hint, c.uname));
			prepareComment(listItem.getId(), c.getId());
		}else{
			// The draft already targets this very reply, so the bar is only shown again.
			if(listItem.getId().equals(mId) && c.getId().equals(mReplyId)){
				showCommentMode();
			}else{
				
				// A different target with unsent text: a one-item dialog asks first. Choosing it
				// discards the text and retargets; dismissing it keeps both the text and the old
				// target.
				AlertDialog.Builder b = new AlertDialog.Builder(mActivity.getDialogContext());
				String[] items = new String[]{mActivity.getString(R.string.reply) + c.uname};
				b.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEdtTalk.setText(null);
						mEdtTalk.setHint(((BaseActivity)mActivity).getString(R.string.reply_hint, c.uname));
						prepareComment(listItem.getId(), c.getId());
					}
				});
				b.create().show();
			}
		}
	}
	
	@Override
	public void resetEditComment() {
		mEdtTalk.setText(null);
		hideCommentMode();
	}
	
	@Override
	public HashMap<String, String> buildEditCommentValues(){
		HashMap<String, String> values = new HashMap<String, String>();
		// comm_id is null for a top-level comment and empty after hideCommentMode has cleared the
		// target.
		values.put("comm_id", mReplyId);
		values.put("content", SystemUtils.getTrimText(mEdtTalk));
		return values;
	}

	protected void prepareComment(String id,String comm_id){
		mId = id;
		mReplyId = comm_id;
		showCommentMode();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSend){
			String content = SystemUtils.getTrimText(mEdtTalk);
			// Nothing is sent when the text from getTrimText is empty or null.
			if(!TextUtils.isEmpty(content)){
				mSendHandler.onSendComment(mId, mReplyId, this);
			}
		}
	}
	
	public void showCommentMode(){
		// The view with id hlv stays hidden while editing; showTabButtonListView brings it back
		// only if its adapter has items.
		WUtils.hideView(mActivity, R.id.hlv);
		for(CommentViewVisiblePlugin plugin : ((BaseActivity)mActivity).getPlugins(CommentViewVisiblePlugin.class)){
			plugin.onCommentViewVisibleChange(true);
		}
		mViewTalk.setVisibility(View.VISIBLE);
		mEdtTalk.requestFocus();
		mInputMethodManager.showSoftInput(mEdtTalk, InputMethodManager.SHOW_FORCED);
	}
	
	public void hideCommentMode(){
		showTabButtonListView();
		
		for(CommentViewVisiblePlugin p : ((BaseActivity)mActivity).getPlugins(CommentViewVisiblePlugin.class)){
			p.onCommentViewVisibleChange(false);
		}
		mViewTalk.setVisibility(View.GONE);
		// The target is cleared only when the keyboard was actually hidden and the field is empty,
		// so typed text keeps its item and reply id.
		if(mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0)){
			if(TextUtils.isEmpty(mEdtTalk.getText())){
				mEdtTalk.setHint(R.string.comment_input_hint);
				mId = mReplyId = "";
			}
		}
	}

	private void showTabButtonListView(){
		HListView hlv = (HListView) mActivity.findViewById(R.id.hlv);
		if(hlv != null){
			// The adapter is assumed to be set; a zero count leaves the list hidden.
			if(hlv.getAdapter().getCount() > 0){
				hlv.setVisibility(View.VISIBLE);
			}
		}
	}

}
