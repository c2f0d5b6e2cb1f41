/*
 * Dialog with a title, a message and up to two buttons, built from the xdialog layout. Setters
 * fill the text views and return the dialog for chaining; show then hides whatever was left empty,
 * so the setters must be called before show.
 */
package com.garbenor.web;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XDialog extends Dialog{
	
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private TextView mBtnPositive;
	private TextView mBtnNegative;

	public XDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.xdialog);

		mTextViewTitle = (TextView) findViewById(R.id.tvTitle);
		mTextViewMessage = (TextView) findViewById(R.id.tvMessage);
		
		mBtnPositive = (TextView) findViewById(R.id.btnOK);
		mBtnNegative = (TextView) findViewById(R.id.btnCancel);
		setCanceledOnTouchOutside(false);
	}

	public XDialog setMessage(CharSequence text) {
		mTextViewMessage.setText(text);
		return this;
	}
	public XDialog setMessage(int textres) {
		mTextViewMessage.setText(textres);
		return this;
	}
	/**
	 * A click dismisses the dialog before the listener runs; with a null listener it only
	 * dismisses.
	 */
	public XDialog setPositiveButton(String text,
			final DialogInterface.OnClickListener listener) {
		mBtnPositive.setText(text);
		mBtnPositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
				if(listener!=null)
					listener.onClick(XDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
		return this;
	}
	public XDialog setNegativeButton(String text,
			final DialogInterface.OnClickListener listener) {
		mBtnNegative.setText(text);
		mBtnNegative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
				if(listener!=null)
					listener.onClick(XDialog.this, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		return this;
	}
	@Override
	public void setTitle(CharSequence title) {
		mTextViewTitle.setText(title);
	}

	@Override
	public void show() {
		// At most one button is hidden: an empty negative is checked first and the positive then
		// fills the width; if both are empty, the empty positive stays visible.
		if(TextUtils.isEmpty(mBtnNegative.getText())){
			mBtnNegative.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnPositive.getLayoutParams();
			lp.weight = 0;
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mBtnPositive.setLayoutParams(lp);
		}else if(TextUtils.isEmpty(mBtnPositive.getText())){
			mBtnPositive.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnNegative.getLayoutParams();
			lp.weight = 0;
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mBtnNegative.setLayoutParams(lp);
		}
		// The message is set to 16sp only when a title is present.
		if(TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setVisibility(View.GONE);
		}else{
			mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		super.show();
	}
}
