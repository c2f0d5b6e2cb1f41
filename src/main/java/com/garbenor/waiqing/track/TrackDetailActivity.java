/*
 * Shows one driving track record on a map and lets the user fill in cost records with photos or
 * change the subsidy amount. onCreate requests the record detail and the cost types as events, and
 * onEventRunEnd handles each reply. For the detail reply it builds detailDTO and track, sets
 * editability in updateStatus, passes the data to the two registered plugins, draws segments and
 * markers, then fits the camera. The cost overlay keeps three lists in step: takePics backs the
 * photo grid, costRecordPics holds uploaded URLs, and choosedFileList holds local copies waiting
 * to upload. Successful cost, approve and fix-money events request the detail again.
 */
package com.garbenor.waiqing.track;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FilePaths;
import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XInfoWindowAdapter;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.map.XPolyline;
import com.garbenor.map.XPolylineOptions;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.choose.ChoosePhotoActivity;
import com.garbenor.waiqing.activity.fun.FillPhotoLookActivity;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity;
import com.garbenor.waiqing.track.activity.plugin.trackdetail.TrackDetailAcitivtyEditSubjectPlugin;
import com.garbenor.waiqing.track.activity.plugin.trackdetail.TrackDetailAcitivtyTabsPlugin;
import com.garbenor.waiqing.track.dialog.EditTrackMoneyDialog;
import com.garbenor.waiqing.track.entity.ByWayDTO;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.XUploadFileActivityPlugin;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackDetailActivity extends XMapActivity implements UploadFileHandler.OnUploadListener{
	
	/**
	 * Shared by both launchActivity overloads, so a second launch from either one within 1000 ms
	 * is dropped.
	 */
	private static long lastLaunchTime;
	
	/**
	 * isHistory is stored under the "showButton" key and isEdit under "canEdit"; updateStatus
	 * reads "showButton" and onCreate reads the two subsidy flags.
	 */
	public static void launchActivity(BaseActivity activity, String id,boolean isHistory,
			boolean isEdit,String extraId,boolean isEditSubsidy,boolean canEditSubsidy) {
		// Debounce: if the last launch was at t=5000 ms, a call at 5800 returns because 5000+1000
		// > 5800, while a call at 6000 goes ahead.
		if (lastLaunchTime + 1000 > System.currentTimeMillis()) {
            return;
        }
        lastLaunchTime = System.currentTimeMillis();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putBoolean("showButton", isHistory);
		bundle.putBoolean("canEdit", isEdit);
		bundle.putString("extraId", extraId);
		bundle.putBoolean("isEditSubsidy", isEditSubsidy);
		bundle.putBoolean("canEditSubsidy", canEditSubsidy);
		SystemUtils.launchActivity(activity, TrackDetailActivity.class, bundle);
	}
	
	/**
	 * Only the id is passed, so updateStatus treats "showButton" as true and onCreate leaves
	 * isEditSubsidy false. FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
	 */
	public static void launchActivity(Context context, String id) {
		if (lastLaunchTime + 1000 > System.currentTimeMillis()) {
			return;
		}
		lastLaunchTime = System.currentTimeMillis();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		Intent intent = new Intent(context,TrackDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Filled from the cost type reply in onEventRunEnd.
	 */
	private List<TrackDetailDTO.CostRecord> costRecordList;
	private BaseQuickAdapter<String, BaseViewHolder> adapter;
	private boolean isAddCostRecord;
	/**
	 * Set by updateStatus on every detail reply and passed to the tabs plugin right after.
	 */
	private boolean isEditCostRecord = false;
	private boolean isEditSubsidy = false;
	private TrackDetailDTO detailDTO;
	/**
	 * The record being filled in the cost overlay; submit writes its money, and
	 * pushEventTrackCostAddEdit sends its id.
	 */
	private TrackDetailDTO.CostRecord costRecord;
	/**
	 * Data list of the photo grid adapter; it may end with the "takePhoto" entry, which draws the
	 * add tile and is not a photo.
	 */
	private final List<String> takePics = new ArrayList<>();
	/**
	 * Remote URLs, both those already on the record and those uploaded since; sent as a JSON array
	 * in "pics".
	 */
	private final List<String>costRecordPics = new ArrayList<>();
	/**
	 * Local copies waiting to upload, matched to grid entries by path.
	 */
	private final List<UploadFileHandler.FileInfo> choosedFileList = new ArrayList<>();
	/**
	 * Overlay added to the window by showCostDialog; removed by its close button or after submit.
	 */
	private ViewGroup costViewGroup;
	protected XUploadFileActivityPlugin mUploadHelper;
	/**
	 * shortLine and shortMarker are created the first time the toggle is selected, and after that
	 * are only shown or hidden.
	 */
	private XPolyline shortLine;
	private XMarker shortMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Subsidy editing needs both flags present and true; a missing bundle or a missing key
		// disables it.
		isEditSubsidy =  bundle != null
				&& bundle.containsKey("isEditSubsidy")
				&& bundle.getBoolean("isEditSubsidy", false)
				&& bundle.containsKey("canEditSubsidy")
				&& bundle.getBoolean("canEditSubsidy", false);
		getRecordDetail();
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.free_apply).setOnClickListener(this);
		findViewById(R.id.v_sortline).setOnClickListener(this);
		registerPlugin(new TrackDetailAcitivtyEditSubjectPlugin());
		registerPlugin(new TrackDetailAcitivtyTabsPlugin());
		registerPlugin(mUploadHelper = new XUploadFileActivityPlugin(this).setShowProgress(true));
		// Completed approve-add and cost-edit events reach onEventRunEnd, which requests the
		// detail again.
		addAndManageEventListener("/drivingreimbursement/approve/add");
		addAndManageEventListener("/drivingreimbursement/cost/edit");
		pushEvent(TrackURLs.CostType);
	}
	
	private void getRecordDetail() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id",getId());
		pushEvent("/drivingreimbursement/record/detail",params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resizes the map to mapHeight, then sets the short-line toggle's bottom margin to
		// scrollMax plus 8 dp. Example at density 3 on a 1920 px screen: mapHeight = 960 + 240 =
		// 1200, scrollMax = 1920 - 1200 + 180 = 900, bottomMargin = 924 px.
		View mapLayout = findViewById(R.id.map);
		ViewGroup.LayoutParams lp = mapLayout.getLayoutParams();
		lp.height = mapHeight();
		mapLayout.setLayoutParams(lp);
		
		int scrollMax = XApplication.getScreenHeight() - mapHeight() + + SystemUtils.dipToPixel(this,60);
		
		View vsortLine = findViewById(R.id.v_sortline);
		FrameLayout.LayoutParams sortLineLP = (FrameLayout.LayoutParams) vsortLine.getLayoutParams();
		sortLineLP.bottomMargin = scrollMax + SystemUtils.dipToPixel(this, 8);
		vsortLine.setLayoutParams(sortLineLP);
	}
	
	/**
	 * Half the screen height plus 80 dp.
	 */
	public int mapHeight(){
		return XApplication.getScreenHeight()/2 + SystemUtils.dipToPixel(this,80);
	}
	
	public String getId(){
		return getIntent().getStringExtra("id");
	}
	
	@Override
	public void onMapLoaded() {
		super.onMapLoaded();
	}
	
	/**
	 * The bubble shows total distance in km with fix_cost when that is non-empty and >= 0,
	 * otherwise subsidy_money. For example, fix_cost "-1" shows the subsidy, while "0" shows 0.
	 * Only the end marker opens this window.
	 */
	private void setInfoWindowAdapter(){
		mMap.setInfoWindowAdapter(new XInfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(XMarker marker) {
				TextView view = (TextView) LayoutInflater.from(TrackDetailActivity.this).inflate(R.layout.view_map_track_info, null);
				if(!TextUtils.isEmpty(detailDTO.fix_cost)
						&&Float.parseFloat(detailDTO.fix_cost) >= 0){
					view.setText(WUtils.getString(R.string.track_gongli_money,TrackUtil.transM2Km(detailDTO.total_distance),detailDTO.fix_cost));
				}else{
					view.setText(WUtils.getString(R.string.track_gongli_money,TrackUtil.transM2Km(detailDTO.total_distance),detailDTO.subsidy_money));
				}
				return view;
			}
			
			@Override
			public View getInfoContents(XMarker marker) {
				return null;
			}
		});
	}

	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mActivityLayoutId = R.layout.activity_track_detail;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.back){
			finish();
		}else if(v.getId() == R.id.free_apply){
			if(detailDTO.status == 2){
				TrackExpenseDetailActivity.launch(this, String.valueOf(detailDTO.driving_reimbursement_id));
			}else{
				TrackFreeApplyFillActivity.launch(this,track);
			}
		}else if(v.getId() == R.id.v_sortline && detailDTO != null){
			// updateShortLine reads the selected state, so it has to be toggled before the call.
			v.setSelected(!v.isSelected());
			updateShortLine();
		}
	}

	/**
	 * Decides the free_apply button and isEditCostRecord. Status 2: the button shows only when
	 * viewing is allowed and the id is > 0, with no editing. Otherwise "showButton" false hides
	 * the button. An owner with end_time > 0 gets the expense button, gated by the
	 * is_need_reimbursement preference (default true), plus editing. An owner without end_time can
	 * edit, and the button's visibility is left unchanged. Anyone else gets neither.
	 */
	private void updateStatus(){
		if(detailDTO.status == 2){
			if(detailDTO.can_view_reimbursement_detail && detailDTO.driving_reimbursement_id > 0){
				((TextView)findViewById(R.id.free_apply)).setText(R.string.track_look_expense_detail);
				findViewById(R.id.free_apply).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.free_apply).setVisibility(View.GONE);
			}
			
			isEditCostRecord = false;
		}else{
			if(!getIntent().getBooleanExtra("showButton", true)){
				findViewById(R.id.free_apply).setVisibility(View.GONE);
				isEditCostRecord = false;
			}else if(IMKernel.isLocalUser(detailDTO.uid) && detailDTO.end_time > 0){
				((TextView)findViewById(R.id.free_apply)).setText(R.string.track_do_expense);
				if(WQSharedPreferenceDefine.getBooleanValue("is_need_reimbursement", true)){
					findViewById(R.id.free_apply).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.free_apply).setVisibility(View.GONE);
				}
				
				isEditCostRecord = true;
			}else if(IMKernel.isLocalUser(detailDTO.uid)){
				isEditCostRecord = true;
			}else{
				findViewById(R.id.free_apply).setVisibility(View.GONE);
				isEditCostRecord = false;
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/drivingreimbursement/approve/add")){
			if(event.isSuccess()){
				Map<String, String> params = event.findParam(HashMap.class);
				// Comma-separated ids: "12,34" matches a record whose id is "34". Only a match
				// updates this screen locally, before the detail is requested again.
				String driving_record_ids = params.get("driving_record_ids");
				if(!TextUtils.isEmpty(driving_record_ids)
						&& Arrays.asList(driving_record_ids.split(",")).contains(detailDTO.getId())){
					JSONObject jsonObject = event.findReturnParam(JSONObject.class);
					detailDTO.status = 2;
					detailDTO.uid = IMKernel.getLocalUser();
					// Falls back to 0 when the reply has no "id", which hides the view-detail
					// button in updateStatus.
					detailDTO.driving_reimbursement_id = jsonObject.optInt("id",0);
					updateStatus();
					// The subject plugins read detailDTO's status, so they are refreshed after it
					// changes.
					for (TrackDetailAcitivtyEditSubjectPlugin plugin : getPlugins(TrackDetailAcitivtyEditSubjectPlugin.class)) {
						plugin.updateStatus();
					}
				}
				getRecordDetail();
			}
		}else if(event.isEventCode("/drivingreimbursement/record/detail")){
			if(event.isSuccess()){
				JSONObject jsonObject = (JSONObject) event.getReturnParamAtIndex(0);
				try {
					// The reply wraps everything in "data", with way points under
					// "sign_record_list"; track and detailDTO are built from the same object.
					JSONObject data = jsonObject.getJSONObject("data");
					List<ByWayDTO> byWayDTOList = JsonParseUtils.parseArrays(data.getJSONArray("sign_record_list"), ByWayDTO.class);
					track = JsonParseUtils.buildObject(Track.class, data);
					detailDTO = new TrackDetailDTO(data);
					// Runs before the plugin loop so the tabs plugin gets the current
					// isEditCostRecord.
					updateStatus();
					for (TrackDetailAcitivtyEditSubjectPlugin plugin : getPlugins(TrackDetailAcitivtyEditSubjectPlugin.class)) {
						plugin.setTrackDetailDTO(detailDTO);
					}
					for (TrackDetailAcitivtyTabsPlugin plugin : getPlugins(TrackDetailAcitivtyTabsPlugin.class)) {
						plugin.setEditSubsidy(isEditSubsidy);
						plugin.setEditCostRecord(isEditCostRecord);
						plugin.setTrackDetailDTO(detailDTO, byWayDTOList);
					}
					
					List<XLatLng> latLngList = new LinkedList<XLatLng>();
					
					// Segments with fewer than two points are skipped. Status 3 segments are drawn
					// as a dark dotted line with a start~end time label; all other segments use
					// the arrow texture.
					for (TrackDetailDTO.Points point : detailDTO.points) {
						if(point.points.size() >= 2){
							XPolylineOptions options;
							if(point.status == 3){
								options = buildShiLianPolylineOptions();
								LinearLayout infoLayout = (LinearLayout) LayoutInflater.from(this)
										.inflate(R.layout.view_map_refer_track_info2, null);
								TextView min = (TextView) infoLayout.findViewById(R.id.min);
								min.setText(String.format("%s~%s", DateFormatUtils.format(point.start_time,DateFormatUtils.getDateFormat("HH:mm")),DateFormatUtils.format(point.end_time,DateFormatUtils.getDateFormat("HH:mm"))));
								
								// Middle index, for example index 2 of 5 points. With exactly two
								// points, index 1 would be the end point, so the two coordinates
								// are averaged instead.
								TrackDetailDTO.Point geoPoint = point.points.get(point.points.size()/2);
								
								if(point.points.size() == 2){
									geoPoint = new TrackDetailDTO.Point((point.points.get(0).lng+point.points.get(1).lng)/2, (point.points.get(0).lat+point.points.get(1).lat)/2);
								}
								
								XMarkerOptions markerOptions = new XMarkerOptions()
					                    .position(geoPoint.toLatLng())
					                    .anchor(0.5f, 0.95f)
					                    .icon(XBitmapDescriptorFactory.fromView(infoLayout));
								XMarker infoMarker = mMap.addMarker(markerOptions);
								infoMarker.setClickable(false);
							}else{
								options = buildNormalPolylineOptions();
							}
							for (TrackDetailDTO.Point point2 :point.points) {
								options.add(point2.toLatLng());
							}
							mMap.addPolyline(options);
							// Collects every drawn point for the start/end markers and the camera
							// bounds.
							latLngList.addAll(options.getPoints());
						}
					}
					// The start marker sits on the first point of the first drawn segment. The end
					// marker and its distance/money bubble appear only when the track is closed.
					if(latLngList.size() >= 2){
						XMarkerOptions markerOptions = new XMarkerOptions()
					    .position(latLngList.get(0))
					    .anchor(0.5f, 0.75f)
					    .icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_marker_start));
						XMarker startMarker = mMap.addMarker(markerOptions);
						startMarker.setClickable(false);
						
						if(track.isClose()){//判断是否关闭轨迹
							// The adapter must be set before showInfoWindow so the bubble is built
							// from detailDTO.
							setInfoWindowAdapter();
							markerOptions = new XMarkerOptions()
							.position(latLngList.get(latLngList.size()-1))
							.anchor(0.5f, 0.75f)
							.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_marker_end));
							XMarker endMarker = mMap.addMarker(markerOptions);
							endMarker.setObject(true);
							endMarker.showInfoWindow();
						}
					}
					
					//打卡签到点,巡店点,拍照点的是否显示在地图上
					for (ByWayDTO byWayDTO : byWayDTOList) {
						// Types 1, 2 and 3 each get their own label view. Other types get no
						// marker, but their position still counts toward the bounds below.
						if(byWayDTO.data_type ==1){
							XMarkerOptions markerOptions = new XMarkerOptions()
						    .position(byWayDTO.toLatLng())
						    .anchor(0.5f, 0.95f)
						    .icon(XBitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(R.layout.view_map_track_xundian_info, null)));
							
							mMap.addMarker(markerOptions).setClickable(false);
						}else if(byWayDTO.data_type ==2){
							XMarkerOptions markerOptions = new XMarkerOptions()
						    .position(byWayDTO.toLatLng())
						    .anchor(0.5f, 0.95f)
						    .icon(XBitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(R.layout.view_map_track_baifang_info, null)));
							
							mMap.addMarker(markerOptions).setClickable(false);
						}else if(byWayDTO.data_type ==3){
							XMarkerOptions markerOptions = new XMarkerOptions()
						    .position(byWayDTO.toLatLng())
						    .anchor(0.5f, 0.95f)
							.icon(XBitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(R.layout.view_map_track_paizhao_info, null)));
							mMap.addMarker(markerOptions).setClickable(false);
						}
						latLngList.add(byWayDTO.toLatLng());
						
					}
					
					// Returns the reference line options whatever the toggle state, so those
					// points always widen the bounds.
					XPolylineOptions shortLineoption = updateShortLine();
					latLngList.addAll(shortLineoption.getPoints());
					
					// Fits the camera to every collected point with 80 dp padding; with fewer than
					// two points the camera stays where it is.
					if(latLngList.size() >= 2){
						XLatLngBounds xLatLngBounds = new XLatLngBounds(latLngList);
						if (Math.abs(xLatLngBounds.getNortheast().latitude - xLatLngBounds.getSouthwest().latitude)
								> Math.abs(xLatLngBounds.getNortheast().longitude - xLatLngBounds.getSouthwest().longitude)) {
							mMap.animateCamera(XCameraUpdateFactory.newLatLngBounds(xLatLngBounds,
									SystemUtils.dipToPixel(this, 80)));
						} else {
							mMap.animateCamera(XCameraUpdateFactory.newLatLngBounds(xLatLngBounds,
									SystemUtils.dipToPixel(this, 80)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}else{
				// A failed detail request closes the screen.
				finish();
			}
		}else if(event.isEventCode("/drivingreimbursement/setting/costType")){//获取费用类型
			if(event.isSuccess()){
				JSONObject jsonObject = (JSONObject) event.getReturnParamAtIndex(0);
				try {
					costRecordList = JsonParseUtils.parseArrays(jsonObject.getJSONArray("list"), TrackDetailDTO.CostRecord.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(event.isEventCode("/drivingreimbursement/cost/add")
				|| event.isEventCode("/drivingreimbursement/cost/edit")){//页面添加费用记录需却从新刷新
			if(event.isSuccess()){
				getRecordDetail();
			}
		}else if(event.isEventCode("/drivingreimbursement/approve/fixMoney")){
			if(event.isSuccess()){
				// onMapLoaded here only calls the superclass.
				getRecordDetail();
				onMapLoaded();
			}
		}
	}
	
	/**
	 * Adds the overlay over the whole window. It is clickable so touches do not reach the map
	 * underneath. costRecord must not be null.
	 */
	public void showCostDialog(TrackDetailDTO.CostRecord costRecord){
		this.costRecord = costRecord;
		costViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.view_track_cost_add, null,false);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		flp.gravity = Gravity.CENTER;
		getWindow().addContentView(costViewGroup, flp);
		costViewGroup.setClickable(true);
		costViewGroup.findViewById(R.id.close).setOnClickListener(v -> ((ViewGroup)costViewGroup.getParent()).removeView(costViewGroup));
		SimpleViewHolder viewHolder = new SimpleViewHolder(costViewGroup);
		viewHolder.setText(R.id.tv_title, costRecord.name + "填写");
		// Clears all three lists so an earlier overlay's photos do not carry over.
		takePics.clear();
		costRecordPics.clear();
		choosedFileList.clear();
		if (costRecord.pics != null && ! costRecord.pics.isEmpty()){
			takePics.addAll(costRecord.pics);
			costRecordPics.addAll(costRecord.pics);
		}
		// The add tile appears only below 10 photos; a record that already has 10 shows none.
		if(takePics.size() < 10){
			takePics.add("takePhoto");
		}

		
		// Each bind chooses by content: "http" entries load a remote thumbnail, the "takePhoto"
		// entry shows the add tile, and anything else is decoded as a local file. The count label
		// is refreshed on every bind.
		adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.view_track_photo_item,takePics) {
			@Override
			protected void convert(BaseViewHolder helper, final String pic) {
				ImageView pictureIv = (ImageView) helper.getView(R.id.iv_pics);
				ImageView deleIv = (ImageView)  helper.getView(R.id.iv_delete);
				if (pic.startsWith("http")) {
					WQApplication.setThumbBitmap(pictureIv,pic,R.drawable.default_add_photo);
					deleIv.setVisibility(View.VISIBLE);
				}else {
					if (pic.equals("takePhoto")) {
						pictureIv.setImageResource(R.drawable.default_add_photo);
						deleIv.setVisibility(View.INVISIBLE);
					}else{
						pictureIv.setImageBitmap(getBitmap(pic));
						deleIv.setVisibility(View.VISIBLE);
					}
				}
				viewHolder.setText(R.id.tv_photo, "照片("+getPhotoSize()+"/10)");
				pictureIv.setOnClickListener(v -> {
					if (pic.equals("takePhoto")) {
						// Opens the picker with the remaining room; with 3 photos it allows 7.
						launchChoosePhoto(10 - getPhotoSize());
					} else {
						// The viewer gets every real photo in grid order and returns deletions
						// under request code 3000.
						ArrayList<String> looks = new ArrayList<>();
						List<String> data = getData();
						for (int i = 0; i < data.size(); i++) {
							String s = data.get(i);
							if (!s.equals("takePhoto")) {
								looks.add(s);
							}
						}
						FillPhotoLookActivity.launchForResult(TrackDetailActivity.this, pic, looks, 3000);
					}
				});

				deleIv.setOnClickListener(v -> showYesNoDialog(R.string.dialog_delete_msg, new PositveButtonDialogClickListener() {
					@Override
					public void onPositiveButtonClicked(DialogInterface dialog) {
						removePhoto(pic);
					}
				}));
			}
		};
		RecyclerView pictureRecyclerView = (RecyclerView) costViewGroup.findViewById(R.id.ryVi_photo);
		pictureRecyclerView.setAdapter(adapter);
		// Shows stored money with two decimals, so "12.5" becomes "12.50".
		if(!TextUtils.isEmpty(costRecord.money)){
			viewHolder.setText(R.id.et_money,String.format("%.2f", Float.parseFloat(costRecord.money)));
		}
		
		// Submit needs a non-empty amount that parses as a float and at least one photo, either
		// uploaded or local. Then it uploads the local files, and onUploadFinish carries on.
		costViewGroup.findViewById(R.id.btn_submit).setOnClickListener(v->{
			WUtils.hideInputSoft(this);
			String money = SystemUtils.getTrimText((EditText)costViewGroup.findViewById(R.id.et_money));
			if(TextUtils.isEmpty(money)){
				mToastManager.show(R.string.track_dialog_input_money);
			}else{
				try {
					Float.valueOf(money);
				} catch (NumberFormatException e) {
					mToastManager.show(R.string.track_money_unaviliable);
					return;
				}
				if(costRecordPics.isEmpty() && choosedFileList.isEmpty()){
					mToastManager.show(R.string.track_cost_photo);
				}else{
					costRecord.money = money;
					mUploadHelper.setFileInfo(choosedFileList);
					mUploadHelper.requestUpload();
				}
			}
		});
		
	}
	
	/**
	 * Counts photos without the add tile: [a, b, "takePhoto"] gives 2.
	 */
	private int getPhotoSize(){
		if (adapter.getData().contains("takePhoto")){
			return adapter.getData().size() - 1;
		}
		return adapter.getData().size();
	}
	
	private void launchChoosePhoto(int maxsize) {
		Bundle b = new Bundle();
		b.putBoolean("compress_size", true);
		b.putInt("maxchoosecount", maxsize);
		SystemUtils.launchActivityForResult(this, ChoosePhotoActivity.class, b, 3001);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3000 is the photo viewer's result and 3001 the picker's; other results are ignored.
		if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
			onLookPhotoActivityResult(data);
		} else if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
			onChoosePhotoActivityResult(data);
		}
	}
	
	private void onLookPhotoActivityResult(Intent data){
		// "delete" lists the entries the user removed in the viewer, either URLs or local paths.
		List<String> delete = data.getStringArrayListExtra("delete");
		if (delete != null && !delete.isEmpty()) {
			for (String s : delete) {
				removePhoto(s);
			}
		}
	}
	
	/**
	 * Each pick is copied to a new temp path, so upload and the later delete act on the copy. It
	 * is inserted before the last entry, which is the add tile. Example: 8 photos plus the tile
	 * (size 9), picking 2 inserts at 8 and then 9. Size 11 means 10 photos, so the tile is removed
	 * and any remaining picks are dropped.
	 */
	private void onChoosePhotoActivityResult(Intent data){
		ArrayList<NameObject> nameObjects= (ArrayList<NameObject>) data.getSerializableExtra("pics");
		if(nameObjects != null && !nameObjects.isEmpty()){
			for (NameObject nameObject : nameObjects) {
				String path = nameObject.getId();
				String target = generateCameraPath();
				FileHelper.copyFile(target, path);
				choosedFileList.add(new UploadFileHandler.FileInfo(target,"3"));
				int index = adapter.getData().size() - 1;
				adapter.addData(index, target);
				if(adapter.getData().size() == 11){
					adapter.remove("takePhoto");
					break;
				}
			}
		}
	}
	
	/**
	 * Removes the entry from the grid and from both upload lists, then puts the add tile back at
	 * the end, since fewer than 10 photos remain.
	 */
	private void removePhoto(final String pic) {
		adapter.remove(pic);
		costRecordPics.remove(pic);
		for (UploadFileHandler.FileInfo fileInfo : choosedFileList) {
			if(fileInfo.mPath.equals(pic)){
				choosedFileList.remove(fileInfo);
				// Stopping right after the removal avoids modifying the list while the for-each
				// loop still iterates it.
				break;
			}
		}
		if (!adapter.getData().contains("takePhoto")) {
			adapter.addData("takePhoto");
		}
	}

	/**
	 * fix_type "2" and approve_id come from the launching screen's "extraId". The dialog stays
	 * open on invalid input: an empty amount fails to parse, and an empty reason is refused. It
	 * closes only after the event is sent.
	 */
	public void showEditSubsidyDialog(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fix_type", "2");
		params.put("approve_id", getIntent().getStringExtra("extraId"));
		params.put("id", getId());
		
		EditTrackMoneyDialog editTrackMoneyDialog = new EditTrackMoneyDialog(this);
		editTrackMoneyDialog.setListener((dialog,which)->{
			String money = ((EditText)editTrackMoneyDialog.findViewById(R.id.etInputMoney)).getText().toString();
			try {
				Float.valueOf(money);
			} catch (NumberFormatException e) {
				mToastManager.show(R.string.track_money_unaviliable);
				return;
			}
			String reason = ((EditText)editTrackMoneyDialog.findViewById(R.id.etInputReason)).getText().toString();
			if(TextUtils.isEmpty(reason)){
				mToastManager.show(R.string.track_reason_unaviliable);
				return;
			}
			params.put("fix_cost", money);
			params.put("fix_cost_reason", reason);
			pushEvent("/drivingreimbursement/approve/fixMoney",params);
			dialog.dismiss();
		});
		editTrackMoneyDialog.show();
		
	}
	
	//短距离的轨迹线
	private XPolylineOptions updateShortLine(){

		// Options are rebuilt from mapPoints on every call. Until the toggle is first selected
		// nothing is drawn; after that the line and its label are only shown or hidden.
		XPolylineOptions options = buildMapPolylineOptions();
		
		for (TrackDetailDTO.Point point2 :detailDTO.mapPoints) {
			options.add(point2.toLatLng());
		}
		// 里程
		ImageView vsortLine = (ImageView) findViewById(R.id.v_sortline);
		if(vsortLine.isSelected()){
			vsortLine.setImageResource(R.drawable.track_sort_line_open);
			if(shortLine == null){
				shortLine = mMap.addPolyline(options);
				LinearLayout infoLayout = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.view_map_refer_track_info, null);
				TextView min = (TextView) infoLayout.findViewById(R.id.min);
				min.setText(WUtils.getString(R.string.track_gongli, TrackUtil.transM2Km(detailDTO.refre_distance)));
				// The km label sits on the middle map point and needs at least two points; without
				// them shortMarker stays null.
				if(detailDTO.mapPoints.size() >= 2){
					XMarkerOptions markerOptions = new XMarkerOptions()
							.position(detailDTO.mapPoints.get(detailDTO.mapPoints.size()/2).toLatLng())
							.anchor(0.5f, 0.95f)
							.icon(XBitmapDescriptorFactory.fromView(infoLayout));
					shortMarker = mMap.addMarker(markerOptions);
					shortMarker.setClickable(false);
				}
			}else{
				shortLine.setVisible(true);
				if(shortMarker != null){
					shortMarker.setVisible(true);
				}
				
			}
		}else{
			if(shortLine != null){
				vsortLine.setImageResource(R.drawable.track_sort_line_off);
				shortLine.setVisible(false);
				if(shortMarker != null){
					shortMarker.setVisible(false);
				}
			}
		}
		return options;
	}
	
	/**
	 * Decoded once from the raw resource and shared by every normal segment.
	 */
	private static Bitmap arrowBitmap;
	
	public static XPolylineOptions buildNormalPolylineOptions(){
		XPolylineOptions options = new XPolylineOptions();
		if(arrowBitmap == null){
			try (InputStream in = XApplication.getApplication().getResources()
					.openRawResource(R.raw.track_map_arrow_s)) {
				arrowBitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		options.setCustomTexture(XBitmapDescriptorFactory.fromBitmap(arrowBitmap));
		options.setUseTexture(true);
		options.geodesic(true);
		options.width(SystemUtils.dipToPixel(XApplication.getApplication(), 8));
		return options;
	}
	
	public static XPolylineOptions buildShiLianPolylineOptions(){
		XPolylineOptions options = new XPolylineOptions();
		// Alpha 178 of 255 is about 70% opacity.
		options.color(Color.argb(178, 18, 19, 25));
		options.geodesic(true);
		options.setDottedLine(true);
		options.width(SystemUtils.dipToPixel(XApplication.getApplication(), 6));
		return options;
	}
	
	/**
	 * 里程的 地图线
	 */
	protected XPolylineOptions buildMapPolylineOptions(){
		XPolylineOptions options = new XPolylineOptions();
		// Opaque light red, 6 dp wide, for the reference line.
		options.color(Color.argb(255, 255, 99, 99));
		options.geodesic(true);
		options.setDottedLine(true);
		options.width(SystemUtils.dipToPixel(XApplication.getApplication(), 6));
		return options;
	}
	
	/**
	 * A random UUID name keeps copies of the same picked file from overwriting each other.
	 */
	private String generateCameraPath() {
		return FilePaths.getCameraTempFolderPath() + UUID.randomUUID().toString() + ".jpg";
	}
	
	/**
	 * BitmapFactory.decodeFile returns null when the file cannot be decoded.
	 */
	private Bitmap getBitmap(String filePath){
		return BitmapFactory.decodeFile(filePath);
	}
	
	@Override
	public void onUploadFinish() {
		for (UploadFileHandler.FileInfo fileInfo : choosedFileList) {
			costRecordPics.add(mUploadHelper.getUrl(fileInfo.mPath));
			FileHelper.deleteFile(fileInfo.mPath);
		}
		choosedFileList.clear();
		pushEventTrackCostAddEdit();
	}
	
	/**
	 * Sends money, the JSON URL array and the record id, then removes the overlay at once without
	 * waiting for the reply. A successful cost/edit event requests the detail again.
	 */
	private void pushEventTrackCostAddEdit(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("money", costRecord.money);
		params.put("pics", new Gson().toJson(costRecordPics));
		params.put("id", costRecord.id);
		pushEvent("/drivingreimbursement/cost/edit",params);
		ViewGroup parent = (ViewGroup) costViewGroup.getParent();
		parent.removeView(costViewGroup);
	}
	
	/**
	 * Parsed from each detail reply; used by the free_apply launch and by the closed check for the
	 * end marker.
	 */
	private Track track;
	
}
