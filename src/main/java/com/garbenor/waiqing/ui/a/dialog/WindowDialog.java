/*
 * Hosts its content in a FrameLayout that show adds straight to the WindowManager and dismiss
 * removes again, with mShown tracking which of the two states it is in. setContentView has to come
 * before show for anything but the dim to appear. SimpleDialogCreator builds a content of a
 * message and buttons in code and leaves closing to its click listener.
 */
package com.garbenor.waiqing.ui.a.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;


/**
 * A dialog shown as a window of its own above every app (an overlay), so a reminder can appear
 * while the app is in the background.
 */
public class WindowDialog implements DialogInterface{
	
	private Context		mContext;
	private FrameLayout	mRootView;
	private boolean		mShown;

	public WindowDialog(Context context) {
		// Keeps the application context when there is one, so the overlay holds no activity.
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		mRootView = new FrameLayout(mContext);
		// Half-transparent black that dims whatever lies under the window.
		mRootView.setBackgroundColor(0x80000000);
	}
	
	public void setContentView(View view){
		// Only one content view is kept; a new one replaces the old.
		mRootView.removeAllViews();
		mRootView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	public void setContentView(int layoutId){
		setContentView(View.inflate(mContext, layoutId, null));
	}
	
	public View findViewById(int id){
		return mRootView.findViewById(id);
	}
	
	public boolean isShown(){
		return mShown;
	}
	
	public void show(){
		// Adding the same root to the window manager twice would fail, so a second show does
		// nothing.
		if(mShown){
			return;
		}
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// The window is full-screen so the dim covers everything. The overlay type changed at API
		// 26, and either type needs the permission to draw over other apps.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
		wm.addView(mRootView, lp);
		mShown = true;
	}

	@Override
	public void dismiss() {
		// Before show, or after a dismiss, this does nothing.
		if(mShown){
			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mRootView);
			mShown = false;
		}
	}

	@Override
	public void cancel() {
		// There is no separate cancel handling: cancelling just removes the window.
		dismiss();
	}
	
	/**
	 * A message with a yes and a no button; a button tells the click listener
	 * (BUTTON_POSITIVE / BUTTON_NEGATIVE).
	 */
	public static class SimpleDialogCreator{
		private Context							mContext;
		private CharSequence					mMessage;
		private CharSequence					mYes;
		private CharSequence					mNo;
		private DialogInterface.OnClickListener	mClickListener;
		
		public SimpleDialogCreator(Context context){
			mContext = context;
		}
		
		public SimpleDialogCreator setMessage(CharSequence message){
			mMessage = message;
			return this;
		}
		
		public SimpleDialogCreator setYes(CharSequence yes){
			mYes = yes;
			return this;
		}
		
		public SimpleDialogCreator setNo(CharSequence no){
			mNo = no;
			return this;
		}
		
		public SimpleDialogCreator setClickListener(DialogInterface.OnClickListener l){
			mClickListener = l;
			return this;
		}
		
		public WindowDialog create(){
			final WindowDialog dialog = new WindowDialog(mContext);
			Context c = dialog.mContext;
			// 16 dp in pixels, e.g. 32 at density 2.
			int pad = (int)(16 * c.getResources().getDisplayMetrics().density);
			LinearLayout layout = new LinearLayout(c);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.WHITE);
			layout.setPadding(pad, pad, pad, pad);
			TextView tvMessage = new TextView(c);
			tvMessage.setTextColor(Color.DKGRAY);
			tvMessage.setText(mMessage);
			layout.addView(tvMessage);
			LinearLayout buttons = new LinearLayout(c);
			buttons.setGravity(Gravity.RIGHT);
			buttons.setPadding(0, pad, 0, 0);
			// No is added before yes, so with right gravity yes ends up rightmost.
			buttons.addView(buildButton(c, mNo, dialog, DialogInterface.BUTTON_NEGATIVE));
			buttons.addView(buildButton(c, mYes, dialog, DialogInterface.BUTTON_POSITIVE));
			layout.addView(buttons);
			dialog.setContentView(layout);
			return dialog;
		}
		
		private TextView buildButton(Context c,CharSequence text,final WindowDialog dialog,final int which){
			TextView tv = new TextView(c);
			int pad = (int)(12 * c.getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad / 2, pad, pad / 2);
			tv.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? 0xff2d8cf0 : Color.GRAY);
			tv.setText(text);
			// A button whose text was never set is hidden.
			tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener set, closing is up to it; without one, any button just
					// dismisses.
					if(mClickListener != null){
						mClickListener.onClick(dialog, which);
					}else{
						dialog.dismiss();
					}
				}
			});
			return tv;
		}
	}
}
