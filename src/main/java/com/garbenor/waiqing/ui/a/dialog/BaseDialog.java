package com.garbenor.waiqing.ui.a.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garbenor.waiqing_core.R;

/**
 * A dialog that sets its content in its constructor (onSetContentView), so subclasses can look
 * up their views right after super(context), with an OK and a cancel view of their own layout.
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener{
	
	protected View mBtnOk;
	protected View mBtnCancel;
	private DialogInterface.OnClickListener mOnClickListener;

	public BaseDialog(Context context) {
		super(context, R.style.dialog);
		onSetContentView();
		mBtnOk = onCreateBtnOK();
		if(mBtnOk != null){
			mBtnOk.setOnClickListener(this);
		}
		mBtnCancel = onCreateBtnCancel();
		if(mBtnCancel != null){
			mBtnCancel.setOnClickListener(this);
		}
	}
	
	protected abstract void onSetContentView();
	
	/**
	 * Told of a click on the OK (BUTTON_POSITIVE) or cancel (BUTTON_NEGATIVE) view.
	 */
	public void setOnClickListener(DialogInterface.OnClickListener listener){
		mOnClickListener = listener;
	}
	
	protected View onCreateBtnOK(){
		return null;
	}
	
	protected View onCreateBtnCancel(){
		return null;
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBtnOk){
			onBtnOkClicked(v);
			if(mOnClickListener != null){
				mOnClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		}else if(v == mBtnCancel){
			onBtnCancleClicked(v);
			if(mOnClickListener != null){
				mOnClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
		}
	}
	
	protected void onBtnOkClicked(View v){
	}
	
	protected void onBtnCancleClicked(View v){
	}
	
	/**
	 * Shows the dialog at the bottom, full width, sliding up.
	 */
	public void bottomAnima(){
		Window window = getWindow();
		if(window != null){
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setWindowAnimations(R.style.dialog_bottom_anim);
		}
	}
}
