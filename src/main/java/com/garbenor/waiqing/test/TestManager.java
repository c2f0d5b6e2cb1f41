/*
 * Test switches read from IMConfigManager (no_location, mock_locus, force_http, background_push)
 * are applied when the user initialises and again on each config change. For LocusTrack events,
 * each real result is kept against its Event. When mock_locus is on, the request is answered
 * either with a generated ten-point track (selection "0") or with a saved LocusInfo's JSON. The
 * selected id is stored through DBStringVersion under "model_select_locus". LocusActivityPlugin,
 * attached to LocusActivity while mock_locus is on, shows a floating label: a click saves the
 * latest successful result, and a long click opens a picker that changes the selection. Three
 * message-menu entries open the traffic statistics screens.
 */
package com.garbenor.waiqing.test;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.HttpInterceptHandler;
import com.garbenor.core.http.HttpResultHandler;
import com.garbenor.core.http.XHttpProviderParams;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMDataStatistic;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DBStringVersion;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.im.ui.MessageMenu;
import com.garbenor.waiqing.im.ui.MessageMenuPlugin;
import com.garbenor.waiqing.push.XPushManager;
import com.garbenor.waiqing.ui.locus.LocusActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestManager implements UserInitialListener,IMConfigManager.ConfigObserver,HttpInterceptHandler,HttpResultHandler,MessageMenuPlugin{
	
	/**
	 * A single instance, so removeManager on mock_locus off detaches the same listener that
	 * addManager attached.
	 */
	private LocusActivityManager mLocusActivityManager = new LocusActivityManager();
	
	/**
	 * Holds each LocusTrack result until LocusActivityPlugin.onHandleEventEnd takes it out.
	 */
	private HashMap<Event,LocusInfo> mMapEventToJsonObject = new HashMap<Event,LocusInfo>();
	
	/**
	 * Registering here lets flags changed after construction reach onConfigChanged.
	 */
	public TestManager(){
		IMConfigManager.getInstance().registerConfigObserver(this);
		XApplication.addManager(IMDataStatistic.getInstance());
	}

	@Override
	public void onUserInitial(String id, boolean isAutoLogin) {
		// no_location is written either way, while the other three flags are only switched on
		// here; turning them off happens only in onConfigChanged.
		XLocationManager.TestNoLocation = IMConfigManager.getInstance().isNotify("no_location", false);
		if(IMConfigManager.getInstance().isNotify("mock_locus", false)){
			XApplication.addManager(mLocusActivityManager);
		}
		if(IMConfigManager.getInstance().isNotify("force_http", false)){
			XHttpProviderParams.ForceHttp = true;
		}
		if(IMConfigManager.getInstance().isNotify("background_push", false)){
			XPushManager.setStartPushDelayTime(1000);
		}
	}

	@Override
	public void onConfigChanged(String key, String value) {
		if("no_location".equals(key)){
			XLocationManager.TestNoLocation = IMConfigManager.toBoolean(value);
		}else if("mock_locus".equals(key)){
			if(IMConfigManager.toBoolean(value)){
				XApplication.addManager(mLocusActivityManager);
			}else{
				XApplication.removeManager(mLocusActivityManager);
			}
		}else if("force_http".equals(key)){
			XHttpProviderParams.ForceHttp = IMConfigManager.toBoolean(value);
		}else if("background_push".equals(key)){
			if(IMConfigManager.toBoolean(value)){
				XPushManager.setStartPushDelayTime(1000);
			}else{
				// Off restores a delay of 3*60*1000 = 180000 ms, against 1000 ms when on.
				XPushManager.setStartPushDelayTime(3*60*1000);
			}
		}
	}

	@Override
	public void onCreateMenu(final BaseActivity activity, List<MessageMenu> outList) {
		outList.add(new MessageMenu(R.string.traffic_im, 0, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtils.launchActivity(activity, IMDataStatisticActivity.class);
			}
		}));
		outList.add(new MessageMenu(R.string.traffic_java, 0, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtils.launchActivity(activity, JavaTrafficActivity.class);
			}
		}));
		outList.add(new MessageMenu(R.string.traffic_web, 0, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtils.launchActivity(activity, WebTrafficActivity.class);
			}
		}));
	}
	
	/**
	 * The id starts from the event code's hash and folds in each non-null param as code*29 + hash,
	 * with int overflow wrapping. Example: code hash 7 with params hashing 2 and 3 gives
	 * (7*29+2)*29+3 = 5948, so the id is "code-5948". Identical requests therefore get the same
	 * id.
	 */
	private String buildCacheId(Event event){
		Object[] sObjs = event.getParams();
		int iCode = event.getStringCode().hashCode();
		if(sObjs != null){
			for(Object obj : event.getParams()){
				if(obj != null){
					iCode = iCode * 29 + obj.hashCode();
				}
			}
		}
		return event.getStringCode() + "-" + iCode;
	}
	
	@Override
	public void onHandleHttpResult(Event event, String url,
			RequestParams pRequestParams, String jsonString, JSONObject joResult) {
		if(event.isEventCode(URLUtils.LocusTrack)){
			mMapEventToJsonObject.put(event, new LocusInfo(buildCacheId(event), joResult));
		}
	}
	
	@Override
	public JSONObject onInterceptHandleHttp(XHttpRunner xHttpRunner, Event event, String url,
			RequestParams pRequestParams) throws Exception {
		if(event.isEventCode(URLUtils.LocusTrack) && 
				IMConfigManager.getInstance().isNotify("mock_locus", false)){
			
			// Null only when the selected id has no XDB record, and then no mock result is
			// returned.
			LocusInfo locusInfo = getCurrentSimuLocusInfo();
			if(locusInfo == null){
				return null;
			}
			if("0".equals(locusInfo.getId())){
				// Each item takes the current lTime as its start and then advances it, so item i
				// of 0 to 3 starts i hours after the day's zero clock second.
				long lTime = WUtils.getDayZeroClockSecond(XApplication.getFixSystemTime());
				JSONArray jaList = new JSONArray();
				for(int i = 0;i < 10;i++){
					JSONObject joItem = new JSONObject();
					joItem.put("id", i);
					joItem.put("need_loc", true);
					joItem.put("time", lTime);
					joItem.put("location_type", 3);
					// Items 4 and 5 are status "2" entries without coordinates: item 4 spans 3600
					// s, and item 5 spans 1800 s with need_loc false. The later duration put
					// overwrites the 0. Every other item is status "1" and steps lat/lng by 0.1
					// from (30, 103). The whole track spans 9.5 h, ending 34200 s after the start.
					if(i == 4){
						joItem.put("status", "2");
						joItem.put("duration", 0);
						lTime += 3600;
						joItem.put("last_time", lTime);
						joItem.put("duration", 3600);
					}else if(i == 5){
						joItem.put("status", "2");
						joItem.put("duration", 0);
						joItem.put("need_loc", false);
						lTime += 3600 / 2;
						joItem.put("last_time", lTime);
						joItem.put("duration", 3600 / 2);
					}else{
						joItem.put("status", "1");
						joItem.put("lat", 30 + ((float)i) / 10f);
						joItem.put("lng", 103 + ((float)i) / 10);
						joItem.put("acc", 100);
						joItem.put("location", "成都");
						joItem.put("duration", 0);
						lTime += 3600;
						joItem.put("last_time", lTime);
					}
					jaList.put(joItem);
				}
				JSONObject joResult = new JSONObject();
				joResult.put("list", jaList);
				joResult.put("loc_status", 1);
				joResult.put("locstatus", 1);
				joResult.put("o_status", 2);
				joResult.put("phone", "11111");
				joResult.put("today_is_end", false);
				return joResult;
			}else{
				// Any other selection returns the stored properties of the picked LocusInfo.
				return locusInfo.mPropertys.getJSONObject();
			}
		}
		return null;
	}
	
	private String getCurrentSimuLocusInfoId(){
		return DBStringVersion.readVersionCode("model_select_locus");
	}
	
	private LocusInfo getCurrentSimuLocusInfo(){
		String id = getCurrentSimuLocusInfoId();
		// "0" and "-1" are built-in entries that are never read from XDB; "0" selects the
		// generated track above.
		if("0".equals(id) || "-1".equals(id)){
			return new LocusInfo(id, null);
		}
		return XDB.getInstance().readById(id, LocusInfo.class, false);
	}
	
	/**
	 * Saved through XDB with the buildCacheId id, or built in memory for the ids "0" and "-1".
	 */
	private static class LocusInfo extends IDObject{
		
		private static final long serialVersionUID = 1L;

		private Propertys mPropertys;
		private String mUserName;
		private String mComName;
		private long mTime;
		
		/**
		 * mUserName, mComName and mTime stay unset until the label is clicked to save.
		 */
		public LocusInfo(String id,JSONObject joResult){
			super(id);
			mPropertys = new Propertys(joResult);
		}
		
		public String getShowName(){
			if("0".equals(getId())){
				return "假1";
			}
			if("-1".equals(getId())){
				return "原始" ;
			}
			// mTime is divided by 1000 before formatting as year-month-day.
			return mComName + ":" + mUserName + "-" + DateFormatUtils.format(mTime / 1000, DateFormatUtils.getBarsYMd());
		}
		
		/**
		 * Keeps the built-in entries undeletable; the adapter uses it to hide their delete icon.
		 */
		public boolean canDelete(){
			return !"0".equals(getId()) && !"-1".equals(getId());
		}
		
	}
	
	private class LocusActivityManager implements ActivityCreateListener{

		@Override
		public void onActivityCreate(BaseActivity activity) {
			if(activity instanceof LocusActivity){
				// The plugin is only attached to LocusActivity instances.
				activity.registerPlugin(new LocusActivityPlugin());
			}
		}
		
		private class LocusActivityPlugin extends ActivityPlugin<LocusActivity> implements BaseActivity.ActivityEventHandler,AdapterView.OnItemClickListener{
			
			private TextView mTextViewPop;
			private LocusInfo mCurLocusInfo;
			private Dialog mDialog;
			
			@Override
			protected void onPostCreate(Bundle savedInstanceState) {
				super.onPostCreate(savedInstanceState);
				// Receives LocusTrack event ends, so onHandleEventEnd sees the outcome of each
				// track request.
				mActivity.registerActivityEventHandlerEx(URLUtils.LocusTrack, this);
				final TextView tv = new TextView(mActivity);
				mTextViewPop = tv;
				mTextViewPop.setTextColor(WUtils.getColor(R.color.white));
				mTextViewPop.setBackgroundColor(0x99000000);
				int padding = WUtils.dipToPixel(5);
				mTextViewPop.setPadding(padding, padding, padding, padding);
				mTextViewPop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				updatePopText(getCurrentSimuLocusInfo());
				mTextViewPop.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Stamps the latest successful result with user name, day time and company
						// name before saving. Because its id comes from buildCacheId, saving the
						// same request again targets the same id.
						if(mCurLocusInfo != null){
							mCurLocusInfo.mUserName = mActivity.getUserName();
							mCurLocusInfo.mTime = mActivity.getDayTime();
							mCurLocusInfo.mComName = WQSharedPreferenceDefine.getStringValue("com_name", "");
							XDB.getInstance().updateOrInsert(mCurLocusInfo, false);
						}
					}
				});
				mTextViewPop.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// The list is read off the UI thread and the dialog is built back on it.
						// Returning true consumes the long press, so the click handler does not
						// run on release.
						WQApplication.runOnBackground(new Runnable() {
							
							@Override
							public void run() {
								final List<LocusInfo> list = XDB.getInstance().readAll(LocusInfo.class, false);
								final String id = getCurrentSimuLocusInfoId();
								WQApplication.runOnUIThread(new Runnable() {
									
									@Override
									public void run() {
										Dialog dialog = new Dialog(mActivity, R.style.dialog);
										ListView listView = new ListView(mActivity);
										WUtils.initListView(listView);
										listView.setBackgroundResource(R.drawable.gen_dialog_bg);
										// Built-in rows go in after replaceAll, so "-1" comes
										// first, "0" second, and the saved records follow; the
										// adapter gets the current id so it can mark that row.
										LocusInfoAdapter adapter = new LocusInfoAdapter(id);
										adapter.replaceAll(list);
										adapter.addItem(0, new LocusInfo("-1", null));
										adapter.addItem(1, new LocusInfo("0", null));
										listView.setOnItemClickListener(LocusActivityPlugin.this);
										listView.setAdapter(adapter);

										// The dialog is the screen width less 100 dp wide and as
										// tall as its content.
										dialog.setContentView(listView, new FrameLayout.LayoutParams(WQApplication.getScreenWidth() - WUtils.dipToPixel(100), FrameLayout.LayoutParams.WRAP_CONTENT));
										dialog.show();
										// Kept so onItemClick can cancel it after a pick.
										mDialog = dialog;
									}
								});
							}
						});
						return true;
					}
				});
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.TOP;
				lp.leftMargin = WUtils.dipToPixel(5);
				// Placed just below the title bar, 5 dp from the left edge.
				lp.topMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.title_height);
				mActivity.addContentView(mTextViewPop, lp);
			}
			
			private void updatePopText(LocusInfo locusInfo){
				if(locusInfo == null){
					mTextViewPop.setText("存到模拟轨迹");
				}else{
					mTextViewPop.setText("存到模拟轨迹\n" + locusInfo.getShowName());
				}
			}
			
			@Override
			public void onHandleEventEnd(Event event, BaseActivity activity) {
				// The entry is removed whatever the outcome; a failed event leaves mCurLocusInfo
				// at its previous value.
				LocusInfo locusInfo = mMapEventToJsonObject.remove(event);
				if(event.isSuccess()){
					mCurLocusInfo = locusInfo;
				}
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if(obj != null && 
						obj instanceof LocusInfo){
					LocusInfo locusInfo = (LocusInfo) obj;
					if(mDialog != null){
						mDialog.cancel();
						mDialog = null;
					}
					// The id is saved before requestTrack, so the new request is answered from the
					// new selection in onInterceptHandleHttp.
					DBStringVersion.saveVersionCode("model_select_locus", locusInfo.getId());
					mActivity.requestTrack();
					updatePopText(locusInfo);
				}
			}
			
			
			private class LocusInfoAdapter extends SetBaseAdapter<LocusInfo> implements View.OnClickListener{
				
				/**
				 * The id whose row gets the current-selection suffix.
				 */
				private String mSelectId;
				
				public LocusInfoAdapter(String selectId){
					mSelectId = selectId;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Rows are built only when there is no view to recycle; the R.id.tv and
					// R.id.iv ids let reused rows find their children, and the single delete
					// listener reads the row's item from the icon's tag.
					if(convertView == null){
						LinearLayout ll = new LinearLayout(parent.getContext());
						convertView = ll;
						ll.setGravity(Gravity.CENTER_VERTICAL);
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.setBackgroundResource(R.drawable.selector_list_item_bg);
						TextView tv = new TextView(parent.getContext());
						tv.setId(R.id.tv);
						tv.setTextColor(0xff000000);
						tv.setMinimumHeight(WUtils.dipToPixel(40));
						tv.setGravity(Gravity.CENTER);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						ll.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						
						ImageView iv = new ImageView(mActivity);
						iv.setId(R.id.iv);
						iv.setImageResource(R.drawable.gen_icon_del);
						int padding = WUtils.dipToPixel(5);
						iv.setPadding(padding, padding, padding, padding);
						
						ll.addView(iv);
						iv.setOnClickListener(this);
					}
					TextView tv = (TextView) convertView.findViewById(R.id.tv);
					ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
					
					LocusInfo locusInfo = (LocusInfo) getItem(position);
					
					StringBuffer sb = new StringBuffer(locusInfo.getShowName());
					//删除按钮
					iv.setVisibility(locusInfo.canDelete() ? View.VISIBLE : View.INVISIBLE);
					if(TextUtils.equals(locusInfo.getId(), mSelectId)){
						sb.append("(").append("当前").append(")");
					}
					tv.setText(sb);
					// Rebinding the tag on every call keeps a recycled icon pointing at its
					// current item.
					iv.setTag(locusInfo);
					return convertView;
				}

				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.iv){
						//删除
						LocusInfo locusInfo = (LocusInfo) v.getTag();
						// Deletes the record from XDB first and then drops it from the adapter's
						// list; the built-in ids are skipped.
						if(!"-1".equals(locusInfo.getId()) && 
								!"0".equals(locusInfo.getId())){
							XDB.getInstance().delete(locusInfo.getId(), locusInfo.getClass(), false);
							removeItem(locusInfo);
						}
					}
				}
				
			}
			
		}
		
	}

}
