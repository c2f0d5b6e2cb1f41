/*
 * Shows a full-screen translucent dialog that animates a scan in a loop. A Timer ticks every 20 ms
 * and posts progress from 0 to 1 to a Handler, which reveals a clipped image and slides a line
 * down it. When a sweep ends, the Handler asks the InterruptCallback whether to start another
 * sweep or to dismiss. Dismissing, for any reason, cancels the timer.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScanningDialog extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener  {

	private static final int WHAT_END = 3243;
	private static final int WHAT_UPDATE = 1243;
	
	private ImageView mImageViewBg;
	private ImageView mImageViewFront;
	private ImageView mImageViewLine;
	private ClipDrawable clipDrawable;
	private InterruptCallback mInterruptCallback;
	private Rect mLineRect = new Rect();
	private Rect mImageRect = new Rect();
	private float mTranslationY;
	private Timer mTimer;
	private float mSelfTranslationY;
	
	/**
	 * Timer ticks come from a background thread; this Handler applies them to the views on the
	 * thread that created the dialog.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_UPDATE:
				final float scanned = ((Float)msg.obj).floatValue();
				// ClipDrawable levels run from 0 to 10000, so progress 0.5 gives level 5000 and
				// half the front image is revealed.
				clipDrawable.setLevel((int)(10000 * scanned));
				clipDrawable.invalidateSelf();
				ViewHelper.setTranslationY(mImageViewLine, (scanned * mTranslationY) - mSelfTranslationY);
				break;

			case WHAT_END:
				// A cancelled java.util.Timer cannot schedule again, so a new one is created
				// before any restart.
				mTimer.cancel();
				mTimer = new Timer();
				// The interrupt is checked only at the end of a sweep, so closing can wait up to
				// one full sweep.
				if(!mInterruptCallback.isInterrupt()){
					startTimer();
				}else{
					dismiss();
				}
				break;
			}
		}
	};
	
	@SuppressWarnings("deprecation")
	private ScanningDialog(Context context) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	public static ScanningDialog newInstance(Context context,
			InterruptCallback interruptCallback){
		ScanningDialog dialog = new ScanningDialog(context);
		dialog.setInterruptCallback(interruptCallback);
		return dialog;
	}
	
	
	public void setInterruptCallback(InterruptCallback interruptCallback) {
		mInterruptCallback = interruptCallback;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.clientmanage_dialog_scanning);
		mImageViewBg = (ImageView) findViewById(R.id.ivBg);
		mImageViewFront = (ImageView) findViewById(R.id.ivFront);
		mImageViewLine = (ImageView) findViewById(R.id.ivLine);
		clipDrawable = (ClipDrawable) getContext().getResources().getDrawable(R.drawable.client_clip_scanning);
		mImageViewFront.setImageDrawable(clipDrawable);
		
		setOnShowListener(this);
		setOnDismissListener(this);
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		mImageViewLine.getGlobalVisibleRect(mLineRect);
		mImageViewBg.getGlobalVisibleRect(mImageRect);
		// The sizes are measured in onShow, once the views are on screen.
		mTranslationY = mImageRect.bottom - mImageRect.top;
		mSelfTranslationY = mLineRect.bottom - mLineRect.top;
		mTimer = new Timer();
		startTimer();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(mTimer != null){
			mTimer.cancel();
		}
	}
	
	private void startTimer(){
		mTimer.schedule(new TimerTask() {
			// Counts 0, 20, ..., 2000, giving 101 updates over about two seconds; every tick after
			// that sends WHAT_END until the handler cancels this timer.
			private int i = 0;
			@Override
			public void run() {
				Message message = Message.obtain();
				if(i <= 2000){
					message.what = WHAT_UPDATE;
					message.obj = (float)i/2000.0f;
					mHandler.sendMessage(message);
				}else{
					message.what = WHAT_END;
					mHandler.sendMessage(message);
				}
				i += 20;
			}
		}, 0,20);
	}
	
	public static interface InterruptCallback{
		public boolean isInterrupt();
	}

}
