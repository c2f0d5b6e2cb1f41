/*
 * An activity plugin that, half a second after attaching to its host screen, registers a
 * track-change listener with TrackService. Through that listener the service obtains a floating
 * track panel embedded in the screen and refreshes it when the recording status changes. The
 * nested panel inflates a bottom info bar and a top tip bar into the host's containers and
 * refreshes the shown distance every second. It also asks the server for record details after one
 * minute and then every ten minutes. Holding the end or pause arc for one second stops or pauses
 * recording. Destroying the plugin cancels the pending registration, unregisters the listener and
 * hands the panel to TrackService for release.
 */
package com.garbenor.waiqing.track.activity.plugin;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.navi.AmapNaviPage;
import com.shinelw.library.ColorArcProgressBar;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.Function2Activity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.TrackUtil;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.listener.TrackServerListener;
import com.garbenor.waiqing.track.ui.BaseTrackUi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Function2TrackPluginActivity extends ActivityPlugin<Function2Activity>{
	
	/**
	 * Kept so onDestroy can unregister the same listener instance that the delayed registration
	 * added.
	 */
	private TrackServerListener trackServerListener;

	/**
	 * A single panel, reused across createFloatUi calls until it reports itself released.
	 */
	private FloatUi floatUi = null;
	
	/**
	 * Deferred registration, posted from onAttachActivity and cancelled in onDestroy if it has not
	 * run yet.
	 */
	private Runnable create = new Runnable() {
		
		@Override
		public void run() {
			TrackService.addTrackChangeListener(trackServerListener = new TrackServerListener(){

				@Override
				public BaseTrackUi createFloatUi(TrackService trackService,
						Integer recordId) {
					// A released panel is replaced instead of reused, so the service never gets
					// back a panel whose views were torn down.
					if(floatUi == null || floatUi.isRelease()){
						floatUi = new FloatUi(trackService, recordId,(Function2Activity)mActivity);
					}
					return floatUi;
				}

				@Override
				public void onStatusChanged(TrackService trackService) {
					// Status changes can arrive before any panel has been created, hence the null
					// check.
					if(floatUi != null){
						floatUi.updateBottomView();
						floatUi.updateTopView();
					}
				}
			});
		}
	};
	
	@Override
	protected void onAttachActivity(Function2Activity activity) {
		super.onAttachActivity(activity);
		// Runs create 500 ms later on the main thread, so registration happens after attachment.
		XApplication.getMainThreadHandler().postDelayed(create, 500);
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable first keeps a registration from being added after
		// teardown.
		XApplication.getMainThreadHandler().removeCallbacks(create);
		TrackService.removeTrackChangeListener(trackServerListener);	
		TrackService.releaseTrackFloatUi(floatUi);
	}

	/**
	 * Floating panel built from two views placed in the host activity: a bottom bar with distance,
	 * pause, resume, edit and end controls, and a top bar with long-press tips. It schedules its
	 * own refresh and server-detail runnables on the main thread handler and also receives the
	 * detail responses as an event listener.
	 */
	private static class FloatUi extends BaseTrackUi implements View.OnClickListener,View.OnTouchListener,EventManager.OnEventListener{
		
		/**
		 * Null until showPopupWindow inflates them and again after hidePopupWindow; the update
		 * runnable and updateDistance treat null as "not shown".
		 */
		private ViewGroup viewBottom,viewTop;
		
		private ColorArcProgressBar endArcProgressBar,pauseArcProgressBar;
		
		/**
		 * Each animator is non-null only while a press-and-hold is running; resume and
		 * updateTopView read non-null as "hold in progress".
		 */
		private ValueAnimator endProgressAnimator,pauseProgressAnimator;
		
		private Runnable update ;
		
		/**
		 * True from the periodic detail request until its response arrives; while true the
		 * per-second local distance refresh is skipped.
		 */
		private boolean isGettingDetail = false;
		
		private Runnable recordDetailRunnable;
		public FloatUi(TrackService trackService,int recordId, Function2Activity baseFragmentActivity) {
			// Carries the pause-notify flag over from the service's current panel, so a
			// replacement panel keeps the same pause-tip state.
			super(trackService,baseFragmentActivity,recordId,trackService.trackFloatUi != null && trackService.trackFloatUi.hasePauseNotify);	
			
		}

		@Override
		protected void showPopupWindow() {
			// Views are inflated only on the first show; since attachToRoot is true, inflate
			// returns the container, so the inner view is looked up by id.
			if(viewBottom == null){
				viewBottom = (ViewGroup) LayoutInflater.from(trackService).inflate(R.layout.view_track_float_function2,
						(ViewGroup) activity.findViewById(R.id.viewsBottom), true)
						.findViewById(R.id.track_info);
				viewTop = (ViewGroup) LayoutInflater.from(trackService).inflate(R.layout.view_track_float_out,
						(ViewGroup) activity.findViewById(R.id.viewsContent), true)
						.findViewById(R.id.track_tip);
				initUi();
				
			}
			// The previous loop is removed before update is replaced, so repeated shows never
			// leave several one-second loops running.
			XApplication.getMainThreadHandler().removeCallbacks(update);
			
			update = new Runnable(){
				@Override
				public void run() {
					// The loop ends by not rescheduling itself once the views are gone or
					// recording has stopped.
					if(viewBottom == null || !TrackService.isStartTrackRecord()){
						return;
					}
					XApplication.getMainThreadHandler().postDelayed(this, 1000);
					
					TextView textView = (TextView) viewBottom.findViewById(R.id.sumKm);
					
					// The tag holds the time of the last updateDistance call, or 0 before the
					// first one, which forces an immediate refresh. Example: a server total
					// written at time t blocks local refreshes until t + 10 s.
					long _time = textView.getTag() == null?0:(Long) textView.getTag();
					if(System.currentTimeMillis() - _time > 10 * 1000 && !isGettingDetail){
						// The distance comes from a different TrackService getter while
						// navigating; TrackUtil.transM2Km turns that meter value into the
						// displayed km text.
						if(TrackService.isNavigation()){
							updateDistance(TrackUtil.transM2Km(TrackService.getRunDistance()));
						}else{
							updateDistance(TrackUtil.transM2Km(TrackService.runDistance()));
						} 
					}
				}
			};
			
			XApplication.getMainThreadHandler().postDelayed(update, 300);
			XApplication.getMainThreadHandler().removeCallbacks(recordDetailRunnable);
			// The first detail request goes out after 60 s, and each run reschedules itself 600 s
			// later.
			recordDetailRunnable = new Runnable(){

				@Override
				public void run() {
					isGettingDetail = true;
					pushRecordDetail();
					XApplication.getMainThreadHandler().postDelayed(this, 600000);
				}
				
			};
			XApplication.getMainThreadHandler().postDelayed(recordDetailRunnable, 60000);
			updateBottomView();
			updateTopView();
		}
		
		/**
		 * Passes this as the listener, so the response comes back through onEventRunEnd.
		 */
		private void pushRecordDetail() {
			Map<String, String> args = new HashMap<>();
			args.put("id", String.valueOf(recordId));
			AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/record/detail", this, args);			
		}
		
		private void updateDistance(String kms){
			if(viewBottom == null){
				return;
			}
			TextView textView = (TextView) viewBottom.findViewById(R.id.sumKm);	
			textView.setText(kms);
			
			// Records the time of this write so the update loop can hold off for ten seconds.
			textView.setTag(System.currentTimeMillis());
		}
		
		@Override
		public void release() {
			super.release();
			
		}

		private void initUi(){
			TextView textView = (TextView) viewTop.findViewById(R.id.track_longpress_stop_tip);
			TextView tvTitle = (TextView) viewBottom.findViewById(R.id.tv_title);
			ImageView ivEnd = (ImageView) viewBottom.findViewById(R.id.iv_end);
			if(TrackService.isNavigation()){
				textView.setText(R.string.track_longpress_exit_tip);
				tvTitle.setText(R.string.track_start_tip_navigation);
				ivEnd.setImageResource(R.drawable.track_float_main_exit);
			}else{
				textView.setText(R.string.track_longpress_stop_tip);
				tvTitle.setText(R.string.track_start_tip);
				ivEnd.setImageResource(R.drawable.track_float_main_end);
				
			}
			viewBottom.findViewById(R.id.pause).setOnClickListener(this);
			viewBottom.findViewById(R.id.resume).setOnClickListener(this);
			viewBottom.findViewById(R.id.edit).setOnClickListener(this);
			
			viewBottom.setOnClickListener(this);
			endArcProgressBar = (ColorArcProgressBar) viewBottom.findViewById(R.id.endp);
			endArcProgressBar.setOnTouchListener(this);
			pauseArcProgressBar = (ColorArcProgressBar) viewBottom.findViewById(R.id.pausep);
			pauseArcProgressBar.setOnTouchListener(this);
			
			// The cast assumes viewTop sits directly in a FrameLayout; the bottom margin is set to
			// 5 dp converted to pixels.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewTop.getLayoutParams();
			layoutParams.bottomMargin = SystemUtils.dipToPixel(viewTop.getContext(), 5);
			viewTop.setLayoutParams(layoutParams);
		}
		
		@Override
		public void hidePopupWindow() {
			// Detaches and nulls both views only if they are still attached, so the next show
			// inflates them again.
			if(viewBottom != null && viewBottom.getParent() != null){
				((ViewGroup)viewBottom.getParent()).removeView(viewBottom);
				viewBottom = null;
				((ViewGroup)viewTop.getParent()).removeView(viewTop);
				viewTop = null;
			}
			// Both runnables are cancelled even when the views were already detached.
			XApplication.getMainThreadHandler().removeCallbacks(update);
			XApplication.getMainThreadHandler().removeCallbacks(recordDetailRunnable);
		}
		
		@Override
		public void pause() {	
			FileLogger.getInstance("Track").log("Function2TrackPlugin(%s) pause",recordId);
			TrackService.pause();
		}
	
		@Override
		public void resume() {
			// Resume is ignored while either hold animation is running or a dialog is showing, and
			// the reason is logged.
			if(pauseProgressAnimator != null || endProgressAnimator != null || isDialogShow()){
				FileLogger.getInstance("Track").log("Function2TrackPlugin(%s) resume ignore,pauseProgressAnimator-%s,endProgressAnimator-%s,isDialogShow-%s",
						recordId,pauseProgressAnimator != null,endProgressAnimator != null,isDialogShow());
			}else{
				FileLogger.getInstance("Track").log("Function2TrackPlugin(%s) resume",recordId);
				TrackService.resume();
			}			
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.resume){
				resume();
			}else if(v.getId() == R.id.edit){
				showEditListWindow();
			}else if(v == viewBottom){
				TrackService.setPreviousActivityName(MainActivity.class.getName());
				Intent intent = new Intent(activity,TrackRealtimeActivity.class);
				Bundle extras = new Bundle();
				extras.putBoolean("isNavigation", TrackService.isNavigation());
				intent.putExtras(extras);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);	
			}
		}


		
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// A press on an arc starts its one-second hold animation, and lifting the finger
			// cancels it and resets the arc.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
				if(view == endArcProgressBar){
					setEndAnimation();
				}else if(view == pauseArcProgressBar){
					setPauseAnimation();
				}
			}else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
				if(view == endArcProgressBar){					
					cancelEndProgressAnimator();
				}else if(view == pauseArcProgressBar){
					cancelPauseProgressAnimator();
				}
				// The animators are null by now, so the long-press tip and the top bar hide unless
				// recording is paused.
				updateTopView();
			}
			// Consuming every touch keeps it from reaching the bottom bar's click handler.
			return true;
		}
		
		public void updateBottomView(){
			// While paused, resume replaces pause. In navigation mode the shown button is
			// INVISIBLE, which hides it but keeps its layout space.
			if(TrackService.isPause()){
				viewBottom.findViewById(R.id.pause).setVisibility(View.GONE);
				if(TrackService.isNavigation()){
					viewBottom.findViewById(R.id.resume).setVisibility(View.INVISIBLE);
				}else{
					viewBottom.findViewById(R.id.resume).setVisibility(View.VISIBLE);
				}				
			}else{
				viewBottom.findViewById(R.id.resume).setVisibility(View.GONE);
				if(TrackService.isNavigation()){
					viewBottom.findViewById(R.id.pause).setVisibility(View.INVISIBLE);
				}else{
					viewBottom.findViewById(R.id.pause).setVisibility(View.VISIBLE);
				}
			}
			viewBottom.findViewById(R.id.end).setVisibility(View.VISIBLE);
			
		}
		public void updateTopView(){
			// The top bar shows while paused or while a hold is in progress; the settings and
			// location entries are always hidden here.
			boolean visibleTop = TrackService.isPause();
			viewTop.findViewById(R.id.track_set).setVisibility(View.GONE);
			viewTop.findViewById(R.id.track_loc).setVisibility(View.GONE);			
		
			if(endProgressAnimator != null){
				viewTop.findViewById(R.id.track_longpress_stop_tip).setVisibility(View.VISIBLE);
				viewTop.findViewById(R.id.track_longpress_pause_tip).setVisibility(View.INVISIBLE);
				visibleTop = true;
			}else{
				if(pauseProgressAnimator == null){
					viewTop.findViewById(R.id.track_longpress_stop_tip).setVisibility(View.INVISIBLE);
					viewTop.findViewById(R.id.track_longpress_pause_tip).setVisibility(View.INVISIBLE);
				}else{
					viewTop.findViewById(R.id.track_longpress_stop_tip).setVisibility(View.INVISIBLE);
					viewTop.findViewById(R.id.track_longpress_pause_tip).setVisibility(View.VISIBLE);
					visibleTop = true;
				}
			}
			if(visibleTop){
				viewTop.setVisibility(View.VISIBLE);
			}else{
				viewTop.setVisibility(View.GONE);
			}		
			
			
			// The pause tip is placed using the bottom bar's measured height and is shown only
			// while paused and not yet marked as notified.
			if(TrackService.isPause() && !hasePauseNotify){
				showPauseTip(viewBottom.getMeasuredHeight());
			}else{
				hidePauseTip();
			}
						
		}
		
		private void setEndAnimation(){
			// Animates 0 to 100 over 1000 ms, and each frame is drawn onto the end arc.
			endProgressAnimator = ValueAnimator.ofInt(0, 100);
			endProgressAnimator.setDuration(1000);
			endProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int progress = (int) animation.getAnimatedValue();
					endArcProgressBar.setCurrentValues(progress);
					// Cancelling first stops further frames, so this branch runs once. It then
					// requests a final detail, leaves the navigation page if navigating, stops
					// recording and drops the periodic detail request.
					if(progress >= 99){
						cancelEndProgressAnimator();
						pushRecordDetail();
						if (TrackService.isNavigation()) {
							AmapNaviPage.getInstance().exitRouteActivity();
						}
						stop(false);
						XApplication.getMainThreadHandler().removeCallbacks(recordDetailRunnable);
						
					}					
				}
			});
			endProgressAnimator.start();
			updateTopView();
		}
		
		private void cancelEndProgressAnimator(){
			if(endProgressAnimator != null){
				endProgressAnimator.cancel();
				endProgressAnimator = null;
			}
			endArcProgressBar.setCurrentValues(0);
		}
		
		private void setPauseAnimation(){
			// Same one-second 0 to 100 hold as the end arc, drawn on the pause arc.
			pauseProgressAnimator = ValueAnimator.ofInt(0, 100);
			pauseProgressAnimator.setDuration(1000);
			pauseProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int progress = (int) animation.getAnimatedValue();
					pauseArcProgressBar.setCurrentValues(progress);
					if(progress >= 99){
						// The cancel nulls the animator before pausing, so a later resume is not
						// blocked by the running-animation check.
						cancelPauseProgressAnimator();
						pause();
					}					
				}
			});
			pauseProgressAnimator.start();
			updateTopView();
		}
		
		private void cancelPauseProgressAnimator(){
			if(pauseProgressAnimator != null){
				pauseProgressAnimator.cancel();
				pauseProgressAnimator = null;
			}
			pauseArcProgressBar.setCurrentValues(0);
		}

		@Override
		public void onEventRunEnd(Event event) {
			// Only detail responses are handled, and the pending flag is cleared on both success
			// and failure.
			if(event.isEventCode("/drivingreimbursement/record/detail")){
				isGettingDetail = false;
				if(event.isSuccess()){
					// The first return parameter is read as a JSON object with a "data" member;
					// any parse error is caught and printed, leaving the display unchanged.
					JSONObject jo = (JSONObject) event.getReturnParamAtIndex(0);
					try {
						JSONObject dataJSONObject = jo.getJSONObject("data");
						TrackDetailDTO trackDetailDTO = new TrackDetailDTO(dataJSONObject);
						if(trackDetailDTO.distance_analysis != null){
							// The server's total is shown only outside navigation, while the
							// service is updated whenever distance_analysis is present.
							if(!TrackService.isNavigation()){
								updateDistance( String.valueOf(trackDetailDTO.distance_analysis.total_distance));
							}
							if(trackService != null){
								trackService.update(trackDetailDTO);
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
