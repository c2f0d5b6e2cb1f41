/*
 * A floating control panel for live track recording, laid over the current activity's window.
 * showPopupWindow builds the panel once, starts a ticker that refreshes elapsed time and local
 * distance, and schedules periodic record-detail requests. onEventRunEnd takes the server's
 * distance for those requests, and it wins over the local figure for ten seconds. Holding the end
 * or pause arc for about a second runs a 0–100 animator whose completion stops or pauses the
 * track. The animator fields double as state that drives the long-press tips and blocks resume().
 */
package com.garbenor.waiqing.track;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TrackEventCode;
import com.amap.api.navi.AmapNaviPage;
import com.shinelw.library.ColorArcProgressBar;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.activity.TrackSetActivity;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.ui.BaseTrackUi;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Clicks on the panel's buttons and touches on the two arcs all go to this object; it also
 * receives the results of its own record-detail requests through onEventRunEnd.
 */
public class TrackFloatUi extends BaseTrackUi implements View.OnClickListener, View.OnTouchListener,EventManager.OnEventListener{

	/**
	 * Clicking it finishes the hosting activity.
	 */
	private ImageView switcher;
	private ColorArcProgressBar endArcProgressBar;//结束动画
	private ColorArcProgressBar pauseArcProgressBar;//暂停动画
	
	/**
	 * Root LinearLayout: child 0 is view_track_float_out, child 1 is view_track_float. It is null
	 * until first shown and reset to null when removed from its parent.
	 */
	private ViewGroup view;
	/**
	 * Non-null only while a long press on the end arc is in progress; updateTopView and resume()
	 * read this.
	 */
	private ValueAnimator endProgressAnimator;
	private ValueAnimator pauseProgressAnimator;
	/**
	 * Main-thread ticker; kept so the previous instance can be removed before a new one is posted.
	 */
	private Runnable update;
	
	/**
	 * Whether the latest detail request should show the mileage popup; each pushRecordDetail call
	 * overwrites it, so the most recent request decides.
	 */
	private boolean isMileageTip =false;
	
	public TrackFloatUi(TrackService service,int type,TrackRealtimeActivity activity) {
		// Carries the pause-notify flag over from the service's previous float UI, so a replaced
		// panel keeps that state.
		super(service,activity,type,service.trackFloatUi != null && service.trackFloatUi.hasePauseNotify);
	}
	
	@Override
	protected void showPopupWindow() {
		FrameLayout.LayoutParams lp;
		// Views are built only once; later calls reuse the existing root and its layout params.
		if(view == null){
			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			View outView = LayoutInflater.from(trackService).inflate(R.layout.view_track_float, linearLayout, false);

			// 导航模式下隐藏数据区域
			if (TrackService.isNavigation()){
				outView.findViewById(R.id.ll_container).setVisibility(View.GONE);
			}else{
				outView.findViewById(R.id.ll_container).setVisibility(View.VISIBLE);
			}
			// Added first, so it becomes child 0; changeNormal and updateTopView rely on this
			// order.
			View innerView = LayoutInflater.from(trackService).inflate(R.layout.view_track_float_out, linearLayout, false);
			linearLayout.addView(innerView);
			linearLayout.addView(outView);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM;
			view = linearLayout;
			outView.measure(-1, -2);
			initUi(outView.getMeasuredHeight());
		}else{
			lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		}
		// Attach only when detached, so repeated calls never add the same view twice.
		if(view.getParent() == null){
			activity.getWindow().addContentView(view, lp);
		}

		// Drop any earlier ticker first so only one loop runs per panel.
		XApplication.getMainThreadHandler().removeCallbacks(update);
		update = new Runnable() {
			@Override
			public void run() {
				if(view != null && TrackService.isStartTrackRecord()){
					((TextView)view.findViewById(R.id.sumTime)).setText(convertSeconds((int)TrackService.runTime()));
					// Reschedules itself only while recording is on and the view exists; otherwise
					// the loop ends on its own.
					XApplication.getMainThreadHandler().postDelayed(this, 900);
					TextView tvSumKm = ((TextView)view.findViewById(R.id.sumKm));
					// The tag holds the time sumKm was last written, by this loop or by a server
					// response.
					long time = tvSumKm.getTag() == null?0:(Long)tvSumKm.getTag();
					// Local distance is only written when the last write is over 10 s old and no
					// detail request is pending. For example, a server total written at t=0 is
					// kept until the first tick after t=10 s.
					if(System.currentTimeMillis() - time > 10*1000 && !isGettingDetail){
						if(TrackService.isNavigation()){
							updateDistance(TrackUtil.transM2Km( TrackService.getRunDistance() ));
						}else{
							updateDistance(TrackUtil.transM2Km( TrackService.runDistance() ));
						}
					}
				}
				
			}
		};
		XApplication.getMainThreadHandler().postDelayed(update, 300);
		
		XApplication.getMainThreadHandler().removeCallbacks(recordDetailRunnable);
		// The first request goes out after 60 s and then repeats every 10 minutes; each one marks
		// a request as pending until onEventRunEnd clears the flag.
		recordDetailRunnable = new Runnable() {
			
			@Override
			public void run() {
				isGettingDetail = true;
				pushRecordDetail(false);
				XApplication.getMainThreadHandler().postDelayed(this, 10*60*1000);
			}
		};
		XApplication.getMainThreadHandler().postDelayed(recordDetailRunnable, 60*1000);
		
		// Applies colours, background and padding, then syncs both button rows with the pause and
		// animator state.
		changeNormal();
	}
	
