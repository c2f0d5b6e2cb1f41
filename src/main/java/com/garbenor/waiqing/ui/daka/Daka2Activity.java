/*
 * Runs the attendance check-in screen: it loads the user's punch info, shows it on a map and in a
 * card list, and sends a clock-in through a dialog. Each resume or refresh pushes
 * "/attendance/classes/clickdata", and onEventRunEnd rebuilds everything from the returned
 * DakaInfo held in mDakaInfo. The map shows check-in sites (clustered above 100), the user's own
 * marker and circle, and markers for punches already made. A location comes from XLocationManager
 * or, when a scanned Wi-Fi matches a configured beacon, from beaconLocation, which then takes
 * priority. Both location sources, Wi-Fi state and refreshed info are forwarded to dakaDialog
 * while it is open; a clock-in result updates the matching punch group in place.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.menu.Menu;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.XUIProvider;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.daka.DakaAuth;
import com.garbenor.daka.DakaClass;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaClassPunchGroup;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.DakaInterruptPlugin;
import com.garbenor.daka.DakaRecord;
import com.garbenor.daka.http.ClassSummaryRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.map.MapUtils;
import com.garbenor.map.OnCameraChangeListener;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XCircle;
import com.garbenor.map.XCircleOptions;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.map.XPolygon;
import com.garbenor.map.XPolygonOptions;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.ui.XUploadFileActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.ui.locus.yuangongfenbu.MarkerClusterManager;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Implements OnClickListener so the on-duty and off-duty buttons share onClick. Uses inherited
 * hooks such as onGetLocationed, onSetDataContext, pushEvent and getIdPlugins for location, photo
 * fields and HTTP events.
 */
public class Daka2Activity extends FillActivity implements OnClickListener{

	/**
	 * Item id of the photo field built in onCreateAdapter; onSetDataContext tells the open dialog
	 * about photo changes only for this id.
	 */
	public static final String PIC_ITEM_ID = "pics";

	/**
	 * Intent extra read once by performDakaShortcut, then removed from the intent so a later
	 * reload of the info does not press a button again.
	 */
	public static final String EXTRA_AUTO_PUNCH_TYPE = "auto_punch_type";

	/**
	 * 自动打上班卡。
	 */
	public static final int AUTO_PUNCH_DUTY_TYPE = 1;

	/**
	 * 自动打下班卡。
	 */
	public static final int AUTO_PUNCH_OFF_DUTY_TYPE = 2;

	@ViewInject(idString = "ivBack") ImageView mImageViewBack;

	@ViewInject(idString = "flTitle") View mViewHeader;

	@ViewInject(idString = "llRefresh") View llRefresh;
	@ViewInject(idString = "btnRefresh") View btnRefresh;

	@ViewInject(idString = "viewWrap") View mViewWrap;
	@ViewInject(idString = "viewBlank") View mViewBlank;

	@ViewInject(idString = "tvRecord") TextView mTextViewRecord;
	@ViewInject(idString = "tvTime") TextView mTextViewTime;
	@ViewInject(idString = "tvWifi") TextView mTextViewWifi;
	@ViewInject(idString = "ivLocationRefresh") View mViewLocationRefresh;
	@ViewInject(idString = "pbLocationIndicator") View mLocationProgressIndicator;
	@ViewInject(idString = "tvAddress") TextView mTextViewAddress;

    @ViewInject(idString = "hlvPunchCard") HListView mViewPunchGroup;

    // 班次摘要
	@ViewInject(idString = "llClassSection") View mViewClassSummary;
	@ViewInject(idString = "tvSummaryTotal") TextView mTextViewSummaryTotal;
	@ViewInject(idString = "tvSummaryQueKa") TextView mTextViewSummaryQueKa;
	@ViewInject(idString = "tvSummaryChiDao") TextView mTextViewSummaryChiDao;
	@ViewInject(idString = "tvSummaryZaoTui") TextView mTextViewSummaryZaoTui;
	@ViewInject(idString = "tvSummaryTimeError") TextView mTextViewSummaryTimeError;
	@ViewInject(idString = "tvSummaryLocationError") TextView mTextViewSummaryLocationError;

    // Wifi Section
	@ViewInject(idString = "llWifiSection") View mViewWifiSection;

    // NoClass部分
	@ViewInject(idString = "llNoClass") View mViewNoClass;
	@ViewInject(idString = "tvContactAdmin") TextView mTextViewContactAdmin;
	@ViewInject(idString = "tvChooseClass") TextView mTextViewChooseClass;

    // 底部打卡按钮以及描述
	@ViewInject(idString = "llBtns") View mViewBtnSection;
	@ViewInject(idString = "tvPunchGroupDescription") TextView mTextViewPunchGroupDescription;
	@ViewInject(idString = "btnWork") View mBtnWork;
	@ViewInject(idString = "btnOffWork") View mBtnOffWork;
	@ViewInject(idString = "tvWork") TextView mTvWork;
	@ViewInject(idString = "tvOffWork") TextView mTvOffWork;

	@ViewInject(idString = "tvClassSwitch") View mTextViewSwitchClass;
	@ViewInject(idString = "daka_activity_bt_spec") Button mFloatingButton;

	private XMap mMap;

	/**
	 * Zero while the activity is resumed; onPause stores the pause time so onLocationExpired can
	 * tell how long the screen has been in the background.
	 */
	private long mActivityPauseTime = 0;

	private XCircle mMyCircle;
	private XMarker mMyMarker;

	/**
	 * The site overlay lists below are cleared and refilled on every updateSiteClusterDisplay
	 * call, so overlays are never drawn twice.
	 */
	private List<XCircle> mSiteCircles = new ArrayList<>();
	private List<XPolygon> mSitePolygons = new ArrayList<>();
	private List<XMarker> mSiteMarkers = new ArrayList<>();
	/**
	 * Punch markers are rebuilt from scratch by showDakaPunchMarker after each load or clock-in.
	 */
	private List<XMarker> mPunchMarkers = new ArrayList<>();

	/**
	 * Used only when isClusterDakaSitesMarker is true, meaning more than 100 sites.
	 */
	private MarkerClusterManager<DakaInfo.DakaSite> mSiteClusterManager;
	/**
	 * Zoom level at which clusters were last recomputed; the camera listener compares against it
	 * to decide whether reclustering is needed.
	 */
	private float mapZoom;
	/**
	 * A single worker thread, so replaceAll and updateMarkerClusters on the cluster manager run
	 * one after another and never in parallel.
	 */
	private ExecutorService executorService;

	/**
	 * The first camera move zooms to level 18; after that moves only pan, so a zoom the user
	 * picked is kept.
	 */
	private boolean mHasSetZoom;

	private DakaInfo mDakaInfo;
	private DakaAuth mDakaAuth;
	private DakaClassChooseDialog classChooseDialog;
	private PopupWindow mMenuPopupWindow;

	private String mPicItemId = PIC_ITEM_ID;

	/**
	 * Last successful clock-in result from the server, read by showAbnormalFill right after it is
	 * stored.
	 */
	DakaClassPunch classPunch = null;

	private List<LoginResult.FunItem> mProcessApplyFuncItem;

	private DakaDialog dakaDialog;
	/**
	 * Set from the saved state when a punch dialog was open; performDakaShortcut reopens it once
	 * fresh info has loaded.
	 */
	private boolean needResumeDialog;
	/**
	 * Identifies the punch whose dialog should be reopened, since only this timestamp survives in
	 * the saved state.
	 */
	private long needResumeShouldClickTimestamp;
	
