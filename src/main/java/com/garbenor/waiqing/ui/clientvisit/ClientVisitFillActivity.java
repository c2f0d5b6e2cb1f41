/*
 * Records a client visit: it builds the form, sends the add or modify request, and enforces two
 * server-driven rules before a client is accepted. Picking a client first pushes a visit-limit
 * request, and the client is only applied from onEventRunEnd when the reply says the limit is not
 * exceeded. The settings query turns on the distance rule and sets its radius, and
 * checkDistanceLimit then compares the client's stored coordinates with the visit location. It
 * shows a tip row while the visit is too far and feeds that result into onInitCheckInfoItemEmpty.
 * After a successful submit with a next-visit time, a reminder alarm is scheduled for thirty
 * minutes before that time.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XLatLng;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.AlarmItem;
import com.garbenor.waiqing.AlarmItemManger;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.http.SimpleAddRunner;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.fieldsitem.EmptyHideInfoItemUpdater;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.multiline.MultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider;
import com.garbenor.waiqing.ui.a.plan.PlanDataContext;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientVisitFillActivity extends FillActivity{
	
	/**
	 * Shared-preference key caching the server's use_draft flag between launches; "1" means the
	 * draft-save button is shown.
	 */
	private static final String Client_Draft_Key="client_draft_key";
	private static final String CLIENT_LOCATION_LAT_KEY = "cli_lat";
	private static final String CLIENT_LOCATION_LNG_KEY = "cli_lng";
	private static final String CLIENT_LOCATION_DESC_KEY = "cli_location";
	/**
	 * Radius in metres; replaced by client_visit_setting_meter once the settings query succeeds,
	 * which also falls back to 200 when that field is absent.
	 */
	private int defaultDistanceLimit = 200;
	private boolean isSetLocationRequired = false; // 拜访限制功能是否开启
	private boolean isDistanceExceeded = false; // 拜访距离超出设置范围
	private LinearLayout llTips;
	private TextView tvTips;
	private SimpleViewAdapter distanceTipsAdapter;
	/**
	 * Boxed value set from the intent extra in onCreate and unboxed in finish.
	 */
	private Boolean isNavigation;
	/**
	 * Client picked but still waiting for the visit-limit reply; it also stops onSetDataContext
	 * from starting a second limit check while one is pending.
	 */
	private DataContext dataContextFromChoose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNavigation = getIntent().getBooleanExtra("isNavigation", false);
		mReadDraft = false;
		String funId = WUtils.getFunId(this);
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
		// Runners are keyed by the URL strings from the funId-specific provider, so pushEvent
		// calls that use the same strings reach them.
		mEventManager.registerEventRunner(ClientVisitUtils.getUrlProvider(funId).ClientVisitAdd,
				new SimpleAddRunner(ClientVisitUtils.getUrlProvider(funId).ClientVisitAdd, ClientVisit.class));
		mEventManager.registerEventRunner(ClientVisitUtils.getUrlProvider(funId).ClientVisitModify,
				new ModifyRunner(ClientVisitUtils.getUrlProvider(funId).ClientVisitModify));
		mEventManager.registerEventRunner(ClientVisitUtils.getUrlProvider(funId).ClientVisitSettingQuery, new SimpleRunner(ClientVisitUtils.getUrlProvider(funId).ClientVisitSettingQuery));
		// The visit-limit check uses a fixed path rather than one from the URL provider.
		mEventManager.registerEventRunner("/client/visit/limit", new SimpleRunner("/client/visit/limit"));
		addAndManageEventListener(WQEventCode.HTTP_GetAuth);
		// Both replies are handled in onEventRunEnd; the auth request runs without a progress
		// indicator.
		pushEventNoProgress(WQEventCode.HTTP_GetAuth, WUtils.getFunId(this));
		pushEvent(ClientVisitUtils.getUrlProvider(funId).ClientVisitSettingQuery);
		// Uses the flag cached from the last auth reply, defaulting to showing the button, until
		// the fresh reply re-applies visibility.
		String autoConfirm = WQSharedPreferenceDefine.getStringValue(Client_Draft_Key, "1");
		if ("1".equals(autoConfirm)) {
			getTabButtonAdapter().showItem(R.string.draft_save);
		} else {
			getTabButtonAdapter().hideItem(R.string.draft_save);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		if(isModify()){
			ba.mTitleText = FunUtils.getFillTitle(getString(R.string.clientvisit_record), true);
		}else{
			ba.mTitleText = getString(R.string.add)+getString(R.string.clientvisit_record);
		}
	}
	
	@Override
	public void onAddFieldsItem() {
		addWifiTipAdapter(mSectionAdapter);
		// 拜访客户
		new ClientFieldsItem("name").addToBuild(this);

		// 拜访定位
		new SpLocationFieldsItem("location"){
			@Override
			public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
				super.onBuildFillItem(activity, adapter);
				// The tip row is added right after the location row; llTips and tvTips stay null
				// until the row is first drawn, which is why checkDistanceLimit null-checks them.
				distanceTipsAdapter = new SimpleViewAdapter(R.layout.adapter_distance_tips) {
					@Override
					protected void onViewCreated(View view) {
						super.onViewCreated(view);
					}
				};
				// 提示超出范围布局
				final InfoItemAdapter.InfoItem distanceTips = InfoItemAdapter.InfoItem.build("distance_tip");
				distanceTips.viewProvider(new InfoItemAdapter.FillItemViewProvider() {
					@Override
					public View getView(final int position, InfoItemAdapter.InfoItem info, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
						// The adapter wraps a single layout, so position 0 is always requested
						// regardless of the row's position in the list.
						View view = distanceTipsAdapter.getView(0, convertView, parent);
						llTips = (LinearLayout) view.findViewById(R.id.ll_tips);
						tvTips = (TextView) view.findViewById(R.id.tv_tips);
						return view;
					}
				});
				adapter.addItem(distanceTips);
			}
		}.setValuesDataContextCreator(new SimpleValuesDataContextCreator("visit_location")).addToBuild(this);

		// A read-only plan remark appears only when filling from a plan, and it is hidden when
		// empty.
		if(PlanUtils.isPlanFill(this)){
			new SimpleFieldsItem("remark", R.string.visit_plan_remark).setSimpleValuesDataContextCreator().setCanFill(false).setInfoItemUpdater(new EmptyHideInfoItemUpdater(this)).addToBuild(this);
		}
		
		//拜访照片
		new PhotoFieldsItem("photo").setSimplePhotoValuesDataContextCreator().setUIParam(new UIParam().setAddPhotoText(false).setPaddingBottom(0)).addToBuild(this);
		
		//拜访小结
		new MultiLineEditFieldsItem("summary", R.string.clientvisit_summary).setSimpleValuesDataContextCreator().setCanEmpty(true).addToBuild(this);
		
		// 下次计划拜访时间
		new SimpleFieldsItem("next_visit_time", R.string.visit_plan_next_time)
				.setLaunchProvider(new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getBarsYMdHm(), true).setMinTime(XApplication.getFixSystemTime()).setDefaultTime(DateUtils.getTimeNextDay(XApplication.getFixSystemTime())))
						.setValuesDataContextCreator(new TimeValuesDataContextCreator("next_visit_time")).addToBuild(this);

		// 提交成功
		registerPlugin(new SubmitListenerPlugin() {
			@Override
			public void onSubmitSuccess(Event event) {
				// The stored id is a timestamp in seconds, and it is converted to milliseconds
				// below.
				String nextVisitTime = getDataContextId("next_visit_time");
				if (!TextUtils.isEmpty(nextVisitTime)) {
					long timeStamp = SystemUtils.safeParseLong(nextVisitTime);
					if (timeStamp <= 0) {
						return;
					}
					// A reply without plan_id means there is no plan to attach a reminder to, so
					// nothing is scheduled.
					JSONObject jsonObject = (JSONObject) event.getMapReturnParam("http_return_json");
					String planId = jsonObject.optString("plan_id");
					String planCliId = jsonObject.optString("plan_cli_id");
					if (TextUtils.isEmpty(planId)) {
						return;
					}
					final String id = ClientVisitUtils.getAlarmItemId(planId, planCliId);
					// Example: 1700000000 s becomes 1700000000000 ms, and the alarm fires at that
					// value minus 1,800,000 ms, which is thirty minutes earlier.
					timeStamp *= 1000;
					// 提前30分钟提醒
					AlarmItem alarmItem= ClientVisitUtils.buildAlarmItem(id, timeStamp - 1800000L, new PlanDataContext(getDataContextId("cli_id"), getDataContextShowString("cli_id"), planCliId));
					alarmItem.mExtras.put("visit_time", String.valueOf(timeStamp));
					AlarmItemManger.getInstance().addAlarm(ClientVisitUtils.getAlarmItemTableName(WUtils.getFunId(ClientVisitFillActivity.this)), alarmItem, null);
				}
			}
		});

		// The star value is stored raw as both the id and the display string of the data context.
		new StarFieldsItem("is_star", getString(R.string.clientvisit_set_import)).setValuesDataContextCreator(new ValuesDataContextCreator() {
			@Override
			public DataContext createDataContext(Propertys propertys) {
				String starString = propertys.getStringValue("is_star");
				return new DataContext(starString, starString);
			}
		}).addToBuild(this);
	}

	@Override
	public void setDataContextFromChoose(String id, DataContext dataContext) {
		// A chosen client is not applied here; it is parked and sent for the limit check, and it
		// is applied from onEventRunEnd. Other ids, and a null client, go straight to the base
		// class.
		if (id.equals("cli_id") && dataContext != null) {
			dataContextFromChoose = dataContext;
			// 判断客户是否超出拜访限制
			HashMap<String, String> values = new HashMap<>();
			values.put("cli_id", dataContext.getId());
			values.put("uid", IMKernel.getLocalUser());
			// Type "2" is the same value that getBizType returns.
			values.put("type", "2");
			pushEvent("/client/visit/limit", values);
		} else {
			super.setDataContextFromChoose(id, dataContext);
		}
	}

	private void showTipDialog(final int resId) {
		showYesNoDialog(R.string.experience_tip_ok, 0, resId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected boolean onCheckFillChange() {
		// The first plugin that reports a change decides the result; otherwise the base check
		// runs.
		for (CheckFillChangePlugin p : getPlugins(CheckFillChangePlugin.class)) {
			if (p.onCheckFillChange()) {
				return true;
			}
		}
		return super.onCheckFillChange();
	}

	@Override
	public void loadFieldsDataEnd(FieldsItem item) {
		super.loadFieldsDataEnd(item);
		removeIgoneDraftId("summary");
	}

	/**
	 * Posts the modify form, then copies the sent photo parameter into the reply JSON before
	 * parsing it onto the ClientVisit passed with the event, so the returned visit carries the
	 * submitted photos.
	 */
	private static class ModifyRunner extends SimpleRunner{

		public ModifyRunner(String url) {
			super(url);
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			ClientVisit visit = event.findParam(ClientVisit.class);
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			JSONObject jsonObject = doPost(event, mUrl, params);
			
			jsonObject.put("photo",params.getUrlParams("photo"));
			
			visit = JsonParseUtils.parseAll(jsonObject, visit);
			event.addReturnParam(visit);
			
			event.setSuccess(true);
		}
	}

	@Override
	public void onSetDataContext(String id, DataContext dc) {
		super.onSetDataContext(id, dc);
		if (id.equals("cli_id")) {
			// Only the first client set while nothing is pending triggers a check; the field is
			// emptied until the reply re-applies it through setDataContextFromChecked.
			if (dc != null && dataContextFromChoose == null) {
				dataContextFromChoose = dc;
				// 判断客户是否超出拜访限制
				HashMap<String, String> values = new HashMap<>();
				values.put("cli_id", dc.getId());
				values.put("uid", IMKernel.getLocalUser());
				values.put("type", "2");
				pushEvent("/client/visit/limit", values);
				setEmptyDataContext("cli_id"); // 校验完成前先将客户置空
				notifyInfoItemChanged("cli_id", null);
			}
		} else if (id.equals("location") && dc != null) {
			// A new location re-runs the distance check only when the distance rule is enabled.
			if (isSetLocationRequired) {
				checkDistanceLimit();
			}
		}
	}

	@Override
	public void setDataContextFromChecked(String id, DataContext dc) {
		// The distance check runs before the base class stores the checked client, and only when
		// the distance rule is enabled.
		if (id.equals("cli_id") && dc != null && isSetLocationRequired) {
			checkDistanceLimit();
		}
		super.setDataContextFromChecked(id, dc);
	}

	/**
	 * Outcomes: rule off or no client means not exceeded; no location means exceeded; a client
	 * without coordinates (null, or lat or lng equal to 0) means not exceeded; missing or zero
	 * visit coordinates mean exceeded; otherwise the measured distance is compared with
	 * defaultDistanceLimit.
	 */
	private void checkDistanceLimit() {
		isDistanceExceeded = false;
		if (!isSetLocationRequired) { // 拜访限制功能未开启
			setTipsVisibility();
			return;
		}
		DataContext clientDC = getDataContext("cli_id");
		DataContext locationDC = getDataContext("location");
		if (clientDC == null ) {
			setTipsVisibility();
			return;
		}
		if (locationDC == null) {
			isDistanceExceeded = true;
			setTipsVisibility();
			return;
		}
		SerializableLatLng startLoc = clientDC.getItem(SerializableLatLng.class);
		SerializableLatLng endLoc = locationDC.getItem(SerializableLatLng.class);
		if (startLoc != null && startLoc.lat != 0 && startLoc.lng != 0) {
			if (endLoc == null || endLoc.lat == 0 || endLoc.lng == 0) {
				isDistanceExceeded = true;
				setTipsVisibility();
				return;
			}
			XLatLng xStartLoc = new XLatLng(startLoc.lat, startLoc.lng);
			XLatLng xEndLoc = new XLatLng(endLoc.lat, endLoc.lng);
			// Straight-line distance in metres between the client's position and the visit
			// position, computed by the AMap SDK.
			float distance = AMapUtils.calculateLineDistance(new LatLng(xStartLoc.getLat(), xStartLoc.getLng()), new LatLng(xEndLoc.getLat(), xEndLoc.getLng()));
			if (distance > defaultDistanceLimit) {
				isDistanceExceeded = true;
				// If the tip row has not been drawn yet, the flag is still set but no text can be
				// shown.
				if (llTips != null && tvTips != null) {
					String clientName = getString(R.string.clientvisit_distance_exceeded);
					clientName = clientName + " ";
					// The cast applies before the subtraction: 350.7 m with a 200 m limit gives
					// (int)350.7 - 200 = 150 m over.
					String s = getString(R.string.clientvisit_distance_exceeded_warning, (int)distance-defaultDistanceLimit, defaultDistanceLimit);
					SpannableStringBuilder builder = new SpannableStringBuilder();
					builder.append(clientName);
					builder.append(s);
					ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.normal_black)); //特殊颜色
					ForegroundColorSpan span2 = new ForegroundColorSpan(getResources().getColor(R.color.red)); //特殊颜色
					// The prefix, including its trailing space, is coloured black and the warning
					// that follows it is coloured red.
					builder.setSpan(span1, 0, clientName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(span2, clientName.length(), clientName.length() + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvTips.setText(builder);
					llTips.setVisibility(View.VISIBLE);
				}
			} else {
				isDistanceExceeded = false;
				setTipsVisibility();
			}
		} else {
			setTipsVisibility();
		}
	}

	/**
	 * Only clears and hides the tip; it never makes the tip visible.
	 */
	private void setTipsVisibility() {
		if (llTips != null && tvTips != null) {
			tvTips.setText("");
			llTips.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// Re-evaluates the distance on every call and reports false while the visit is too far
		// away.
		checkDistanceLimit();
		return !isDistanceExceeded;
	}

	@Override
	public void filterDraftValues(HashMap<String, String> values) {
		// Location keys are removed so that a saved draft never restores a stale position.
		if(values != null) {
			values.remove("location");
			values.remove("visit_location");
			values.remove("visit_lat");
			values.remove("visit_lng");
			values.remove("lat");
			values.remove("lng");
		}
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitAdd, R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitModify, R.string.toast_modify_success, buildHttpValuesByFillProvider(), getIntent().getSerializableExtra("data"));
	}

	@Override
	protected void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		// Marks the online submission as not a draft.
		map.put("draft", "0");
	}

	@Override
	public void onBuildOfflineHttpValues(HashMap<String, String> map) {
		super.onBuildOfflineHttpValues(map);
		// Only for new visits, the location is duplicated under the visit_* keys and the client's
		// stored coordinates are added under the cli_* keys, so the offline request carries both
		// positions.
		if (!isModify()) {
			// 拜访定位
			map.put("visit_lat", map.get("lat"));
			map.put("visit_lng", map.get("lng"));
			map.put("visit_location", map.get("location"));
			// 客户(机构)定位
			DataContext dc = getDataContext("cli_id");
			if (dc != null) {
				SerializableLatLng latLng = dc.getItem(SerializableLatLng.class);
				if (latLng != null) {
					map.put(CLIENT_LOCATION_LAT_KEY, String.valueOf(latLng.lat));
					map.put(CLIENT_LOCATION_LNG_KEY, String.valueOf(latLng.lng));
					map.put(CLIENT_LOCATION_DESC_KEY, latLng.location);
				}
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.getEventCode() == WQEventCode.HTTP_GetAuth) {
			if (event.isSuccess()) {
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				// A missing use_draft yields an empty string, which is cached and hides the draft
				// button.
				String autoConfirm = jsonObject.optString("use_draft");
				WQSharedPreferenceDefine.setStringValue(Client_Draft_Key, autoConfirm);
				if ("1".equals(autoConfirm)) {
					getTabButtonAdapter().showItem(R.string.draft_save);
				} else {
					getTabButtonAdapter().hideItem(R.string.draft_save);
				}
			}
		} else if (event.isEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitSettingQuery)) {
			if (event.isSuccess()) {
				JSONObject dataJO = event.findReturnParam(JSONObject.class);
				JSONObject clientVisitSettingJO = dataJO.optJSONObject("client_visit_setting");
				int on_off = clientVisitSettingJO.optInt("client_visit_setting_switch", 0);
				int distance = clientVisitSettingJO.optInt("client_visit_setting_meter", 200);
				// The distance rule is active only for the value 1; any other value turns it off.
				isSetLocationRequired = on_off == 1;
				defaultDistanceLimit = distance;
			}
		} else if (event.isEventCode("/client/visit/limit")) {
			if (event.isSuccess()) {
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				int info = jsonObject.optInt("client_visit_limit_exceeded", 0);
				// 0 means the client is within the visit limit, so the pending choice is applied.
				// Otherwise the pending choice is dropped and a dialog is shown, leaving the
				// client field empty.
				if (info == 0) {
					// 未超出拜访限制
					setDataContextFromChecked("cli_id", dataContextFromChoose);
				} else {
					// 超出拜访限制
					dataContextFromChoose = null;
					showTipDialog(R.string.visit_tip);
				}
			}
		}
	}

	@Override
	public void finish() {
		// When opened from navigation, leaving this screen brings the realtime track screen to the
		// front, using a class looked up by name. FLAG_ACTIVITY_REORDER_TO_FRONT reuses an
		// existing instance if there is one.
		if(isNavigation){
			Class<?> cls = null;
			try {
				cls = Class.forName("com.garbenor.waiqing.track.activity.TrackRealtimeActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			Intent it = new Intent(this,cls);
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(it);
		}
		super.finish();
	}

	/**
	 * A toggle row whose single handler acts as the launch provider, the view provider, the
	 * emptiness checker and the separator provider.
	 */
	private static class StarFieldsItem extends SimpleFieldsItem{
		StarViewHandler mHandler = new StarViewHandler();
		public StarFieldsItem(String id, String text) {
			super(id, text);
		}
		
		@Override
		public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
			setFillInfoBuilder(new FillInfoBuilder().canEmpty(true).launchProvider(mHandler).idPlugin(mHandler));
			super.onBuildFillItem(activity, adapter);
		}
		
		@Override
		protected InfoItemAdapter.InfoItem buildFillInfoItem(ItemUIType type) {
			InfoItemAdapter.InfoItem item = super.buildFillInfoItem(type);
			item.viewProvider(mHandler);
			return item;
		}

		private class StarViewHandler extends ActivityPlugin<FillActivity> 
				implements FillActivity.InfoItemLaunchProvider,InfoItemAdapter.FillItemViewProvider, DataContextEmptyChecker, Version2ViewWrapperProvider.Version2SperatorProvider{
			
			@Override
			public View getView(int position, InfoItemAdapter.InfoItem info, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
				if(convertView == null) {
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_adapter_fill_star);
				}
				ImageView ivCheck = (ImageView)convertView.findViewById(R.id.ivCheck);
				TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
				tvName.setText(info.mName);
				// The row's checked state is derived from its stored value converted with
				// httpValueToBoolean.
				boolean b = WUtils.httpValueToBoolean(String.valueOf(info.mInfo));
				ivCheck.setSelected(b);
				return convertView;
			}

			@Override
			public void onLaunch(InfoItemLaunchInfo launchInfo,
					InfoItemAdapter.InfoItem infoItem, View view, FillActivity activity) {
				DataContext findResultDC = launchInfo.mFindResult;
				// A missing value counts as "0", so the first tap turns the star on; every tap
				// flips the current value and sets it back through setDataContextFromChoose.
				String s = findResultDC == null ? "0" : findResultDC.getId();
				boolean b = WUtils.httpValueToBoolean(s);
				b = !b;
				s = WUtils.booleanToHttpValue(b);
				DataContext dc = new DataContext(s, s);
				activity.setDataContextFromChoose(infoItem.getId(), dc);
			}

			@Override
			public boolean onCheckEmpty(DataContext dc) {
				// When the row may be empty, the default checker decides; otherwise only a true
				// value counts as filled.
				if(((FillActivity)mActivity).isInfoItemCanEmpty(StarFieldsItem.this.getId())){
					return FillActivity.defaultEmptyChecker.onCheckEmpty(dc);
				}
				return dc == null || !WUtils.httpValueToBoolean(dc.getId()); 
			}
			
			@Override
			public Version2ViewWrapperProvider.BottomGraySeperatorType getBottomGraySeperator() {
				return Version2ViewWrapperProvider.BottomGraySeperatorType.Need;
			}

			@Override
			public boolean isBottomLine() {
				return false;
			}

			@Override
			public boolean isTopGraySeperator() {
				return true;
			}

			@Override
			public boolean isAllSeperator() {
				return false;
			}
			
		}
	}
	
	@Override
	public int getBizType() {
		return 2;
	}

	@Override
	protected boolean useFieldsCache() {
		return false;
	}
}
