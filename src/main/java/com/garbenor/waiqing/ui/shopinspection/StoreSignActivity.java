/*
 * Shows a dialog-styled form for signing in at a client store or signing out of it. The "type"
 * extra, or "sign_type" as a fallback, picks the mode: "1" builds the arrival fields and any other
 * value builds the leave fields. When the store position is known, a plugin reports the distance
 * to it. notifyLocationOffsetChanged then turns the submit button into a forced-sign button and
 * reveals the explanation field if the distance exceeds the patrol's allowed range. onInitValue
 * may submit at once when no input fields are in use and the passed location is within range.
 * Submission posts to "/Patrol/Sign" through GetRunner; on success the merged values become the
 * activity result and the screen finishes, optionally opening the inspection fill screen.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.LocationInterface;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivityStyle;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItemsHideable;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogEditTextFillViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogFillActivityStyle;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogLocationInfoViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogNameInfoViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogTitleViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.LinearListViewPullToRefreshPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StoreSignActivity extends FillActivity implements InfoItemLocationOffsetUpdatePlugin.OnLocationOffsetChangeListener {
	/**
	 * Values of the "type" extra and request parameter. isSignIn compares only against
	 * TAG_SIGN_IN, so any other value, null included, gives the sign-out form.
	 */
	public static final String TAG_SIGN_IN="1";
	public static final String TAG_SIGN_OUT="2";
	
	/**
	 * Set by notifyLocationOffsetChanged when the offset exceeds the allowed range, and written by
	 * buildResultIntent as "is_force_arrive" and "is_force_leave", each "1" or "0".
	 */
	private boolean isForceSignIn;
    private boolean isForceSignOut;
    /**
     * Store position from the "cli_location" extra. When it is null or not effective, no offset
     * field or plugin is created and onInitValue refuses to auto-submit.
     */
    private LocationInterface mClientLocation;
	/**
	 * Patrol settings from the "patrol" extra; they supply the range limits, extra request values
	 * and the jump target.
	 */
	private PatrolParams mExtParams;
	private String mSignType;
	private TextView btnOK;
	/**
	 * Set when onInitValue starts an automatic submit, so that a failed request finishes the
	 * hidden form instead of leaving it open.
	 */
	private boolean mIsHideSubmit;
	/**
	 * Toggles both explanation fields together; built at the end of onAddFieldsItem, after the
	 * fields exist.
	 */
	FieldsItemsHideable mFieldsItemsHideable;
	/**
	 * Fields that showItem and hideItem can toggle by id; only the explanation field of the
	 * current mode is put here.
	 */
	HashMap<String,FieldsItem> mMapFieldsItem = new HashMap<String,FieldsItem>();
	/**
	 * Last offset from the plugin. It starts at 0, so with a non-negative range the first notify
	 * call shows the normal button until a real offset arrives.
	 */
	int mLocationOffsetSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Extras are read before super.onCreate so mSignType and the patrol params are already set
	    // for any overridden callback that reads them.
	    Intent intent = getIntent();
		mSignType = intent.getStringExtra("type");
		// "type" wins; "sign_type" is read only when "type" is missing or empty.
		if(TextUtils.isEmpty(mSignType)){
			mSignType = intent.getStringExtra("sign_type");
		}
		mClientLocation = (LocationInterface)intent.getSerializableExtra("cli_location");
		mExtParams= (PatrolParams) intent.getSerializableExtra("patrol");
		super.onCreate(savedInstanceState);
		// The scroll view may be absent from the layout, so the padding and the rounded top
		// background are applied only when it is found.
		View v = findViewById(R.id.sv);
		if(v != null){
			WUtils.setPaddingTop(v, 20);
			v.setBackgroundResource(R.drawable.shape_bg_top_20);
		}
		
		// Handles the event that pushAddEvent pushes; onEventRunEnd deals with the outcome.
		mEventManager.registerEventRunner("/Patrol/Sign", new GetRunner());
		// May be null; notifyLocationOffsetChanged checks it before each use.
		btnOK = (TextView) findViewById(R.id.btnOK);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		if(isSignIn()){
			ba.mTitleTextStringId = R.string.store_arrival_sign;
		}else{
			ba.mTitleTextStringId = R.string.store_leave_sign;
		}
	}
	
	private boolean isSignIn(){
		return TAG_SIGN_IN.equals(mSignType);
	}
	
	/**
	 * Leaves the jump flag false, so handleJump does nothing after signing.
	 */
	public static Bundle buildLaunchBudle(String type,LocationInterface location,PatrolParams params){
		return buildLaunchBudle(type, location, params, false);
	}
	
	/**
	 * Stores the current location as a map under "location_values", which onInitValue needs before
	 * it will auto-submit; a null location leaves the bundle unchanged.
	 */
	public static Bundle buildLocationValues(Bundle bundle,XLocation location){
		if(location != null){
			bundle.putSerializable("location_values", WUtils.locationToMapValues(location, null));
		}
		return bundle;
	}
	
	/**
	 * The keys must match those read in onCreate and handleJump.
	 */
	public static Bundle buildLaunchBudle(String type,LocationInterface location,PatrolParams params,boolean jump){
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putSerializable("cli_location", location);
		b.putSerializable("patrol", params);
		b.putBoolean("jump", jump);
		return b;
	}
	
	@Override
	protected FillActivityStyle onCreateFillActivityStyle() {
		// Button text is the OK string followed by the sign or sign-out word, chosen by the same
		// type check as the fields.
		return new DialogFillActivityStyle(getString(R.string.ok) + 
				getString(isSignIn() ?R.string.store_sign:R.string.store_signout));
	}
	
	@Override
	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return new StoreSignLinearListViewPullToRefreshPlugin();
	}
	
	/**
	 * Keyed by field id; a later field with the same id replaces the earlier one.
	 */
	public void manageFieldItem(FieldsItem fi) {
		mMapFieldsItem.put(fi.getId(), fi);
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		FieldsItem fi;
		// Both branches add the same kinds of fields under different ids: a title, a read-only
		// time kept current by a plugin, a read-only location that may not be empty, an optional
		// distance field and a required explanation. Only sign-in adds up to four photos; only
		// sign-out sets a custom-fields function id.
		if(isSignIn()){
			setUseCustomFields();
			
			new SimpleFieldsItem("title",R.string.store_arrival_sign)
			.setInfoItemBuilder(new FieldsItem.InfoItemBuilder()
				.nameColorResId(R.color.blue))
			.setCanEmpty(true)
			.setInfoItemViewProvider(new DialogTitleViewProvider(R.drawable.shape_bg_top_20))
			.addToBuild(this);
			
			topWaitFieldsItem();
			
			new SimpleFieldsItem("arrive_shop_time",R.string.store_arrival_time)
			.setCanFill(false)
			.setCanEmpty(true)
			.setInfoItemUpdater(new NameIconInfoItemUpdater(R.drawable.gen2_icon_time))
			.setInfoItemViewProvider(new DialogNameInfoViewProvider())
			.setEmptyChangeByCustomFields(false)
			.addToBuild(this);
			registerPlugin(new InfoItemTimeUpdatePlugin("arrive_shop_time"));
			
			new LocationFieldsItem("arrive_shop_loc",R.string.store_arrival_loc)
			.setCanFill(false)
			.setCanEmpty(false)
			.setInfoItemViewProvider(new DialogLocationInfoViewProvider())
			.setEmptyChangeByCustomFields(false)
			.addToBuild(this);
			
			// The distance field and its plugin exist only for a valid store position; the plugin
			// reports each new distance to onLocationOffsetChanged.
			if(mClientLocation!=null&&WUtils.isLocationEffective(mClientLocation.getLat(), mClientLocation.getLng())){
				new SimpleFieldsItem("arrive_shop_offset",R.string.store_arrival_diff)
				.setCanFill(false)
				.setCanEmpty(true)
				.setInfoItemUpdater(new NameIconInfoItemUpdater(R.drawable.gen2_icon_adress))
				.setInfoItemViewProvider(new DialogNameInfoViewProvider())
				.setEmptyChangeByCustomFields(false)
				.addToBuild(this);
				
				registerPlugin(new InfoItemLocationOffsetUpdatePlugin("arrive_shop_offset",new XLatLng(mClientLocation.getLat(), mClientLocation.getLng()))
					.setOnLocationOffsetChangeListener(this)
				);
			}
			new PhotoFieldsItem("pic").setMaxCount(4)
			.setCanEmpty(true)
			.addToBuild(this);
			// Required once shown; its starting visibility follows the patrol's is_sign_in_range
			// flag, and without patrol params it is left unchanged.
			fi = new SimpleFieldsItem("arrive_shop_explain",R.string.store_arrival_explain)
					.setCanEmpty(false)
					.setUseEdit()
					.setInfoItemViewProvider(new DialogEditTextFillViewProvider(R.string.store_arrival_explain_reason))
					.setEmptyChangeByCustomFields(false)
					.addToBuild(this);
			manageFieldItem(fi);
			if(mExtParams != null){
				fi.setIsShow(mExtParams.is_sign_in_range);
			}
		}else{
			setUseCustomFields();
			setCustomFieldsFunId("53");
			new SimpleFieldsItem("title",R.string.store_leave_sign)
				.setInfoItemBuilder(new FieldsItem.InfoItemBuilder()
					.nameColorResId(R.color.blue))
				.setCanEmpty(true)
				.setInfoItemViewProvider(new DialogTitleViewProvider())
				.addToBuild(this);
			topWaitFieldsItem();
			new SimpleFieldsItem("leave_shop_time",R.string.store_leave_time)
			.setCanFill(false)
			.setCanEmpty(true)
			.setInfoItemUpdater(new NameIconInfoItemUpdater(R.drawable.gen2_icon_time))
			.setInfoItemViewProvider(new DialogNameInfoViewProvider())
			.setEmptyChangeByCustomFields(false)
			.addToBuild(this);
			registerPlugin(new InfoItemTimeUpdatePlugin("leave_shop_time"));
			
			new LocationFieldsItem("leave_shop_loc",R.string.store_arrival_loc)
			.setCanFill(false)
			.setCanEmpty(false)
			.setInfoItemViewProvider(new DialogLocationInfoViewProvider())
			.setEmptyChangeByCustomFields(false)
			.addToBuild(this);
			if(mClientLocation!=null&&WUtils.isLocationEffective(mClientLocation.getLat(), mClientLocation.getLng())){
				new SimpleFieldsItem("leave_shop_offset",R.string.store_leave_diff)
				.setCanFill(false)
				.setCanEmpty(true)
				.setInfoItemUpdater(new NameIconInfoItemUpdater(R.drawable.gen2_icon_adress))
				.setInfoItemViewProvider(new DialogNameInfoViewProvider())
				.setEmptyChangeByCustomFields(false)
				.addToBuild(this);
				registerPlugin(new InfoItemLocationOffsetUpdatePlugin("leave_shop_offset",new XLatLng(mClientLocation.getLat(), mClientLocation.getLng()))
					.setOnLocationOffsetChangeListener(this)
				);
			}
			fi = new SimpleFieldsItem("leave_shop_explain",R.string.store_leave_explain)
					.setCanEmpty(false)
					.setUseEdit()
					.setInfoItemViewProvider(new DialogEditTextFillViewProvider(R.string.store_leave_explain_reason))
					.setEmptyChangeByCustomFields(false)
					.addToBuild(this);
			manageFieldItem(fi);
			if(mExtParams != null){
				fi.setIsShow(mExtParams.is_sign_out_range);
			}
		}
		// Both ids are passed in either mode, though only the one for the current mode was built.
		mFieldsItemsHideable = new FieldsItemsHideable(this, new FieldsItemsHideable.SimpleHideProvider()
            .addHideId("arrive_shop_explain")
            .addHideId("leave_shop_explain"));
		// Applies the stored offset once the fields exist, so the button and the explanation
		// visibility match from the start.
		notifyLocationOffsetChanged(mLocationOffsetSize);
		
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillDialog2;
	}
	
	@Override
	protected void onInitValue() {
		super.onInitValue();
		if(mExtParams != null) {
			FileLogger.getInstance("sign").log("是否限制在指定范围内签到：" + mExtParams.is_sign_in_range);
			FileLogger.getInstance("sign").log("是否限制在指定范围内签退：" + mExtParams.is_sign_out_range);
		}
		// Auto-submit is considered only when no field needs input. The photo field counts only if
		// enabled; any other field counts when in custom use and its type is not "line". The scan
		// stops at the first such field.
		boolean isCustomFields = false;
		List<CustomFields> customFieldsList = getCustomFields();
		if(customFieldsList != null) {
			for(CustomFields customFields : customFieldsList) {
				if("pic".equals(customFields.name)) {
					if(customFields.is_use){
						isCustomFields = true;
						FileLogger.getInstance("sign").log("有照片字段");
						break;
					}
				} else {
					if(customFields.isCustomUse() && !"line".equals(customFields.type)) {
						FileLogger.getInstance("sign").log("自定义字段: " + customFields.name);
						isCustomFields = true;
						break;
					}
				}
			}
		}
		FileLogger.getInstance("sign").log("是否有自定义字段或有照片字段：" + isCustomFields);
		
		// Nothing to fill in: submit automatically when the location allows it
		if(!isCustomFields) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> currentLocationvalues = 
			(HashMap<String, String>) getIntent().getSerializableExtra("location_values");
			FileLogger.getInstance("sign").log("当前位置：" + currentLocationvalues);
			// Without the location passed through buildLocationValues, the form stays open for a
			// manual submit.
			if(currentLocationvalues == null) {
				return;
			}
			setCurrentLocationvalues(currentLocationvalues);
			
			boolean canSign = true;
			// With patrol params, the limit applies only if the flag for the current mode is set,
			// and then the offset must be at most the limit: with range 200, an offset of 150
			// passes and 250 fails.
			if(mExtParams!=null){
				if((isSignIn() && mExtParams.is_sign_in_range)
						|| (!isSignIn() && mExtParams.is_sign_out_range)) {
					if(mClientLocation!=null&&WUtils.isLocationEffective(mClientLocation.getLat(), mClientLocation.getLng())){
						XLocation xLocation = WUtils.mapValuesToLocation(currentLocationvalues);
						String offset = getLocationOffset(xLocation);
						int iOffset = SystemUtils.safeParseInt(offset);
						if((isSignIn() && iOffset <= mExtParams.sign_in_range)
								|| (!isSignIn() && iOffset <= mExtParams.sign_out_range)) {
							FileLogger.getInstance("sign").log("距离："+iOffset+"在规定范围内  " );
						} else {
							canSign = false;
						}
					} else {
						canSign = false;
					}
				} else {
					FileLogger.getInstance("sign").log("不限制签到/签退范围，可直接签到");
				}
			} else {
				if(mClientLocation!=null&&WUtils.isLocationEffective(mClientLocation.getLat(), mClientLocation.getLng())){
					String offset = getLocationOffset(WUtils.mapValuesToLocation(currentLocationvalues));
					if(SystemUtils.safeParseInt(offset) < 300) {
						FileLogger.getInstance("sign").log("距离："+SystemUtils.safeParseInt(offset)+"在默认范围300内");
					} else {
						canSign = false;
					}
				} else {
					canSign = false;
				}
			}
			if(canSign) {
				FileLogger.getInstance("sign").log("满足所有条件，进行自动签到");
				// The background is hidden so the form stays out of view during the automatic
				// request, and it is shown again if requestSubmit returns false so the user can
				// fill it in by hand.
				View v = findViewById(R.id.viewActivityBg);
				v.setVisibility(View.GONE);
				// Must be set before the request so that a failed response closes the screen in
				// onEventRunEnd.
				mIsHideSubmit = true;
				setSubmitCheckXProgress(false);
				boolean result = requestSubmit();
				if(!result){
					v.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	protected void pushAddEvent() {
		// Sends the form values as the event parameter, which GetRunner reads back as a HashMap.
		pushEvent("/Patrol/Sign", buildHttpValuesByFillProvider());
	}

	@Override
	protected void onBuildHttpValues(HashMap<String, String> params) {
		super.onBuildHttpValues(params);
		// GetRunner reads "type" back from the request to detect sign-out ("2").
		params.put("type", mSignType);
		// cli_id and the other patrol values are read from the patrol params, when present.
		if(mExtParams != null){
			params.put("cli_id", mExtParams.cli_id);
			ShopInspectionUtils.patrolParamsToHashMap(mExtParams, params);
		}
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// True when offline or once a current location exists.
		return isOfflineMode() || getCurrentLocation() != null;
	}
	
	/**
	 * Needs mClientLocation to be non-null; both callers check this first. The distance comes back
	 * as a string, which other code parses as an integer.
	 */
	public String getLocationOffset(XLocation xLocation){
		String offset = WUtils.getLocationOffset(mClientLocation.getLat(), mClientLocation.getLng(), 
				xLocation.getLatitude(),
				xLocation.getLongitude());
		return offset;
	}

	@Override
	public void onOfflineSaveSuccessDialogBtnClicked() {
		super.onOfflineSaveSuccessDialogBtnClicked();
		handleJump();
	}

	@Override
	public void onBuildOfflineHttpValues(HashMap<String, String> values) {
		super.onBuildOfflineHttpValues(values);
		values.put("plan_type", String.valueOf(mExtParams.plan_type));
		if(TAG_SIGN_IN.equals(mSignType)){
			// Milliseconds are divided by 1000 with integer division, so 5500 becomes "5".
			values.put("arrive_shop_time", String.valueOf(XApplication.getFixSystemTime() / 1000));
			String locText = getCurrentLocationDesc();
			if(TextUtils.isEmpty(locText)) {
				values.put("arrive_shop_loc", getString(R.string.offline_no_location));
			} else {
				values.put("arrive_shop_loc", locText);
			}
			if(mClientLocation!=null){
				XLocation xLocation = getCurrentLocation();
				if(xLocation!=null) {
					String offset = getLocationOffset(xLocation);
					values.put("arrive_shop_offset", offset);
				}
				values.put("cli_lat", String.valueOf(mClientLocation.getLat()));
				values.put("cli_lng", String.valueOf(mClientLocation.getLng()));
				values.put("cli_location", mClientLocation.getLocation());
			}
		}else if(TAG_SIGN_OUT.equals(mSignType)){
			values.put("leave_shop_time", String.valueOf(XApplication.getFixSystemTime() / 1000));
			String locText = getCurrentLocationDesc();
			if(TextUtils.isEmpty(locText)) {
				values.put("leave_shop_loc", getString(R.string.offline_no_location));
			} else {
				values.put("leave_shop_loc", locText);
			}
			if(mClientLocation!=null){
				XLocation xLocation = getCurrentLocation();
				if(xLocation!=null) {
					String offset = getLocationOffset(xLocation);
					values.put("leave_shop_offset", offset);
				}
			}
		}
		
		//拜访参数
		String pat_cli_id = mExtParams.patrol_cli_id;
		// A patrol without a visit id gets the current time in seconds as its id, stored as both
		// "pat_cli_id" and "id".
		if(TextUtils.isEmpty(pat_cli_id)){
			pat_cli_id = String.valueOf(XApplication.getFixSystemTime() / 1000);
		}
		values.put("pat_cli_id", pat_cli_id);
		values.put("cli_name", mExtParams.cli_name);

		values.put("id", pat_cli_id);
		values.put("status", "2");
		buildResultIntent(values);
	}
	
	/**
	 * Gives the sticky header 20dp side margins; the cast expects its layout params to be
	 * FrameLayout ones.
	 */
	private static class StoreSignLinearListViewPullToRefreshPlugin extends LinearListViewPullToRefreshPlugin{
    	
    	@Override
    	protected void setCurrentStickyView(View currentStickyView,int pos) {
    		super.setCurrentStickyView(currentStickyView,pos);
    		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) currentStickyView.getLayoutParams();
    		flp.leftMargin = WUtils.dipToPixel(20);
    		flp.rightMargin = WUtils.dipToPixel(20);
    		currentStickyView.setLayoutParams(flp);
    	}
    }
	
	/**
	 * Posts the form map to the server, merges the response into that same map, and returns both
	 * the JSON and the map.
	 */
	private static class GetRunner extends XHttpRunner{
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			
			HashMap<String, String> params = event.findParam(HashMap.class);
			RequestParams rp = new RequestParams(params);
			JSONObject jsonRoot = doPost(event, "/Patrol/Sign", rp);
			// The response's pat_cli_id is copied to "id" before merging. getString throws when
			// the key is missing, so the success flag below is then never set.
			jsonRoot.put("id", jsonRoot.getString("pat_cli_id"));
			WUtils.safePutJsonObjectToMap(params, jsonRoot);
			// For sign-out, "ext_field" is kept under "ext_field_leave" unless that key already
			// exists, and the "ext_field" and "pic" entries are dropped from the returned map.
			if("2".equals(rp.getUrlParams("type"))){
				if(!params.containsKey("ext_field_leave")){
					params.put("ext_field_leave", params.get("ext_field"));
				}
				params.remove("ext_field");
				params.remove("pic");
			}
			// Callers look returns up by class, so the JSON and the map are each added once.
			event.addReturnParam(jsonRoot);
			event.addReturnParam(params);
			event.setSuccess(true);
			
		}
		
		@Override
		protected void onHandleXError(JSONObject jsonRoot) throws Exception {
			super.onHandleXError(jsonRoot);
			
		}
	}

	/**
	 * Opens the inspection fill screen in sign-out mode for the given visit, with the setting id
	 * and "remove_client_dc" set; called from the error dialog in onEventRunEnd.
	 */
	public static void launchSignLast(String patrolCliId, String cliId, long dayTime, String patrolSettingId, Activity activity){
        Bundle b = ShopInspectionUtils.buildFillBundle(patrolCliId, dayTime, cliId, IMKernel.getLocalUser());
        ShopInspectionUtils.setLaunchSignOutExtra(b);
        b.putString("patrol_setting_id", patrolSettingId);
        b.putBoolean("remove_client_dc", true);
        
        SystemUtils.launchActivity(activity, ShopInspectionFillActivity.class, b);
    }
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/Patrol/Sign")){
			if(event.isSuccess()){
				// Stops further pushes from this screen once the sign succeeds.
				setIsForbidPushEvent(true);
				HashMap<String, String> hm = event.findReturnParam(HashMap.class);
				if(TAG_SIGN_IN.equals(mSignType)){
					mToastManager.show(WUtils.getString(R.string.store_sign) + WUtils.getString(R.string.success));
				}else{
					mToastManager.show(WUtils.getString(R.string.store_signout) + WUtils.getString(R.string.success));
				}
				// The result is set before finish so the caller gets the merged map.
				buildResultIntent(hm);
				finish();
				handleJump();
			} else {
				JSONObject json = event.findReturnParam(JSONObject.class);

				// A failed event may carry no JSON; the code is then null and control falls
				// through to the mIsHideSubmit check.
				String code = json == null ? null : json.optString("errorid");
				if("11100".equals(code)){
					final String error = json.optString("error");
					final String pat_cli_id = json.optString("pat_cli_id");
					final String cli_id = json.optString("cli_id");
					final long day_time = json.optLong("day_time");
					final String patrol_setting_id = json.optString("patrol_setting_id");
					// Shows the server's error text. On the positive button it opens the sign-out
					// fill screen for the visit ids the server returned and closes this screen;
					// any other button only dismisses the dialog.
					showYesNoDialog(R.string.store_leave_sign, R.string.no,error, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(which == DialogInterface.BUTTON_POSITIVE){
								launchSignLast(pat_cli_id, cli_id, day_time, patrol_setting_id, StoreSignActivity.this);
								finish();
							}
						}
					});
				}else if(mIsHideSubmit){
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		// For error id 11100 the base handling is skipped, because onEventRunEnd shows its own
		// dialog in that case.
		JSONObject json = event.findReturnParam(JSONObject.class);

		String code = json.optString("errorid");
		if(!code.equals("11100")){
			super.onHandleXHttpException(event, e);
		}
	}
	
	protected void handleJump(){
		// Acts only when "jump" was true in the launch bundle, then opens the fill screen for the
		// patrol's visit, day and client.
		boolean jump = getIntent().getBooleanExtra("jump", false);
		if(jump){
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, ShopInspectionUtils.buildFillBundle(mExtParams.patrol_cli_id, mExtParams.day_time, mExtParams.cli_id, IMKernel.getLocalUser()));
		}
	}
	
	protected void buildResultIntent(HashMap<String, String> params){
		// Both flags are always written, but only the one for the current mode can have become
		// true. The map goes under "sign" with RESULT_OK.
		params.put("is_force_leave", isForceSignOut?"1":"0");
		params.put("is_force_arrive", isForceSignIn?"1":"0");
		Intent intent = new Intent();
		intent.putExtra("sign", params);
		setResult(Activity.RESULT_OK, intent);
	}
	
	/**
	 * Finds only ids added through manageFieldItem, so an unknown id does nothing. A change
	 * re-runs checkInfoItemEmpty so the required-field state follows the visibility. Exceptions
	 * are printed, not rethrown.
	 */
	public void showItem(String id) {
		try{
			FieldsItem fi = mMapFieldsItem.get(id);
			if(fi!=null){
				fi.setIsShow(true);
				checkInfoItemEmpty();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirror of showItem with visibility set false.
	 */
	public void hideItem(String id) {
		try{
			FieldsItem fi = mMapFieldsItem.get(id);
			if(fi!=null){
				fi.setIsShow(false);
				checkInfoItemEmpty();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    public boolean isModify() {
        return false;
    }

	@Override
	public void onLocationOffsetChanged(String offset) {
		try{
			notifyLocationOffsetChanged(mLocationOffsetSize = Integer.valueOf(offset));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@SuppressLint({ "SetTextI18n", "DefaultLocale" })
    protected void notifyLocationOffsetChanged(int iOffset) {
		if(mExtParams != null){
			if(isSignIn()){
				if(mExtParams.is_sign_in_range && iOffset > mExtParams.sign_in_range){
					mFieldsItemsHideable.setIsShow(true);
					if(btnOK != null) {
						btnOK.setText(getString(R.string.store_force) + getString(R.string.store_sign));
						btnOK.setBackgroundResource(R.drawable.selector_btn2_h60_red);
					}
					String offset = WUtils.getString(R.string.mi);
					// The range is passed as a Double, so the tip's format string must take a
					// floating-point value.
					String hint = String.format(WUtils.getString(R.string.shop_sign_in_rang_tip), Double.valueOf(mExtParams.sign_in_range));
					InfoItemAdapter.updateInfoItem(getInfoItemSectionAdapter(), "arrive_shop_offset", iOffset + offset + "#" + hint);
					isForceSignIn = true;
				}else{
					mFieldsItemsHideable.setIsShow(false);
					if(btnOK != null) {
						btnOK.setText(getString(R.string.ok) + getString(R.string.store_sign));
						btnOK.setBackgroundResource(R.drawable.selector_btn2_h60_blue);
					}
					isForceSignIn = false;
				}
			}else{
				if(mExtParams.is_sign_out_range && iOffset > mExtParams.sign_out_range){
					mFieldsItemsHideable.setIsShow(true);
					if(btnOK != null) {
						btnOK.setText(getString(R.string.store_force) + getString(R.string.store_signout));
						btnOK.setBackgroundResource(R.drawable.selector_btn2_h60_red);
					}
					String offset = WUtils.getString(R.string.mi);
					// Same formatting as the sign-in tip, using the sign-out limit.
					String hint = String.format(WUtils.getString(R.string.shop_sign_out_rang_tip), Double.valueOf(mExtParams.sign_out_range));
					InfoItemAdapter.updateInfoItem(getInfoItemSectionAdapter(), "leave_shop_offset", iOffset + offset + "#" + hint);
					isForceSignOut = true;
				}else{
					mFieldsItemsHideable.setIsShow(false);
					if(btnOK != null) {
						btnOK.setText(getString(R.string.ok) + getString(R.string.store_signout));
						btnOK.setBackgroundResource(R.drawable.selector_btn2_h60_blue);
					}
					isForceSignOut = false;
				}
			}
		}
    }
}
