/*
 * Keeps one text per item id for list rows whose TextViews get recycled. bindTextView shows the
 * stored text, or seeds the map with a default the first time it sees an id, and hangs a watcher
 * on the view that records every later change under that id. managerTextView makes the TextView
 * non-focusable, so a tap opens EditTextDialog instead of editing in place. A confirmed dialog
 * writes its text back into the TextView, and the bound watcher copies that into the map.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.a.dialog.BaseDialog;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class EditTextInListViewHelper2{
	
	HashMap<String, String> mMapIdToInfo = new HashMap<String, String>();
	public EditTextInListViewHelper2(){
	}
	
	public void bindTextView(TextView tv,final IDObject item,String defaultInfo,String name,String price){
		// The watcher is kept as a view tag under R.id.tvInfo, so a recycled view still carries
		// the watcher of the item it showed before.
		TextWatcher textWatcher = (TextWatcher) tv.getTag(R.id.tvInfo);
		managerTextView(tv, name, price);
		
		// The old watcher must come off before setText below runs. Otherwise that call would
		// overwrite the previous item's saved text with this item's text.
		if(textWatcher != null){
			tv.removeTextChangedListener(textWatcher);
		}
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This fires for every change, including the setText at the end of bindTextView
				// and the text a confirmed dialog writes back.
				mMapIdToInfo.put(item.getId(), s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		tv.setTag(R.id.tvInfo, textWatcher);
		tv.addTextChangedListener(textWatcher);
		
		// The default is used only on the first bind of an id. For example, item "a" with default
		// "1" that the user changes to "5" shows "5" on every later bind.
		String saveInfo = mMapIdToInfo.get(item.getId());
		if(saveInfo == null){
			mMapIdToInfo.put(item.getId(), defaultInfo);
		}else{
			defaultInfo = saveInfo;
		}
		tv.setText(defaultInfo);
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by the caller also change what
	 * bindTextView restores.
	 */
	public HashMap<String, String> getMapIdToInfo() {
		return mMapIdToInfo;
	}
	
	public String getInfo(String id){
		return mMapIdToInfo.get(id);
	}
	
	public void remove(String id){
		mMapIdToInfo.remove(id);
	}
	
	public boolean contains(String id){
		return mMapIdToInfo.containsKey(id);
	}
	
	public void put(String id,String info){
		mMapIdToInfo.put(id, info);
	}
	
	/**
	 * Static and independent of the map, so it also works on views that bindTextView never bound.
	 */
	public static void managerTextView(final TextView tv,final String name,final String price){
		tv.clearFocus();
		tv.setFocusable(false);
		tv.setFocusableInTouchMode(false);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditTextDialog(tv,name,price);
			}
		});
	}
	
	/**
	 * The dialog starts with the TextView's current text. Only the positive button copies the
	 * edited text back, and any other button just dismisses.
	 */
	public static void showEditTextDialog(final TextView tv,String name,String price){
		final EditTextDialog editTextDialog = new EditTextDialog(getDialogContext(tv));
		editTextDialog.setText(tv.getText());
		editTextDialog.mTextViewName.setText(name);
		editTextDialog.mTextViewPrice.setText(price);
		editTextDialog.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					CharSequence text = editTextDialog.getText();
					tv.setText(text);
				}
				dialog.dismiss();
			}
		});
		editTextDialog.show();
	}
	
	/**
	 * Precondition: the view's context must be an Activity, or the cast throws. The loop climbs
	 * getParent() to the outermost activity, and the dialog is built on that one.
	 */
	static Context getDialogContext(View v){
		Activity context = (Activity) v.getContext();
		Activity parent = context.getParent();
		while(parent != null){
			context = parent;
			parent = context.getParent();
		}
		return context;
	}
	
	static class EditTextDialog extends BaseDialog{

		EditText mEditText;
		TextView mTextViewName,mTextViewPrice;
		
		public EditTextDialog(Context context) {
			super(context);
		}

		@Override
		protected void onSetContentView() {
			setContentView(R.layout.order_dialog_edittext);
			mEditText = (EditText) findViewById(R.id.tvInfo);
			// Minimum width is 105 dp, converted to pixels for the current screen density.
			mEditText.setMinimumWidth(WUtils.dipToPixel(105));
			mTextViewName = (TextView) findViewById(R.id.tvName);
			mTextViewPrice = (TextView) findViewById(R.id.tvPrice);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Selecting everything lets the first keystroke replace the old value. The keyboard
			// request is posted 200 ms later rather than made at once.
			mEditText.selectAll();
			mEditText.requestFocus();
			mEditText.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) XApplication.getApplication().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText, 0);
				}
			}, 200);
		}

		@Override
		protected View onCreateBtnOK() {
			return findViewById(R.id.btnOK);
		}

		@Override
		protected View onCreateBtnCancel() {
			return findViewById(R.id.btnCancel);
		}
		
		public CharSequence getText(){
			return mEditText.getText();
		}
		
		public void setText(CharSequence text){
			mEditText.setText(text);
		}
	}
}