	private Runnable updateTimeRunnable;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The injected views must be bound before initUI, which sets listeners on them.
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		FinalActivity.initInjectedView(this);
		getFillSubmitButtonInterface().setIsShow(false);

		initMap();

		initUI();

		// Runners are registered here, before onResume pushes the first
		// "/attendance/classes/clickdata" event, so every code has a handler. Each runner maps an
		// event code to its server path and result class; HTTP_Daka is the clock-in request.
		mEventManager.registerEventRunner("/attendance/classes/clickdata", new ClassSummaryRunner(
				"/attendance/classes/clickdata", DakaInfo.class));
		mEventManager.registerEventRunner("/attendance/classes/list", new SimpleGetListRunner(
				"/attendance/classes/list", DakaClass.class));
		mEventManager.registerEventRunner("/attendance/classes/choose", new SimpleGetDetailRunner(
				"/attendance/classes/choose", DakaInfo.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_Daka, new SimpleGetDetailRunner(
				"/attendance/classes/clockin", DakaClassPunch.class));
		mEventManager.registerEventRunner("/attendance/classes/month", new SimpleGetDetailRunner(
				"/attendance/classes/month", CheckInRecordUserMonthRecordActivity.UserRecordDetail.class));

		// The clock label updates itself: updateTimeRepeat re-posts this runnable every 500 ms
		// until onDestroy removes it.
		updateTimeRunnable = new Runnable() {
			@Override
			public void run() {
				updateTimeRepeat();
			}
		};
		updateTimeRepeat();

		registerPlugin(new XUploadFileActivityPlugin(null));
		// With permission, locating starts at once. Without it, the permission request is shown
		// after 1 s, and 5 s later startRequestGetLocationRunnable begins polling every 5 s until
		// permission is granted.
		if(PermissionManager.getInstance().checkLocation(this)){
			requestGetLocation();
		}else{
			postDelayed(new Runnable() {
				@Override
				public void run() {
					PermissionManager.getInstance().checkAndRequestLocation(Daka2Activity.this);
					postDelayed(startRequestGetLocationRunnable, 5000);
				}
			}, 1000);
		}

		// Only the dialog flag and its punch timestamp are restored; the punch object itself is
		// looked up again after the info reloads.
		if(savedInstanceState != null){
			needResumeDialog = savedInstanceState.getBoolean("dialog",false);
			if(needResumeDialog){
				needResumeShouldClickTimestamp = savedInstanceState.getLong("dialog_time");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the attendance info on every resume, so coming back from the record or approval
		// screens shows current data.
		pushEvent("/attendance/classes/clickdata");
		mActivityPauseTime = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The fixed system clock is also used in onLocationExpired, so both values come from the
		// same time base.
		mActivityPauseTime = XApplication.getFixSystemTime();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on every start, so the prompt appears again each time the user returns with
		// location services still off.
		if(!SystemUtils.isGPSEnable(this)){
			showLocationServerNotOpen();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the fact that a dialog was open and its punch's should-click timestamp are saved;
		// photos and other dialog state are not part of the bundle.
		if(dakaDialog != null){
			outState.putBoolean("dialog" , true);
			outState.putLong("dialog_time" , dakaDialog.getPunch().getShouldClickTimestamp());
		}
	}

	private void showLocationServerNotOpen(){
		showYesNoDialog(R.string.location_mock_go_setup, R.string.cancel,
				R.string.daka_cellphone_location_service_not_open_tips, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							SystemUtils.launchGPSSetup(Daka2Activity.this);
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All self-reposting runnables are removed so none runs after destruction; the executor
		// stops taking new site-cluster work.
		removeCallbacks(updateTimeRunnable);
		removeCallbacks(startRequestGetLocationRunnable);
		removeCallbacks(scanWifiRunnable);
		executorService.shutdown();
	}

	@Override
	public void onPullDownToRefresh() {
		// Reloads the info but ends the spinner after a fixed 1 s, whether or not the response has
		// arrived.
		pushEvent("/attendance/classes/clickdata");
		postDelayed(new Runnable() {

			@Override
			public void run() {
				completeRefresh();
			}
		}, 1000);
	}

	@Override
	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return XUIProvider.getInstance().createPullToRefreshPlugin();
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The photo field, with at most four photos and the Daka photo adapter, goes into
		// mSectionAdapter, which showDakaDialog later hands to the dialog. The adapter returned to
		// the page is a separate new SectionAdapter.
		mSectionAdapter = new SectionAdapter();

		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setForFill();
		new PhotoFieldsItem(PIC_ITEM_ID)
				.setUIParam(new UIParam().setPhotoTextPadding(
						SystemUtils.dipToPixel(this, 10),
						SystemUtils.dipToPixel(this, 12), 0, 0)
						.setMaxCount(4)
						.setAddPhotoTextColorResId(R.color.gray)
						.setPhotoAdapterCreator(new DakaPhotoAdapterCreator()))
				.setName(getString(R.string.photo)).buildFillItem(this, adapter);

		mSectionAdapter.addSection(adapter);

		return new SectionAdapter();
	}

	@Override
	public void onSetDataContext(String itemId, DataContext context) {
		super.onSetDataContext(itemId, context);
		// Redraws the photo section, then tells an open dialog that its photos changed; itemId
		// must not be null here because equals is called on it.
		if(mSectionAdapter != null){
			mSectionAdapter.notifyDataSetChanged();
		}

		if(dakaDialog != null && itemId.equals(PIC_ITEM_ID)){
			dakaDialog.onPhotoChanged();
		}
	}

	private void initMap() {
		// The map and its cluster manager are created once; the null check keeps repeated calls
		// from adding a second map.
		if (mMap == null) {
			mMap = new XMap(this, R.id.map);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.getUiSettings().setTiltGesturesEnabled(false);
			mMap.handleZoomBug(this);
			
			mSiteClusterManager = new MarkerClusterManager<>(mMap);
			mSiteClusterManager.setUseCluster(true);
			executorService = Executors.newSingleThreadExecutor();
			
			mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
				@Override
				public void onCameraChange(XCameraPosition position) {
				}
				
				@Override
				public void onCameraChangeFinish(XCameraPosition position) {
					// Reclustering runs only when the zoom moved by more than 0.1: a change from
					// 15.0 to 15.05 just redraws the visible clusters after a pan, while 15.0 to
					// 16.0 recomputes them and stores 16.0 in mapZoom.
					if(isClusterDakaSitesMarker()){
						boolean isNeedRecluster = Math.abs(mapZoom - position.getZoom()) > 0.1;
						if(isNeedRecluster){
							mapZoom = position.getZoom();
						}
						updateSiteClusterDisplay(isNeedRecluster);
					}
				}
			});
		}
	}

	private void initUI(){
		mImageViewBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The record link stays hidden until the clickdata response shows the user has
		// presence-admin rights.
		mTextViewRecord.setVisibility(View.GONE);
		mTextViewRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the local user's monthly record, passing the user id, cached display name
				// and the current time in seconds.
				SystemUtils.launchActivity(
						Daka2Activity.this,
						CheckInRecordUserMonthRecordActivity.class,
						CheckInRecordUserMonthRecordActivity.buildLaunchBundle(
								IMKernel.getLocalUser(),
								VCardProvider.getInstance().getCacheName(
										IMKernel.getLocalUser()),
								XApplication.getFixSystemTime() / 1000));
			}
		});

		mViewLocationRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the spinner and blanks the address until onGetLocationed hides the spinner
				// and shows the address again.
				mLocationProgressIndicator.setVisibility(View.VISIBLE);
				mTextViewAddress.setText(null);
				mTextViewAddress.setVisibility(View.INVISIBLE);

				requestGetLocation();
			}
		});

		btnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the pull-to-refresh animation, which ends up in onPullDownToRefresh and
				// the clickdata reload.
				mPullToRefreshPlugin.startRefresh();
			}
		});

		mTextViewChooseClass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the choose-class link and the switch-class link request the class list; the
				// response opens the class chooser dialog.
				pushEvent("/attendance/classes/list");
			}
		});

		mTextViewSwitchClass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pushEvent("/attendance/classes/list");
			}
		});

		mViewPunchGroup.setAdapter(dakaPunchCardAdapter);
		mViewPunchGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Card views carry their punch under the R.id.punch tag; selecting one switches
				// the bottom buttons to that punch's group.
				DakaClassPunch classPunch = (DakaClassPunch) view.getTag(R.id.punch);
				if (classPunch != null) {
					dakaPunchCardAdapter.setSelectItem(classPunch);
					showDakaButtons(classPunch.getPunchGroup());
				}
			}
		});

		mFloatingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyForProcess();
			}

		});

		mBtnWork.setOnClickListener(this);
		mBtnOffWork.setOnClickListener(this);

		setupFloatingButton();
	}

	private void requestGetLocation(){
		// Each request auto-clears after use, keeps the first location and times out after 15 000
		// ms.
		FileLogger.getInstance("locate_view").log("daka2 requestGetLocation");
		XLocationManager.requestGetLocation(this, new XLocationManager.LocateParamBuilder()
				.setAutoClear(true).setAutoClearFirstLocation(false).setTimeOut(15 * 1000L), getSceneName());
	}

	private void scanWifi(){
		// getScanResults returns the last results the system already has and does not start a
		// scan. Exceptions are caught, and an empty or null list is ignored, so the previous
		// beaconLocation stays as it was.
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		try {
			List<ScanResult> wifiList = wifiManager.getScanResults();
			if(wifiList != null && !wifiList.isEmpty()){
				onWifiScanResult(wifiList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onWifiScanResult(List<ScanResult> wifiList){
		DakaInfo.DakaWifiBeacon dakaConfig = null;
		String ssid;
		String bssid;
		// SSIDs are compared case-insensitively. BSSIDs have dashes turned into colons and are
		// lowercased, so "AA-BB-CC-DD-EE-FF" matches a configured mac of "aa:bb:cc:dd:ee:ff". The
		// first scan result that matches any beacon wins: the inner break leaves the beacon loop
		// and the outer one the scan loop.
		for(ScanResult result : wifiList){
			ssid = result.SSID.toLowerCase();
			bssid =  result.BSSID != null ? result.BSSID.replaceAll("-", ":") : null;
			for(DakaInfo.DakaWifiBeacon config : mDakaInfo.getWifiBeaconList()){
				if(TextUtils.equals(ssid, config.getSsid().toLowerCase())){

					if(TextUtils.equals(bssid == null ? null : bssid.toLowerCase(), config.getMac().toLowerCase())){
						dakaConfig = config;
						break;
					}
				}
			}

			if(dakaConfig != null){
				break;
			}
		}
		if(dakaConfig != null){
			mViewWifiSection.setVisibility(View.VISIBLE);
			mTextViewWifi.setText(getString(R.string.daka_wifi_enable_tips));
			// Builds a synthetic location from the beacon's configured point, using its range as
			// the accuracy, so the map circle shows the beacon's range.
			beaconLocation = XMap.getLocateCreator().createLocation("lbs");
			beaconLocation.setLatitude(dakaConfig.getPointInfo().getLat());
			beaconLocation.setLongitude(dakaConfig.getPointInfo().getLng());
			beaconLocation.setAddress(dakaConfig.getPointInfo().getLocation());
			beaconLocation.setAccuracy(dakaConfig.getPointInfo().getRange());
		}else{
			mViewWifiSection.setVisibility(View.GONE);
			beaconLocation = null;
		}

		// The dialog is told whether beacon mode is on before the location update, so it can
		// switch modes before receiving the new position.
		if(dakaDialog != null){
			dakaDialog.onBeaconChanged(beaconLocation != null);
		}

		// A matched beacon goes through the same path as a GPS fix: address text, own marker and
		// camera move.
		if(null != beaconLocation){
			onLocationUpdated(beaconLocation);
			addMyMarker(beaconLocation);
			moveToLocation(beaconLocation);
		}
	}

	@Override
	protected void onGetLocationed(XLocation location, boolean isSuccess) {
		super.onGetLocationed(location, isSuccess);

		mLocationProgressIndicator.setVisibility(View.GONE);
		mTextViewAddress.setVisibility(View.VISIBLE);

		// While a beacon matches, GPS results only reset the spinner, so the beacon location stays
		// on screen and in the dialog.
		if(beaconLocation != null){
			return;
		}

		if (isSuccess) {
			onLocationUpdated(location);
			addMyMarker(location);

			moveToLocation(location);
		}
	}

	@Override
	protected void onLocationExpired() {
		super.onLocationExpired();
		mLocationProgressIndicator.setVisibility(View.GONE);
		onLocationUpdated(null);

		// Finishes the screen only when it is in the background and was paused more than 180 000
		// ms (3 × 60 × 1000) ago; otherwise it asks for a new location.
		if (SystemUtils.isInBackground(this)
				&& mActivityPauseTime != 0
				&& XApplication.getFixSystemTime() - mActivityPauseTime > 3 * 60 * 1000) {
			finish();
		} else {
			requestGetLocation();
		}
	}

	private void onLocationUpdated(XLocation location){
		if (location != null) {
			// Adds a Wi-Fi note to the address when the shown position comes from a beacon.
			mTextViewAddress.setText(WUtils.getLocationDescCheckMock(location)
					+ (beaconLocation != null ? "("+getString(R.string.daka_wifi_tips)+")":""));
		} else {
			mTextViewAddress.setText(null);
		}

		// A null location is also passed on, so the dialog learns that the previous fix has
		// expired.
		if(dakaDialog != null){
			dakaDialog.onLocationUpdated(location);
		}
	}

	/**
	 * Posted by onGetDakaInfoSucceed when the info lists Wi-Fi beacons; it re-posts itself every 5
	 * s until removed.
	 */
	private final Runnable scanWifiRunnable = new Runnable(){
		@Override
		public void run() {
			scanWifi();
			postDelayed(scanWifiRunnable, 5 * 1000);
		};
	};

	/**
	 * Polls every 5 s until location permission is granted, then requests a location once and
	 * stops.
	 */
	private final Runnable startRequestGetLocationRunnable = new Runnable(){
		public void run() {
			if(PermissionManager.getInstance().checkLocation(Daka2Activity.this)){
				requestGetLocation();
			}else{
				postDelayed(startRequestGetLocationRunnable, 5 * 1000);
			}
		};
	};

	private DakaPunchCardAdapter dakaPunchCardAdapter = new DakaPunchCardAdapter();
	private DakaPunchGroupChooser punchGroupChooser = new DakaPunchGroupChooser();
	private XLocation beaconLocation;

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the weeks array must hold
	 * seven names starting with Sunday; Wednesday gives 4 and reads items[3].
	 */
	private void updateTimeRepeat(){
		long curTime = XApplication.getFixSystemTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(curTime);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		String[] items = getResources().getStringArray(R.array.weeks);
		mTextViewTime.setText(DateFormatUtils.format(curTime / 1000, DateFormatUtils.getHms()) + "  " + items[dayOfWeek - 1]);

		postDelayed(updateTimeRunnable, 500);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mHasTitle = false;
		baseAttribute.mActivityLayoutId = R.layout.daka2_activity;
	}

	/* Event */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		// The plugins registered for fun id "111" see every clickdata result, success or failure,
		// before this screen handles it.
		if("/attendance/classes/clickdata".equals(event.getStringCode())){

			for(DakaInterruptPlugin plugin : FunctionManager.getFunIdPlugins("111", DakaInterruptPlugin.class)){
				plugin.classSummaryRunnerOnEventRunEndInterrupt(event,this);
			}

			if(event.isSuccess()){
				// Replaces the whole info object and hands it to an open dialog before the screen
				// is rebuilt from it.
				DakaInfo info = event.findReturnParam(DakaInfo.class);
				mDakaInfo = info;
				if(dakaDialog != null){
					dakaDialog.setDakaInfo(info);
				}
				onGetDakaInfoSucceed();

				mDakaAuth = event.findReturnParam(DakaAuth.class);
				// Without auth data the record link keeps its earlier visibility; with it, the
				// link shows only for presenceAdmin above 0 and otherwise is INVISIBLE, so it
				// keeps its layout space.
				if(mDakaAuth != null){
					WUtils.setViewEnable(mTextViewRecord,mDakaAuth.presenceAdmin > 0);
					mTextViewRecord.setVisibility(mDakaAuth.presenceAdmin > 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}else{
				onGetDakaInfoFailed();
			}
		}else if("/attendance/classes/list".equals(event.getStringCode())){
			if(event.isSuccess()){
				// Unchecked cast: the list runner was registered with DakaClass as its item type.
				onGetDakaClassList((List<DakaClass>)event.findReturnParam(List.class));
			}
		}else if("/attendance/classes/choose".equals(event.getStringCode())){
			if(event.isSuccess()){
				DakaInfo dakaInfo = event.findReturnParam(DakaInfo.class);
				// A class change merges only the summary, punch groups and class id into the
				// loaded info, keeping sites and beacons. It is ignored if no info has loaded yet.
				if(mDakaInfo != null){
					mDakaInfo.setDakaSummary(dakaInfo.getDakaSummary());
					mDakaInfo.setPunchGroupList(dakaInfo.getPunchGroupList());
					mDakaInfo.setClassId(dakaInfo.getClassId());
					onGetDakaInfoSucceed();
				}
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_Daka){
			if(event.isSuccess()){
				// Clears the photo-changed flag on the photo field handlers so the next punch
				// starts without pending photo changes.
				Iterator<PhotoFillItemHandler> iterator = getIdPlugins(mPicItemId,PhotoFillItemHandler.class).iterator(); 
				while(iterator.hasNext()){
					PhotoFillItemHandler handler = iterator.next();
					handler.setPhotoChanged(false);
				}
				classPunch = event.findReturnParam(DakaClassPunch.class);

				String punchGroupId = classPunch.getPunchGroupId();
				// 同步打卡数据
				if (punchGroupId != null && mDakaInfo != null) {
					for (DakaClassPunchGroup group : mDakaInfo.getPunchGroupList()) {
						if (group.getPunchGroupId().equals(punchGroupId)) {
							if(mDakaInfo.getDakaSummary() != null){
								mDakaInfo.getDakaSummary().incrementWithPunchRecord(group, classPunch);
							}
							if (classPunch.isOnDuty()) {
								group.getOnDutyPunch().updateWith(classPunch);
							} else {
								group.getOffDutyPunch().updateWith(classPunch);
							}
							onDakaPunchUpdated(group);
							break;
						}
					}
				}

				// Runs after the local update so the follow-up prompt reads the new classPunch.
				showAbnormalFill();
			}
		} else if ("/attendance/classes/month".equals(event.getStringCode())) {
			// Closes the progress dialog that pushEventAttendance opened, whether or not the
			// request succeeded.
			dismissXProgressDialog();
			if (event.isSuccess()) {
				CheckInRecordUserMonthRecordActivity.UserRecordDetail userRecordDetail = event
						.findReturnParam(CheckInRecordUserMonthRecordActivity.UserRecordDetail.class);
				if (userRecordDetail.list == null || userRecordDetail.list.isEmpty()) {
					showAbnormalDialog();
					return;
				}

				String longestDay = "";
				// Days are checked in list order; the first day with any item whose error message
				// contains one of the four listed markers is chosen. Days without items are
				// skipped, and when no day matches the no-abnormal dialog is shown instead.
				for (CheckInRecordUserMonthRecordActivity.DakaMonthRecord dakaMonthRecord : userRecordDetail.list) {
					if (dakaMonthRecord.getRecordItemList() == null || dakaMonthRecord.getRecordItemList().isEmpty()) {
						continue;
					}

					boolean hasExc = false;
					for (DakaRecord.DakaRecordItem item : dakaMonthRecord.getRecordItemList()) {
						if (item.getErrorMsg().contains("未打卡") || item.getErrorMsg().contains("异常") ||
								item.getErrorMsg().contains("迟到") || item.getErrorMsg().contains("早退")) {
							hasExc = true;
							break;
						}
					}

					if (hasExc) {
						longestDay = dakaMonthRecord.day;
						break;
					}
				}

				if (!TextUtils.isEmpty(longestDay)) {
					launchDayDetail(longestDay);
				} else {
					showAbnormalDialog();
				}
			}
		}
	}

	private void launchDayDetail(String day) {
		Calendar calendar = Calendar.getInstance();
		// Only the day of month is replaced, so the date stays in the current month and keeps the
		// current time of day; day "5" gives the 5th of this month, passed on in seconds.
		calendar.set(Calendar.DAY_OF_MONTH, SystemUtils.safeParseInt(day));
		CheckInRecordDetailActivity.launch(this, calendar.getTimeInMillis() / 1000);
	}

	private void showAbnormalDialog() {
		showYesNoDialog(R.string.ok, 0,
				R.string.daka_abnormal_message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only confirms the message; the dialog offers no further action.
						dialog.dismiss();
					}
				});
	}


	/*
    打卡后异常则弹出"补填"
     */
	public void showAbnormalFill() {
		// Prompts only when the latest clock-in came back with a non-empty exception.
		if(classPunch != null && !classPunch.getPunchException().isEmpty()){
			showAbnormalFill(classPunch.getPresenceId());
		}
	}

	private void showAbnormalFill(final String presenceId) {
		// If fun "108" is bought, the positive button opens the abnormal-fill screen, found by
		// class name, with the presence id and the current time in seconds. Otherwise it opens
		// today's record detail.
		if (FunctionManager.getInstance().isBuy("108")) {
			showYesNoDialog(R.string.daka_now_fill, R.string.ok,
					R.string.daka_dialog_range_error_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								try {
									Bundle bundle = new Bundle();
									bundle.putString("fun_id", "108");
									bundle.putString("presence_id", presenceId);
									bundle.putLong("abnormal_time", System.currentTimeMillis() / 1000);
									Class cls = Class.forName("com.garbenor.waiqing.ui.approval.abnormal.AbnormalFillActivity");
									SystemUtils.launchActivity(Daka2Activity.this, cls, bundle);
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} else {
			showYesNoDialog(R.string.daka_now_fill, R.string.ok,
					R.string.daka_dialog_range_error_msg_,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								CheckInRecordDetailActivity.launch(Daka2Activity.this,
										System.currentTimeMillis() / 1000);
							}
						}
					});
		}
	}

	/**
	 * 班次列表。
	 *
	 * @param classInfoList
	 */
	private void onGetDakaClassList(List<DakaClass> classInfoList){
		// The chooser dialog is created once and reused; each list replaces its items and clears
		// the selection, and the current class is preselected by matching id.
		if(classChooseDialog == null){
			classChooseDialog = new DakaClassChooseDialog(this);
		}
		classChooseDialog.replaceAll(classInfoList);
		classChooseDialog.clearAllSelected();

		if(mDakaInfo != null && mDakaInfo.hasClass()){
			for(DakaClass info : classInfoList){
				if(info.getId().equals(mDakaInfo.getClassId())){
					classChooseDialog.setSelected(info);
				}
			}
		}

		classChooseDialog.show();
	}

	private void onGetDakaInfoSucceed(){
		// Stops pull-to-refresh and hides the failure views, since data is now present.
		disableRefresh();
		hideFailView();
		mViewWrap.bringToFront();

        mViewBlank.setVisibility(View.GONE);

		if(mDakaInfo.getDakaSummary() != null){
			showClassSummary();
		}else{
			mViewClassSummary.setVisibility(View.GONE);
		}

		if(!mDakaInfo.hasClass()){
			showNoneClassView();
		}else{
			mViewNoClass.setVisibility(View.GONE);
		}

		// Starts or stops Wi-Fi scanning depending on whether the info lists any beacons.
		if(mDakaInfo.getWifiBeaconList() != null && !mDakaInfo.getWifiBeaconList().isEmpty()){
			post(scanWifiRunnable);
		}else{
			removeCallbacks(scanWifiRunnable);
		}


		// showDakaButtons picks the group to show; with no groups both the card list and the
		// buttons are hidden.
		if(mDakaInfo.getPunchGroupList() != null && !mDakaInfo.getPunchGroupList().isEmpty()){
			mViewPunchGroup.setVisibility(View.VISIBLE);
			dakaPunchCardAdapter.replaceAll(mDakaInfo.getAllPunch());
            showDakaButtons();
		}else{
			mViewPunchGroup.setVisibility(View.GONE);
			mViewBtnSection.setVisibility(View.GONE);
		}

		// getSites must not return null here; with no sites the earlier overlays are left on the
		// map.
		if (!mDakaInfo.getSites().isEmpty()) {
			showDakaSitesMarker();
		}
		
		showDakaPunchMarker();
		
		// Must run last, because it reads the button section's visibility and the enabled state
		// that showDakaButtons has just set.
		performDakaShortcut();
	}
	
	/**
	 * 处理自动打卡逻辑
	 */
	private void performDakaShortcut(){
		int autoPunchType = getIntent().getIntExtra(EXTRA_AUTO_PUNCH_TYPE, 0);
		// Without a visible button section nothing is clicked, and the extra stays in the intent
		// for a later load.
		if (mViewBtnSection.getVisibility() != View.VISIBLE) {
            return;
        }
		if (autoPunchType == AUTO_PUNCH_DUTY_TYPE) {
			// 如果可以上班打卡
			if (mBtnWork.isEnabled()) {
				// performClick goes through onClick, so the GPS and time-window checks still
				// apply. Clearing needResumeDialog keeps a restored dialog from opening over the
				// auto-punch one.
				mBtnWork.performClick();
                needResumeDialog = false;
			}
		} else if (autoPunchType == AUTO_PUNCH_OFF_DUTY_TYPE) {
			// 如果可以下班打卡
			if (mBtnOffWork.isEnabled()) {
				mBtnOffWork.performClick();
                needResumeDialog = false;
			}
		}

		// Removed even when the button was disabled, so an auto punch is tried only once.
		getIntent().removeExtra(EXTRA_AUTO_PUNCH_TYPE);

		if(needResumeDialog){
			// Reopens the saved dialog for the punch with the same should-click timestamp without
			// clearing photos; the flag is cleared whether or not a match was found.
			for(DakaClassPunch punch : mDakaInfo.getAllPunch()){
				if(punch.getShouldClickTimestamp() == needResumeShouldClickTimestamp){
					showDakaDialog(punch,false);
					break;
				}
			}
			needResumeDialog = false;
		}

	}

	/**
	 * Lighter than onGetDakaInfoSucceed: it keeps the just-punched group selected and leaves
	 * sites, beacons and the no-class view alone.
	 */
	private void onDakaPunchUpdated(DakaClassPunchGroup punchGroup){
		if(mDakaInfo.getDakaSummary() != null){
			showClassSummary();
		}else{
			mViewClassSummary.setVisibility(View.GONE);
		}

		if(mDakaInfo.getPunchGroupList() != null && !mDakaInfo.getPunchGroupList().isEmpty()){
			mViewPunchGroup.setVisibility(View.VISIBLE);
			dakaPunchCardAdapter.replaceAll(mDakaInfo.getAllPunch());
			showDakaButtons(punchGroup);
		}else{
			mViewPunchGroup.setVisibility(View.GONE);
		}
		showDakaPunchMarker();
	}

	private void showDakaPunchMarker(){
		for(XMarker marker : mPunchMarkers){
			marker.remove();
		}
		mPunchMarkers.clear();
		for(DakaClassPunch punch : mDakaInfo.getAllPunch()){
			// Only punches whose clicked location has a latitude above 0 get a marker; the label
			// combines a "yesterday" prefix, the group index and the on- or off-duty text.
			if(punch.getClickedLocation() != null && punch.getClickedLocation().getLat() > 0){
				String punchGroupDescription =  punch.getPunchGroup().isYesterdayPunchGroup() ?
						getString(R.string.yesterday) : "";
				String group = punch.getPunchGroup().getIndex();
				int resId = punch.isOnDuty() ? R.string.daka_class_shangban : R.string.daka_class_xiaban;
				
				String des = WUtils.getString(resId,punchGroupDescription,group);
				XMarker solutionMarker = mMap.addMarker(new XMarkerOptions().
						icon(XBitmapDescriptorFactory.fromView(WUtils.markerText(this, des, R.drawable.check_map_out))).
						position(new XLatLng(punch.getClickedLocation().getLat(), punch.getClickedLocation().getLng())));
				mPunchMarkers.add(solutionMarker);
			}
		}
	}

	private boolean isClusterDakaSitesMarker(){
		// Clustering starts above 100 sites: 100 sites are drawn one by one, while 101 are
		// clustered.
		return mDakaInfo != null && mDakaInfo.getSites() != null && mDakaInfo.getSites().size() > 100;
	}
	
	private void showDakaSitesMarker() {
		if(isClusterDakaSitesMarker()){
			// Loads the sites into the cluster manager on the worker thread, then draws on the UI
			// thread without recomputing clusters.
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					mSiteClusterManager.replaceAll(mDakaInfo.getSites());
					XApplication.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							updateSiteClusterDisplay(false);
						}
					});
				}
			});
		}else{
			updateSiteClusterDisplay(false);
		}
	}
	
	private View createClusterMarkerView(int count){
		View ret;
		// A single site gets the plain label; larger clusters show the count, and %S upper-cases
		// the label, so 3 sites read as the label followed by "(3)".
		if(count == 1){
			ret = WUtils.markerText(this, R.string.check_location,R.drawable.check_map_pin);
		}else{
			ret = WUtils.markerText(this,
					String.format("%S(%d)", WUtils.getString(R.string.check_location) , count),
					R.drawable.check_map_pin); 
		}
		return ret;
	}
	
	private void updateSiteClusterDisplay(boolean updateClusters){
		// Guards against cluster work that finishes on the worker thread after the activity is
		// destroyed.
		if(isDestroyed()){
			return; 
		}
		
		// Bounds are read now, so a deferred recluster still filters against the region that was
		// visible when it was requested.
		XLatLngBounds bounds = mMap.getProjection().getVisibleRegion().getBounds();
		
		for (XCircle circle : mSiteCircles) {
			circle.remove();
		}
		mSiteCircles.clear();
		for (XPolygon polygon : mSitePolygons) {
			polygon.remove();
		}
		mSitePolygons.clear();
		for (XMarker marker : mSiteMarkers) {
			marker.remove();
		}
		mSiteMarkers.clear();
		
		if(isClusterDakaSitesMarker()){
			Consumer<Void> upClusterMarker = unused -> {
				for(MarkerClusterManager.MarkerCluster cluster : mSiteClusterManager.getCopyMarkerClusters()){
					// Only clusters whose representative point is in view are drawn: one shape for
					// the representative site plus one marker showing the cluster size. The marker
					// and the cluster reference each other.
					if (bounds.contains(cluster.showUserPointLatLng)) {
						DakaInfo.DakaSite site = (DakaInfo.DakaSite)cluster.showUser; 
						if(site.isPolygon()){
							XPolygonOptions options = new XPolygonOptions();
							options.addAll(site.getPolygons())
									.fillColor(Color.argb(76, 107, 159, 70))
									.strokeColor(Color.rgb(107, 159, 70))
									.strokeWidth(2);
							mSitePolygons.add(mMap.addPolygon(options));
						}else{ 
							XCircleOptions circleOption = new XCircleOptions();
							circleOption.center(new XLatLng(site.getLat(),site.getLng()))
									.radius(site.getRange()).fillColor(Color.argb(76, 107, 159, 70))
									.strokeColor(Color.rgb(107, 159, 70)).strokeWidth(2f);
							mSiteCircles.add(mMap.addCircle(circleOption));
						}
						
						View mView = createClusterMarkerView(cluster.includeUsers.size());
						XMarkerOptions markerOption = new XMarkerOptions().
								icon(XBitmapDescriptorFactory.fromView(mView)).
								position(cluster.showUserPointLatLng);
						XMarker marker = mMap.addMarker(markerOption);
						marker.setObject(cluster);
						cluster.marker = marker;
						mSiteMarkers.add(marker);
					}
				}
			};

			// A zoom change recomputes clusters on the worker thread before drawing; a pan or a
			// fresh load just redraws the existing clusters.
			if(updateClusters){
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						mSiteClusterManager.updateMarkerClusters();
						XApplication.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								upClusterMarker.accept(null);
							}
						});
					}
				});
			}else{
				upClusterMarker.accept(null);
			}
		}else {
			// Without clustering every site is drawn: first all shapes (a polygon or a circle of
			// the site's range), then one marker per site at its lat/lng.
			for (DakaInfo.DakaSite site : mDakaInfo.getSites()) {
				if(site.isPolygon()){
					XPolygonOptions options = new XPolygonOptions();
					options.addAll(site.getPolygons())
							.fillColor(Color.argb(76, 107, 159, 70))
							.strokeColor(Color.rgb(107, 159, 70))
							.strokeWidth(2);
					mSitePolygons.add(mMap.addPolygon(options));
				}else{
					XCircleOptions circleOption = new XCircleOptions()
							.center(new XLatLng(site.getLat(),site.getLng()))
							.radius(site.getRange()).fillColor(Color.argb(76, 107, 159, 70))
							.strokeColor(Color.rgb(107, 159, 70)).strokeWidth(2f);
					mSiteCircles.add(mMap.addCircle(circleOption));
				}
			}
			for (DakaInfo.DakaSite site : mDakaInfo.getSites()) {
				XMarkerOptions markerOptions = new XMarkerOptions().icon(
						XBitmapDescriptorFactory.fromView(WUtils.markerText(this,
								R.string.check_location, R.drawable.check_map_pin)))
						.position(new XLatLng(site.getLat(), site.getLng()));
				mSiteMarkers.add(mMap.addMarker(markerOptions));
			}
		}
	}

    /**
     * 显示底部两个大打卡按钮。
     */
    private void showDakaButtons(){
        // The scroll position is the group index doubled, because the card list is filled from
        // getAllPunch and the scroll assumes two cards per group; group 2 scrolls to card 4. If no
        // group is chosen, the buttons keep their previous state.
        DakaClassPunchGroup mDakaClassPunchGroup = punchGroupChooser.choosePunchGroup(mDakaInfo);
        if (mDakaClassPunchGroup != null) {
            int position = mDakaInfo.getPunchGroupList().indexOf(mDakaClassPunchGroup);
            mViewPunchGroup.smoothScrollToPosition(position * 2);
            dakaPunchCardAdapter.setSelectItem(mDakaClassPunchGroup.getOnDutyPunch());
            showDakaButtons(mDakaClassPunchGroup);
        }
    }

    /**
     * show时需要传入一个DakaClassPunchGroup显示。
     *
     */
    private void showDakaButtons(DakaClassPunchGroup mDakaClassPunchGroup){
        // A punched side is disabled and grey and shows its punch time; an open side is enabled
        // and white. The punches are stored as tags for onClick.
        if(mDakaClassPunchGroup != null){
			mViewBtnSection.setVisibility(View.VISIBLE);
			String groupDes = mDakaClassPunchGroup.isYesterdayPunchGroup() ? getString(R.string.yesterday) : "";
			mTextViewPunchGroupDescription.setText(getString(R.string.daka_punch_button_description, groupDes, mDakaClassPunchGroup.getIndex()));

			DakaClassPunch onDutyPunch = mDakaClassPunchGroup.getOnDutyPunch();
			DakaClassPunch offDutyPunch = mDakaClassPunchGroup.getOffDutyPunch();
			if (onDutyPunch.hasPunched()) {
				mBtnWork.setEnabled(false);
				mTvWork.setText(DateFormatUtils.formatYesterdayOrTomorrow(onDutyPunch.getClickedTimestamp(), DateFormatUtils.getHm()) + " "
						+ getString(R.string.fun_daka));
				SystemUtils.setTextColorResId(mTvWork, R.color.gray);
			} else {
				mBtnWork.setEnabled(true);
				mTvWork.setText(R.string.daka_work);
				SystemUtils.setTextColorResId(mTvWork, R.color.white);
			}
			if (offDutyPunch.hasPunched()) {
				mBtnOffWork.setEnabled(false);
				mTvOffWork.setText(DateFormatUtils.formatYesterdayOrTomorrow(offDutyPunch.getClickedTimestamp(), DateFormatUtils.getHm()) + " "
						+ getString(R.string.fun_daka));
				SystemUtils.setTextColorResId(mTvOffWork, R.color.gray);
			} else {
				mBtnOffWork.setEnabled(true);
				mTvOffWork.setText(R.string.daka_off_work);
				SystemUtils.setTextColorResId(mTvOffWork, R.color.white);
			}

			mBtnWork.setTag(onDutyPunch);
			mBtnOffWork.setTag(offDutyPunch);
		}else{
			mViewBtnSection.setVisibility(View.GONE);
		}
    }

    private void showNoneClassView(){
        mViewNoClass.setVisibility(View.VISIBLE);
        // Editable classes offer the choose-class link; otherwise the user is told to contact an
        // admin.
        if(mDakaInfo.isClassEditable()){
            mTextViewContactAdmin.setVisibility(View.GONE);
            mTextViewChooseClass.setVisibility(View.VISIBLE);
        }else{
            mTextViewChooseClass.setVisibility(View.GONE);
            mTextViewContactAdmin.setVisibility(View.VISIBLE);
        }
    }


    private void showClassSummary(){
        mViewClassSummary.setVisibility(View.VISIBLE);

        // The switch-class link follows the same editable flag as the no-class view.
        mTextViewSwitchClass.setVisibility(mDakaInfo.isClassEditable() ? View.VISIBLE : View.GONE);

        DakaInfo.DakaInfoSummary mSummary = mDakaInfo.getDakaSummary();
        mTextViewSummaryTotal.setText(getString(R.string.daka_summary_total, mSummary.getClickNum(), mSummary.getNeedClickSum()));
        mTextViewSummaryQueKa.setText(getString(R.string.daka_summary_queka, mSummary.getMissClickNum()));
        // Each count label is enabled only for counts above zero, so zero counts get the disabled
        // styling.
        mTextViewSummaryQueKa.setEnabled(mSummary.getMissClickNum() > 0);
        mTextViewSummaryChiDao.setText(getString(R.string.daka_summary_chidao, mSummary.getLateErrorNum()));
        mTextViewSummaryChiDao.setEnabled(mSummary.getLateErrorNum() > 0);
        mTextViewSummaryZaoTui.setText(getString(R.string.daka_summary_zaotui, mSummary.getLeaveEarlyErrorNum()));
        mTextViewSummaryZaoTui.setEnabled(mSummary.getLeaveEarlyErrorNum() > 0);
        mTextViewSummaryTimeError.setText(getString(R.string.daka_summary_time_error, mSummary.getTimeErrorNum()));
        mTextViewSummaryTimeError.setEnabled(mSummary.getTimeErrorNum() > 0);
        mTextViewSummaryLocationError.setText(getString(R.string.daka_summary_location_error, mSummary.getLocationErrorNum()));
        mTextViewSummaryLocationError.setEnabled(mSummary.getLocationErrorNum() > 0);
    }

	private void onGetDakaInfoFailed(){
		// Allows pull-to-refresh again and shows the refresh layer with its retry button.
		enableRefresh();
		llRefresh.setVisibility(View.VISIBLE);
	}

	protected void addMyMarker(XLocation location) {
		// The marker and accuracy circle are created on the first fix and moved afterwards, with
		// the circle radius following the location's accuracy.
		if (mMyMarker == null) {
			mMyMarker = mMap.addMarker(new XMarkerOptions()
					.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_dot))
					.anchor(0.5f, 0.5f).position(MapUtils.toLatLng(location)));
		} else {
			mMyMarker.setPosition(MapUtils.toLatLng(location));
		}
		if (mMyCircle == null) {
			mMyCircle = mMap.addCircle(new XCircleOptions()
					.center(MapUtils.toLatLng(location))
					.radius(location.getAccuracy())
					.fillColor(Color.argb(76, 115, 194, 255))
					.strokeColor(Color.rgb(32, 138, 220)).strokeWidth(2f));
		} else {
			mMyCircle.setCenter(MapUtils.toLatLng(location));
			mMyCircle.setRadius(location.getAccuracy());
		}
	}

	private void moveToLocation(XLocation location) {
		XLatLng ll = new XLatLng(location.getLatitude(), location.getLongitude());
		// The first move zooms to 18; later moves keep the current zoom.
		if (!mHasSetZoom) {
			mMap.moveCamera(XCameraUpdateFactory.newLatLngZoom(ll, 18f));
		} else {
			mMap.moveCamera(XCameraUpdateFactory.changeLatLng(ll));
		}
		mHasSetZoom = true;
	}


	/*
	打卡相关
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnWork || v.getId() == R.id.btnOffWork){
			// Each punch first needs location services on; otherwise the settings prompt is shown
			// and nothing is sent.
			if (!SystemUtils.isGPSEnable(this)) {
				showLocationServerNotOpen();
				return;
			}

			final DakaClassPunch punch = (DakaClassPunch) v.getTag();
			// The punch window is checked in seconds on the fixed clock; outside it a dialog that
			// cannot be cancelled shows the allowed start and end times as hours and minutes.
			long now = XApplication.getFixSystemTime()/1000;
			boolean cannotDaka = !punch.isValidPunchTime(now);
            if (cannotDaka) {
                String no = getString(R.string.dialog_up_daka_cannot_daka,
                        DateFormatUtils.format(punch.timeLimit.startTime, DateFormatUtils.getHm()),
                        DateFormatUtils.format(punch.timeLimit.endTime, DateFormatUtils.getHm()));
                Dialog dialog = showYesNoDialog(R.string.ok,0,no, null);
                dialog.setCancelable(false);
            } else {
                if(punch.isOnDuty()){
                    requestDaka(punch);
                }else{
                    requestOffDutyDaka(punch);
                }
            }
		}
	}

	private void requestOffDutyDaka(final DakaClassPunch punch){
		// Punching off duty before the group's on-duty punch needs an extra confirmation;
		// cancelling only dismisses the prompt.
		if(punch.getPunchGroup().getOnDutyPunch().hasPunched()){
			requestDaka(punch);
		}else{
			final String groupDes = punch.getPunchGroup().isYesterdayPunchGroup() ? getString(R.string.yesterday) : "";
			showYesNoDialog(R.string.ok, R.string.cancel, getString(R.string.daka_punch_button_off_duty_before_on_duty_tips, groupDes, punch.getPunchGroup().getIndex()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						requestDaka(punch);
					}else{
						dialog.dismiss();
					}
				}
			});
		}
	}

	private void requestDaka(DakaClassPunch punch) {
		boolean isInterrupt = false;
		// Each "111" plugin is asked in turn, and only the last plugin's answer is kept; with no
		// plugins the dialog always opens.
		for(DakaInterruptPlugin plugin : FunctionManager.getFunIdPlugins("111", DakaInterruptPlugin.class)){
			isInterrupt = plugin.requestDakaInterrupt(this,punch);
		}
		if(!isInterrupt){
			showDakaDialog(punch,true);
		}
	}

	public void showDakaDialog(DakaClassPunch punch,boolean isClearPhoto){
        // The dialog starts from the beacon location when one matched, otherwise from the last
        // known location. isClearPhoto is false only when a saved dialog is restored.
        dakaDialog = new DakaDialog(this, beaconLocation != null ? beaconLocation : getCurrentLocation(), mDakaInfo,punch);
		dakaDialog.setNeedCleanPhoto(isClearPhoto);
		dakaDialog.setOnGetLocationListener(this);
        dakaDialog.setListAdapter(mSectionAdapter);
        dakaDialog.setBeaconMode(beaconLocation != null);
        dakaDialog.show();
        // The header and buttons are hidden while the dialog is open and shown again on dismiss,
        // which also clears dakaDialog so later callbacks and onSaveInstanceState see no dialog.
        mViewHeader.setVisibility(View.INVISIBLE);
        mViewBtnSection.setVisibility(View.INVISIBLE);
        dakaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mViewHeader.setVisibility(View.VISIBLE);
                mViewBtnSection.setVisibility(View.VISIBLE);
                dakaDialog = null;
            }
        });
	}

	@Override
	public boolean useSameToken() {
		return false;
	}

	private void setupFloatingButton(){
		FunctionManager.getInstance().asyncLoadFunFolders(new FunctionManager.FunFolderLoadListener() {
			@Override
			public void onFunFolderLoaded(List<LoginResult.FunItem> announceList) {
				// Keeps the five listed fun ids that are bought, sorted by numeric id ascending,
				// then hands the list to the main thread, because the callback thread is not
				// guaranteed to be the UI thread.
				List<String> funIds = Arrays.asList("2", "3", "104", "107", "108");
				List<LoginResult.FunItem> funItems = filterFunItem(announceList,funIds);
				Collections.sort(funItems, new Comparator<LoginResult.FunItem>() {
					@Override
					public int compare(LoginResult.FunItem o1, LoginResult.FunItem o2) {
						int funId1 = WUtils.safeParseInteger(o1.fun_id);
						int funId2 = WUtils.safeParseInteger(o2.fun_id);
						return funId1 - funId2;
					}
				});

				XApplication.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						mProcessApplyFuncItem = funItems;
						updateFloatingButton(mProcessApplyFuncItem);
					}
				});
			}
		});
	}

	private List<LoginResult.FunItem> filterFunItem(List<LoginResult.FunItem> originItems, List<String> funIds){
		List<LoginResult.FunItem> finalItems = new ArrayList<>();
		List<LoginResult.FunItem> procItems = new ArrayList<>();
		// Items that have filter children are replaced by those children, one level deep; only the
		// flattened list is matched against the wanted ids.
		for(LoginResult.FunItem item : originItems){
			if(!item.getFilterChilds().isEmpty()){
				procItems.addAll(item.getFilterChilds());
			}else{
				procItems.add(item);
			}
		}
		for(LoginResult.FunItem item : procItems){
			if(funIds.contains(item.fun_id) && FunctionManager.getInstance().isBuy(item.fun_id)){
				finalItems.add(item);
			}
		}
		return finalItems;
	}

	private void updateFloatingButton(List<LoginResult.FunItem> finalItems){
		// Hidden for an empty list; one item shows its own name, several show the generic apply
		// text.
		mFloatingButton.setVisibility(finalItems.isEmpty() ? View.GONE : View.VISIBLE);
		if(mFloatingButton.getVisibility() == View.VISIBLE){
			if(finalItems.size() == 1){
				mFloatingButton.setText(finalItems.get(0).name);
			}
			if(finalItems.size() > 1){
				mFloatingButton.setText(getString(R.string.daka_apply));
			}
		}
	}

	private void applyForProcess(){
		if(mProcessApplyFuncItem != null && !mProcessApplyFuncItem.isEmpty()){
			// A single process opens directly; several open the popup menu.
			if(mProcessApplyFuncItem.size() == 1){
				processBusiness(mProcessApplyFuncItem.get(0).fun_id);
				dismissPopWindow();
			}else if(mProcessApplyFuncItem.size() > 1){
				showPopWindow();
			}
		}
	}

	/**
	 * 显示悬浮菜单
	 */
	private void showPopWindow() {
		// The popup is built once from the list at that moment. Its height is size × 50 + 16 dp,
		// so 3 items give 166 dp, and its width is 120 dp.
		if(mMenuPopupWindow == null){
			ListView listView = new ListView(this);
		listView.setDivider(null);
		listView.setDividerHeight(0);
			int mDakaStandardEditTextHeight = 50;
			int h = mProcessApplyFuncItem.size() * mDakaStandardEditTextHeight + 16;
			mMenuPopupWindow = new PopupWindow(listView, SystemUtils.dipToPixel(this, 120), SystemUtils.dipToPixel(this, h));

			listView.setPadding(0, SystemUtils.dipToPixel(this,8), 0,
					SystemUtils.dipToPixel(this, 2));

			mMenuPopupWindow.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.daka_popwindow_process_bg));
			mMenuPopupWindow.setAnimationStyle(R.style.popup_right_top_animtion);
			mMenuPopupWindow.setFocusable(true);

			ProcessMenuAdapter adapter = new ProcessMenuAdapter(this);
			for(LoginResult.FunItem item : mProcessApplyFuncItem){
				// Icons are chosen by fun id; "108" gets icon 0 and unknown ids get the menu
				// default.
				if ("2".equals(item.fun_id)) {
					adapter.addItem(
							new Menu(item.fun_id, item.name).setIcon(R.drawable.daka_func_icon_qinjia));
				} else if ("3".equals(item.fun_id)) {
					adapter.addItem(
							new Menu(item.fun_id, item.name).setIcon(R.drawable.daka_func_icon_chuchai));
				} else if ("104".equals(item.fun_id)) {
					adapter.addItem(
							new Menu(item.fun_id, item.name).setIcon(R.drawable.daka_func_icon_jiaban));
				} else if ("107".equals(item.fun_id)) {
					adapter.addItem(
							new Menu(item.fun_id, item.name).setIcon(R.drawable.daka_func_icon_tiaoxiu));
				} else if ("108".equals(item.fun_id)) {
					adapter.addItem(
							new Menu(item.fun_id, item.name).setIcon(0));
				} else {
					adapter.addItem(new Menu(item.fun_id, item.name));
				}
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, View view,
										int position, long id) {
					Menu menu = (Menu) parent.getItemAtPosition(position);
					processBusiness(menu.getStringId());
					dismissPopWindow();
				}
			});
		}
		// The popup is shown only on API 19 or higher, anchored to the bottom right with offsets
		// of 70 and 125 dp.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mMenuPopupWindow.showAtLocation(mFloatingButton, Gravity.BOTTOM | Gravity.RIGHT,
					WUtils.dipToPixel( 70), WUtils.dipToPixel(125));
		}
	}

	private void dismissPopWindow(){
		if(mMenuPopupWindow != null && mMenuPopupWindow.isShowing()){
			mMenuPopupWindow.dismiss();
		}
	}

	private void processBusiness(String funId){
		try {
			Class cls = null;
			// Ids "2", "3", "104" and "107" map to approval screens loaded by class name and
			// launched with their fun_id. "108" has no screen here and starts the monthly
			// attendance request instead; any other id does nothing.
			if("2".equals(funId)){
				cls = Class.forName("com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity");
			}else if("3".equals(funId)){
				cls = Class.forName("com.garbenor.waiqing.ui.approval.travel.TravelActivity");
			}else if("104".equals(funId)){
				cls = Class.forName("com.garbenor.waiqing.ui.approval.overtime.OverTimeActivity");
			}else if("107".equals(funId)){
				cls = Class.forName("com.garbenor.waiqing.ui.approval.rest.RestActivity");
			}
			if(cls != null){
				Bundle bundle = new Bundle();
				bundle.putString("fun_id", funId);
				SystemUtils.launchActivity(this, cls, bundle);
			}else{
				if("108".equals(funId)){
					pushEventAttendance();
				}
			}
		} catch (ClassNotFoundException e) {
			// A missing class is only logged, so the button does nothing visible.
			e.printStackTrace();
			FileLogger.getInstance("activity").log(
					"process activity not found");
		}
	}

	private void pushEventAttendance() {
		// The progress dialog stays up until the month branch of onEventRunEnd closes it. The
		// request asks for the local user's current month.
		showXProgressDialog();
		Map<String, String> params = new HashMap<>();
		params.put("uid", IMKernel.getLocalUser());
		params.put("month", DateFormatUtils.format(System.currentTimeMillis() / 1000
				, DateFormatUtils.getDirectYM()));
		pushEvent("/attendance/classes/month", params);
	}

	@Override
	public Dialog getShowingDialog() {
		// Lets the base class reach the open punch dialog; it is null when none is shown.
		return dakaDialog;
	}
}