	/**
	 * Stamping the time here is what holds back the ticker's local overwrite for ten seconds.
	 */
	private void updateDistance(String distance){
		if(view != null){
			TextView tvSumKm = ((TextView)view.findViewById(R.id.sumKm));
			tvSumKm.setText(distance);
			tvSumKm.setTag(System.currentTimeMillis());
		}
	}
	
	private void initUi(int bottomHeight){
		switcher = (ImageView) view.findViewById(R.id.switcher);
		switcher.setOnClickListener(this);
		endArcProgressBar = (ColorArcProgressBar) view.findViewById(R.id.endp);
		pauseArcProgressBar = (ColorArcProgressBar) view.findViewById(R.id.pausep);
		view.findViewById(R.id.track_loc).setOnClickListener(this);
		view.findViewById(R.id.track_set).setOnClickListener(this);
		view.findViewById(R.id.resume).setOnClickListener(this);
		view.findViewById(R.id.edit).setOnClickListener(this);
		view.findViewById(R.id.lv_sumkm).setOnClickListener(this);
		// The arcs use touch rather than click so that a press and its release can start and
		// cancel the long-press animations.
		endArcProgressBar.setOnTouchListener(this);
		pauseArcProgressBar.setOnTouchListener(this);
	}

	public void changeNormal() {
		((TextView)view.findViewById(R.id.sumKm)).setTextColor(Color.BLACK);
		((TextView)view.findViewById(R.id.sumTime)).setTextColor(Color.BLACK);
		((TextView)view.findViewById(R.id.sumkm_t1)).setTextColor(0xff6f737a);
		((TextView)view.findViewById(R.id.sumkm_t2)).setTextColor(0xff6f737a);
		((TextView)view.findViewById(R.id.sumTime_t1)).setTextColor(0xff6f737a);
		switcher.setImageResource(R.drawable.track_float_small);
		// Child 1 is the data panel built from view_track_float.
		view.getChildAt(1).setBackgroundResource(R.drawable.track_float_normal_bg);
		view.getChildAt(1).setPadding(WUtils.dipToPixel(15), WUtils.dipToPixel(15), WUtils.dipToPixel(15), WUtils.dipToPixel(15));
		updateTopView();
		updateBottomView();
	}

