/*
 * Shows one user's movement track for a chosen day in a web page and adds native tabs for history,
 * chat and battery power. initPage builds the page URL from the user id, name and time in the
 * launching intent. onCreate registers the event runners and tabs, then sends a track request. The
 * matching result reaches handleLocus, which keeps today's mileage and status for the history tab.
 * Picking a day in history comes back through onActivityResult, which writes the new time into the
 * intent, requests the track again and rebuilds the page.
 */
package com.garbenor.waiqing.ui.locus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.CountDownLatchUtils;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.garbenor.web.XWebViewActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocusByWebActivity extends XWebViewActivity implements TabButtonClickActivityPlugin
		, LocateUserActivityPlugin.LocateUserInterface,HttpParamActivityPlugin{

	/**
	 * Debug builds load from this host and release builds from the next one; initPage also uses a
	 * different path prefix for each.
	 */
	private static final String DevHost = "http://test.fieldapp.example";
	private static final String RelHost = "https://h5.fieldapp.example";
	private String mUserId;
	private String mUserName;
	private Event mTrackEvent;
	private LocusInfo mLocusInfo;
	/**
	 * Generated once per instance so onActivityResult can recognise the history screen's result.
	 */
	private int mRequestCodeHistory = generateRequestCode();
	/**
	 * Milliseconds; the web page reports seconds, which are converted to milliseconds in
	 * timeChange.
	 */
	private long mChooseTime;
	private String mTodayMileage;
	private String mTodayStatus;
	private boolean mNeedBackListMode;

	public static boolean DefaultListMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(URLUtils.LocusTrack, new GetLocusRunner());
		mEventManager.registerEventRunner(URLUtils.LocusBusinessList, new SimpleGetListRunner(URLUtils.LocusBusinessList, BusinessDataGroup.class));
		addAndManageEventListener(URLUtils.LocusGetFence);
		registerPlugin(this);
		getTabButtonAdapter().addItem(R.string.history_guiji, R.drawable.tab_btn_history);
		// The chat tab is added only when the viewed user is not the local user.
		if(!IMKernel.isLocalUser(mUserId)){
			getTabButtonAdapter().addItem(R.string.approval_chat, R.drawable.tab_btn_chat);
		}
		getTabButtonAdapter().addItem(new TabButtonAdapter.TabButtonInfo(this.getString(R.string.locus_power), R.drawable.tab2_btn_battery)
				.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLocusPowerActivity();
			}
		}));
		requestTrack();

		try {
			registerCustomFunPlugin(new BaseCustomJSFunPlugin(){

				@WebNativeMethodAnnotation(funName = "xb_wq_locus_time_change")
				public void timeChange(String params){
					try {
						JSONObject json = new JSONObject(params);
						// The page sends seconds, for example 1000 becomes 1000000 ms.
						mChooseTime = json.getLong("time") * 1000L;
					} catch (JSONException e) {
						e.printStackTrace();
						ToastManager.getInstance().show(R.string.web_params_error);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onXBackPressed() {
		// When the flag is set, one back press only clears it and does not leave the page.
		if(mNeedBackListMode){
			mNeedBackListMode = false;
			return;
		}
		super.onXBackPressed();
	}
	@Override
	public void onAddHttpParam(HashMap<String, String> param) {
		// Adds the viewed user's id as "uid" to the HTTP parameters of this activity.
		param.put("uid",getUserId_2());
	}

	private static class GetLocusRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String,String> param = event.findParam(HashMap.class);
			RequestParams requestParams = new RequestParams(param);
			JSONObject strResult = doPost(event,URLUtils.LocusTrack,requestParams);
			event.addReturnParam(JsonParseUtils.buildObject(LocusInfo.class, strResult));
			event.setSuccess(true);
		}
	}
	
	static class LocusInfo{
		String phone;
		String total;
		int locstatus;
		int loc_status;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if(event.isEventCode(URLUtils.LocusTrack)){
			if(event.isSuccess()){
				// Only the response to the latest requestTrack call is applied, so an older
				// response that arrives after the user picked another day is ignored.
				if(event.equals(mTrackEvent)){
					handleLocus(event.findReturnParam(LocusInfo.class));
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo info) {
		if (info.getId().equals(getString(R.string.approval_chat))) {
			// Before track data has loaded there is no phone number, so the tap is consumed
			// without showing the menu.
			if(mLocusInfo != null){
				LocusUtils.showContactMenu(this,mUserId,mUserName,mLocusInfo.phone);
			}
			return true;
		}else if(info.getId().equals(getString(R.string.history_guiji))){
			Bundle bundle = new Bundle();
			bundle.putString("id",getUserId_2());
			// Status and length stay null unless a track for today has been handled.
			bundle.putString("status", mTodayStatus);
			bundle.putString("length", mTodayMileage);
			SystemUtils.launchActivityForResult(this,HistoryLocusActivity.class, bundle, mRequestCodeHistory) ;
			return true;
		}
		return false;
	}
	
	public void launchLocusPowerActivity(){
		SystemUtils.launchActivity(this, LocusPowerActivity.class, LocusPowerActivity.buildLaunchBundle(getUserId_2(), getUserName(),mChooseTime));
	}

	@Override
	protected void initPage() {

		mUserId = getIntent().getStringExtra("id");
		mUserName = getIntent().getStringExtra("name");
		// Without a "time" extra the page shows the current day.
		mChooseTime = getIntent().getLongExtra("time", XApplication.getFixSystemTime());

		if(SystemUtils.isDebug()){
			url = DevHost;
			// mChooseTime is divided by 1000 to give seconds for the date formatter; the path ends
			// in /track/<user id>/<yyyy-MM-dd>.
			url += "/wq_web_h5/track/" + mUserId + "/" + DateFormatUtils.format(mChooseTime / 1000 ,DateFormatUtils.getDateFormat("yyyy-MM-dd"));
		}else {
			url = RelHost;
			url += "/track/" + mUserId + "/" + DateFormatUtils.format(mChooseTime / 1000 ,DateFormatUtils.getDateFormat("yyyy-MM-dd"));
		}
		url +="?wq_token="+getToken();

		// The URL is stored in the intent before super.initPage runs.
		getIntent().putExtra("url",url);
		super.initPage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == mRequestCodeHistory && resultCode == RESULT_OK){
			mChooseTime = data.getLongExtra("time",XApplication.getFixSystemTime());
			// Written back because initPage reads the time from the intent, not from the field.
			getIntent().putExtra("time",mChooseTime);
			requestTrack();//需要更新最近轨迹
			initPage();
		}
	}

	public void handleLocus(LocusInfo locusInfo){
		mLocusInfo = locusInfo;
		boolean isToday = DateUtils.isDateDayEqual(mChooseTime,XApplication.getFixSystemTime());
		if(isToday){
			mTodayMileage = locusInfo.total;
		}
		// loc_status is used when non-zero, otherwise locstatus; for example loc_status 0 with
		// locstatus 3 gives 3, and loc_status 2 gives 2.
		int status = locusInfo.loc_status == 0 ? locusInfo.locstatus : locusInfo.loc_status;
		if(isToday){
			mTodayStatus = String.valueOf(status);
		}
	}

	public synchronized void requestTrack() {
		// The new event replaces mTrackEvent, which is what makes onEventRunEnd drop earlier
		// responses.
		mTrackEvent = this.pushEvent(URLUtils.LocusTrack, 
				new HttpMapValueBuilder().put("uid", getUserId_2())
				.put("day", WUtils.timeStampToHttpParam(mChooseTime))
				.put("show_error", "1")
				.build(),
				CountDownLatchUtils.buildCountDownLatch(this));
	}
	
	@Override
	public String getUserId_2() {
		return mUserId;
	}
	
	@Override
	public String getUserName() {
		return mUserName;
	}

}
