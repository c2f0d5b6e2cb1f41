package com.garbenor.web.testview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Small round button floating over a page (the web test entry): it is dragged with the finger
 * within the screen, and a touch that does not move is a click.
 */
public class FloatDragView extends TextView {

	private float	mDownX;
	private float	mDownY;
	private boolean	mMoved;

	public FloatDragView(Activity activity) {
		super(activity);
		setText("T");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xcc1e88e5);
	}

	public static FloatDragView addFloatDragView(Activity activity, RelativeLayout layout, View.OnClickListener listener){
		FloatDragView view = new FloatDragView(activity);
		view.setOnClickListener(listener);
		int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(view, lp);
		return view;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mDownX;
			float dy = event.getRawY() - mDownY;
			if(mMoved || Math.abs(dx) > 10 || Math.abs(dy) > 10){
				mMoved = true;
				Point screen = Utils.getScreenSize((Activity) getContext());
				float x = Math.max(0, Math.min(getX() + dx, screen.x - getWidth()));
				float y = Math.max(0, Math.min(getY() + dy, screen.y - Utils.getStatusBarHeight(getContext()) - getHeight()));
				setX(x);
				setY(y);
				mDownX = event.getRawX();
				mDownY = event.getRawY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if(!mMoved){
				performClick();
			}
			break;
		}
		return true;
	}
}
