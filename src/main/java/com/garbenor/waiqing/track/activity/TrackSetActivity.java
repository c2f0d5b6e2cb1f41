/*
 * Settings screen for auto-pause while tracking: a toggle shows or hides a speed slider, and both
 * the toggle state and the slider value are passed to TrackUtil as they change. onCreate injects
 * views, then restores the saved toggle and slider value from TrackUtil. The screen finishes on a
 * TRACK_CLOSE_ACTIVITY event and calls TrackUtil.resetValue when destroyed.
 */
package com.garbenor.waiqing.track.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.TrackEventCode;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class TrackSetActivity extends BaseActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	@ViewInject(idString = "switchBtn")
	private ImageView switchBtn;
	@ViewInject(idString = "seekbar")
	private SeekBar seekbar;
	@ViewInject(idString = "speed")
	private TextView speed;
	@ViewInject(idString = "seekbar_s")
	private View seekbar_s;
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_set;
		ba.mTitleTextStringId = R.string.setting;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the listeners below, since the @ViewInject fields stay null until
		// injection.
		FinalActivity.initInjectedView(this);
		
		switchBtn.setOnClickListener(this);
		switchBtn.setSelected(TrackUtil.isOpenedAutoPause());
		
		seekbar.setOnSeekBarChangeListener(this);
		// The listener is already attached, so if the stored value differs from the current
		// progress, onProgressChanged fires and writes that value back.
		seekbar.setProgress(TrackUtil.getAutoPauseValue());
		speed.setText(getString(R.string.track_speed, TrackUtil.getAutoPauseValue()));
		updateUi();
		addAndManageEventListener(TrackEventCode.TRACK_CLOSE_ACTIVITY);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.switchBtn) {
			// The image's selected state serves as the on/off flag that updateUi reads.
			v.setSelected(!v.isSelected());
			TrackUtil.setAutoPauseDelay(v.isSelected());
			updateUi();
		}
	}

	/**
	 * Label, bar and seekbar_s change together; GONE also removes their layout space.
	 */
	private void updateUi() {
		if(switchBtn.isSelected()){
			speed.setVisibility(View.VISIBLE);
			seekbar.setVisibility(View.VISIBLE);
			seekbar_s.setVisibility(View.VISIBLE);
		}else {
			speed.setVisibility(View.GONE);
			seekbar.setVisibility(View.GONE);
			seekbar_s.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == TrackEventCode.TRACK_CLOSE_ACTIVITY){
			finish();
		}
		super.onEventRunEnd(event);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for programmatic changes too, because fromUser is not checked.
		speed.setText(getString(R.string.track_speed, progress));
		TrackUtil.setAutoPauseValueDelay(progress);
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackUtil.resetValue();
	}
}