	@Override
	public void hidePopupWindow() {
		
		// The view is cleared only when it was attached; both callbacks are removed either way, so
		// no ticker or detail request runs after hiding.
		if(view != null && view.getParent() != null){
			((ViewGroup)view.getParent()).removeView(view);
			view = null;
		}
		XApplication.getMainThreadHandler().removeCallbacks(update);
		XApplication.getMainThreadHandler().removeCallbacks(recordDetailRunnable);
	}
	
	
	/**
	 * Formats as HH:MM:SS with zero padding; for example 3725 gives 01:02:05. Hours are not
	 * capped, so 100 hours prints as 100.
	 */
	public static String convertSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format("%02d", hours) + ":" +
                String.format("%02d", minutes) + ":" +
                String.format("%02d", secs);
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.switcher){
			activity.finish();
		}else if(v.getId() == R.id.track_loc){
			AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_LOC_MY);
		}else if(v.getId() == R.id.track_set){
			Intent intent = new Intent(activity,TrackSetActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}else if(v.getId() == R.id.resume){
			resume();
		}else if(v.getId() == R.id.edit){
			showEditListWindow();
		}else if(v.getId() == R.id.lv_sumkm){
			pushRecordDetail(true);
			activity.showXProgressDialog();
		}
	}

	/**
	 * The result comes back asynchronously to onEventRunEnd because this object is passed as the
	 * listener.
	 */
	private void pushRecordDetail(boolean istip){
		isMileageTip = istip;
	    HashMap<String,Object> hashMap = new HashMap<String, Object>();
		hashMap.put("id", String.valueOf(recordId));
		AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/record/detail", this, hashMap);
	}
	
	@Override
	public void pause(){
		FileLogger.getInstance("Track").log("TrackFloatUi(%s) pause", recordId);
		TrackService.pause();
	}
	
	@Override
	public void resume(){
		// Resume is skipped while either long-press animation is running or a dialog is showing,
		// and the reason is logged.
		if(pauseProgressAnimator == null && endProgressAnimator == null && !isDialogShow()){
			FileLogger.getInstance("Track").log("TrackFloatUi(%s) resume", recordId);
			TrackService.resume();
			return;
		}
		FileLogger.getInstance("Track").log("TrackFloatUi(%s) resume ignore,pauseProgressAnimator-%s,endProgressAnimator-%s,isDialogShow-%s",
				recordId,pauseProgressAnimator != null,endProgressAnimator != null,isDialogShow() );
	}
	
	public void updateTopView() {
		view.getChildAt(0).setVisibility(View.VISIBLE);
		view.findViewById(R.id.track_loc).setVisibility(View.VISIBLE);
		// The stop tip wins over the pause tip when both animators exist; with neither running,
		// both stay hidden but keep their space.
		if(endProgressAnimator != null){
			view.findViewById(R.id.track_longpress_stop_tip).setVisibility(View.VISIBLE);
			view.findViewById(R.id.track_longpress_pause_tip).setVisibility(View.INVISIBLE);
		}else if(pauseProgressAnimator != null){
			view.findViewById(R.id.track_longpress_stop_tip).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.track_longpress_pause_tip).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.track_longpress_stop_tip).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.track_longpress_pause_tip).setVisibility(View.INVISIBLE);
		}
		// The in-panel pause tip shows only when paused and no pause notification has been raised.
		if(TrackService.isPause() && (!hasePauseNotify)){
			showPauseTip(0);
		}else{
			hidePauseTip();
		}
	}
	
	public void updateBottomView() {
		if(TrackService.isPause()){
			view.findViewById(R.id.pause).setVisibility(View.GONE);
			view.findViewById(R.id.resume).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.pause).setVisibility(View.VISIBLE);
			view.findViewById(R.id.resume).setVisibility(View.GONE);
		}
		// The resume_end and end controls stay visible in both states; only pause and resume swap.
		view.findViewById(R.id.resume_end).setVisibility(View.VISIBLE);
		view.findViewById(R.id.end).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(v == endArcProgressBar){
				setEndAnimation();
			}else if(v == pauseArcProgressBar){
				setPauseAnimation();
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			if(v == endArcProgressBar){
				cancelEndProgressAnimator();
			}else if(v == pauseArcProgressBar){
				cancelPauseProgressAnimator();
			}
			updateTopView();
		}
		// Consuming every event keeps this view the target of the gesture, so the ACTION_UP that
		// cancels the animation reaches it.
		return true;
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	private void setEndAnimation() {
		// Runs 0 to 100 over 1000 ms, so the arc must be held about one second to complete.
		endProgressAnimator = ValueAnimator.ofInt(0,100);
		endProgressAnimator.setDuration(1000);
		endProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int schedule = (Integer) animation.getAnimatedValue();
				endArcProgressBar.setCurrentValues(schedule);
				// Checked against 99 so that completion is acted on even if the value 100 is never
				// delivered to this callback.
				if(schedule >= 99){
					// The animator is cleared before stopping, so later updateTopView and resume
					// calls see no press in progress.
					cancelEndProgressAnimator();
					stopTrack();
				}
			}
		});
		endProgressAnimator.start();
		updateTopView();
	}
	
	public void stopTrack(){
		// Sends one last detail request before the service is stopped and the periodic request is
		// removed.
		pushRecordDetail(false);
		if (TrackService.isNavigation()){
			// In navigation mode the route page is closed too.
			AmapNaviPage.getInstance().exitRouteActivity();
		}
		stop(false);
		XApplication.getMainThreadHandler().removeCallbacks(recordDetailRunnable);
	}

	private void cancelEndProgressAnimator(){
		if(endProgressAnimator != null){
			endProgressAnimator.cancel();
			endProgressAnimator = null;
		}
		// The arc is reset to empty even when no animator exists.
		endArcProgressBar.setCurrentValues(0);
	}
	
	private void setPauseAnimation() {
		pauseProgressAnimator = ValueAnimator.ofInt(0,100);
		pauseProgressAnimator.setDuration(1000);
		pauseProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int schedule = (Integer) animation.getAnimatedValue();
				pauseArcProgressBar.setCurrentValues(schedule);
				if(schedule >= 99){
					// Asks for the detail before pausing so the server distance is refreshed at
					// the pause point.
					pushRecordDetail(false);
					cancelPauseProgressAnimator();
					pause();
				}
			}
		});
		pauseProgressAnimator.start();
		updateTopView();
	}
	
	private void cancelPauseProgressAnimator() {
		if(pauseProgressAnimator != null){
			pauseProgressAnimator.cancel();
			pauseProgressAnimator = null;
		}
		pauseArcProgressBar.setCurrentValues(0);
	}

	private Runnable recordDetailRunnable;
	private boolean isGettingDetail = false;
	@Override
	public void onEventRunEnd(Event event) {
		// Only responses to the record-detail request are handled; the dialog is dismissed and the
		// pending flag cleared whether or not it succeeded.
		if(event.isEventCode("/drivingreimbursement/record/detail")){
			activity.dismissXProgressDialog();
			isGettingDetail = false;
			if(event.isSuccess()){
				JSONObject jsobj = (JSONObject) event.getReturnParamAtIndex(0);
				try {
					JSONObject data = jsobj.getJSONObject("data");
					TrackDetailDTO trackDetailDTO = new TrackDetailDTO(data);
					// Without distance_analysis nothing is shown or updated, and a manual tap then
					// gets no popup.
					if(trackDetailDTO.distance_analysis != null){
						if(isMileageTip) {
							showTrackMileageTip(trackDetailDTO);
						}
						// Writing the server total also resets the sumKm tag, so the ticker leaves
						// it alone for ten seconds.
						updateDistance(String.valueOf(trackDetailDTO.distance_analysis.total_distance));
						if(trackService != null){
							trackService.update(trackDetailDTO);
						}
					}
				} catch (Exception e) {
					// Parse errors are only printed; the panel keeps its previous values.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 *  展示总里程弹窗
	 * @param trackDetailDTO
	 */
	private void showTrackMileageTip(TrackDetailDTO trackDetailDTO) {
		// Inflated with no parent, so the layout params are supplied when the view is added to the
		// window.
		final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_track_mileage_tip,null,false);

		FrameLayout.LayoutParams customViewLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		customViewLP.gravity = Gravity.CENTER;
		activity.getWindow().addContentView(viewGroup, customViewLP);

		// Being clickable lets the full-screen overlay absorb taps so they do not reach the panel
		// beneath it.
		viewGroup.setClickable(true);
		viewGroup.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup)viewGroup.getParent()).removeView(viewGroup);
			}
		});

		// Fills three text views with total_distance, gps_weak and gps_lost from
		// distance_analysis.
		SimpleViewHolder simpleViewHolder = new SimpleViewHolder(viewGroup);
		simpleViewHolder.setText(R.id.tv_zonglc,String.valueOf(trackDetailDTO.distance_analysis.total_distance));
		simpleViewHolder.setText(R.id.tv_xinhao,String.valueOf(trackDetailDTO.distance_analysis.gps_weak));
		simpleViewHolder.setText(R.id.tv_shilian,String.valueOf(trackDetailDTO.distance_analysis.gps_lost));
	}
}
