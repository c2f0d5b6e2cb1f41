/*
 * Runs the shop-inspection form row where the local user signs arrival at and departure from a
 * store, and shows the recorded sign times. FillActivityPlugin is created in onBuildFillItem and
 * attached to the activity. It blocks other rows until a store is chosen and arrival is signed,
 * and it turns taps or the launch intent into a sign request. A request first pushes the
 * "event_check_can_sign" event. When that event succeeds, StoreSignActivity opens, and its result
 * is merged into a SignInfo held in this row's DataContext. SignViewProvider then redraws the row
 * from that SignInfo, and reads mFillPlugin and mPatrolParamsProvider, which both inner classes
 * share.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.SimpleDialogClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.shopinspection.util.ClickUtil;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.drawable.ColorMatrixBitmapDrawable;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SignFieldsItem extends FieldsItem {
	
	/**
	 * Id of the store-choosing row. Its DataContext must exist before any sign, and its
	 * SerializableLatLng item is passed to StoreSignActivity as the store position.
	 */
	private String mClientFieldsId;
	/**
	 * Assigned in onBuildFillItem and passed to SignViewProvider. getView calls isSelf on it, so
	 * rows are only drawn after this build step.
	 */
	private FillActivityPlugin mFillPlugin;
	private PatrolParamsProvider mPatrolParamsProvider;
	private OnPatCliIdListener mOnPatCliIdListener;
	
	public SignFieldsItem(String id,String clientFieldsId,PatrolParamsProvider patrolParamsProvider,
			OnPatCliIdListener onPatCliIdListener){
		super(id);
		mClientFieldsId = clientFieldsId;
		// Lets saved properties be rebuilt into a SignInfo-backed DataContext, through
		// SignInfoValuesDataContextCreater.
		setValuesDataContextCreator(new SignInfoValuesDataContextCreater());
		mPatrolParamsProvider = patrolParamsProvider;
		mOnPatCliIdListener = onPatCliIdListener;
	}
	
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		// The single plugin instance is the view click listener, the id plugin and the launch
		// provider, so all of them share one activity reference.
		mFillPlugin = new FillActivityPlugin();
		new FillActivity.FillItemBuilder(buildInfoItem(ItemUIType.Fill)
				.viewProvider(new SignViewProvider(mFillPlugin)))
			.idPlugin(mFillPlugin)
			.launchProvider(mFillPlugin)
			.build(adapter, activity);
	}
	
	private class FillActivityPlugin extends ActivityPlugin<ShopInspectionFillActivity>
			implements DataContextEmptyChecker,View.OnClickListener,FillActivity.InfoItemLaunchProvider,
			FillActivity.LaunchActivityResultHandler,FillActivity.CheckShowCancelFillDialogPlugin,
			FillActivity.LaunchInfoItemPreConditionHandler,BaseActivity.ActivityEventHandler{

		/**
		 * Returns true to stop the row with the given id from launching. The checks run in order:
		 * the store row itself is never blocked, then the store must be chosen, then arrival must
		 * be signed (with a dialog offering to sign it), and last every
		 * CheckModuleCanLauncherPlugin must agree.
		 */
		@Override
		public boolean onHandleLaunchInfoItemPreCondition(String id) {
			// the store row's own chooser is where the store is chosen
			if(mClientFieldsId.equals(id)){
				return false;
			}
			if(checkClientEmpty()){
				return true;
			}
			// An empty sign row means arrival is not recorded yet. The listener is bound to the
			// negative button of the reversed dialog, and that button starts an arrival sign.
			if(mActivity.checkEmpty(SignFieldsItem.this.getId())){
				WUtils.showBtnReverseDialog(mActivity, R.string.store_arrival_sign, R.string.no, R.string.store_dialog_msg_sign, 
						new SimpleDialogClickListener(DialogInterface.BUTTON_NEGATIVE){

							@Override
							public void onBtnClicked(DialogInterface dialog) {
								requestSign("1");
							}
				});
				return true;
			}
			// The &= means one false result blocks the launch. With no such plugins registered the
			// flag stays true and nothing is blocked. For example, results true then false give
			// false, so the method returns true.
			boolean all_canlauncher_ready = true;
			for(CheckModuleCanLauncherPlugin plugin : mActivity.getPlugins(CheckModuleCanLauncherPlugin.class)){
				all_canlauncher_ready &= plugin.checkModuleCanLauncher(id);
			}
			return !all_canlauncher_ready;
		}
		
		@Override
		protected void onAttachActivity(ShopInspectionFillActivity activity) {
			super.onAttachActivity(activity);
			// Locating starts as soon as the plugin attaches, because launchSignActivityEx later
			// reads getCurrentLocation.
			activity.requestLocate();
			// Maps the event code to a runner for the "/Patrol/Sign" path and subscribes this
			// plugin to the event's end. onDestroy removes only the handler.
			AndroidEventManager.getInstance().registerEventRunner("event_check_can_sign", new SimpleRunner("/Patrol/Sign"));
			mActivity.registerActivityEventHandler("event_check_can_sign", this);
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			mActivity.unregisterActivityEventHandler("event_check_can_sign", this);
		}

		@Override
		public boolean onCheckEmpty(DataContext object) {
			if(object == null){
				return true;
			}
			SignInfo signInfo = object.getItem(SignInfo.class);
			if(signInfo == null){
				return true;
			}
			// Only the arrival time decides emptiness, so a row with arrival but no leave counts
			// as filled.
			return signInfo.arrive_shop_time <= 0;
		}
		
		public boolean isSignType(String type){
			return type.equals(mActivity.getIntent().getStringExtra("sign_type"));
		}

		@Override
		public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo, InfoItemAdapter.InfoItem infoItem,
				View clickView, FillActivity activity) {
			// Auto-signing happens only when the activity was opened neither by init nor by a
			// click. A missing "sign_type" extra means arrival ("1"), "2" does nothing, and any
			// other value is requested as given.
			if(!mActivity.isLaunchFromInit() && !mActivity.isLaunchFromClick()){
				if(checkClientEmpty()){
					return;
				}
				String type = mActivity.getIntent().getStringExtra("sign_type");
				if(!TextUtils.isEmpty(type)){
					if(!"2".equals(type)){
						requestSign(type);
					}
				}else{
					requestSign("1");
				}
			}
		}

		@Override
		public void onClick(View v) {
			// Arrival needs only a chosen store. Leave runs the full precondition with this row's
			// own id, so it also needs arrival signed and every module plugin ready.
			if(v.getId() == R.id.viewArrival){
				if(checkClientEmpty()){
					return;
				}
				requestSign("1");
			}else if(v.getId() == R.id.viewLeave){
				if(onHandleLaunchInfoItemPreCondition(SignFieldsItem.this.getId())){
					return;
				}
				requestSign("2");
			}else if(v.getId() == R.id.viewArrivalInfo){
				launchSignDetailActivity("1");
			}else if(v.getId() == R.id.viewLeaveInfo){
				launchSignDetailActivity("2");
			}
		}
		
		private void requestSign(String type){
			launchSignActivity(type);
		}
		
		public boolean checkClientEmpty(){
			if(mActivity.getDataContext(mClientFieldsId) == null){
				WUtils.showBtnReverseDialog(mActivity, R.string.clientmanage_choose_client, R.string.no,
						R.string.store_dialog_msg_choose_client, new SimpleDialogClickListener(DialogInterface.BUTTON_NEGATIVE){

							@Override
							public void onBtnClicked(DialogInterface dialog) {
								mActivity.requestLaunchInfoItem(mClientFieldsId, null);
							}
				});
				return true;
			}
			return false;
		}
		
		/**
		 * Launching is two-step. After the fast-click guard, only the local user may sign, and an
		 * arrival sign needs the patrol day to be today. day_time is in seconds, so it is
		 * multiplied by 1000 to give milliseconds. The actual launch waits for onHandleEventEnd.
		 */
		public void launchSignActivity(final String type){
			if(ClickUtil.clickTooFast()){
				return;
			}
			if(isSelf()){
				if("1".equals(type)){
					PatrolParams patrolParams = mPatrolParamsProvider.getPatrolParams();
					if(!DateUtils.isToday(patrolParams.day_time * 1000L)){
						mActivity.showYesNoDialog(R.string.sure, 0,
								R.string.store_sign_arrival_not_today, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						return;
					}
				}
				// This map becomes event parameter 0, and onHandleEventEnd reads "type" back from
				// it to know which sign to open.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mode", "1");
				final PatrolParams patrolParams = mPatrolParamsProvider.getPatrolParams();
				map.put("type", type);
				map.put("cli_id", patrolParams.cli_id);
				ShopInspectionUtils.patrolParamsToHashMap(patrolParams,map);
				mActivity.pushEvent("event_check_can_sign", map);
			}
		}
		
		private static final String EVENT_CHECK_CAN_SIGN = "event_check_can_sign";
		
		/**
		 * Every caller path runs checkClientEmpty before requesting a sign, so the store row's
		 * DataContext is expected to be present here. The request code ties the result back to
		 * this row, so onLaunchActivityResult receives it.
		 */
		private void launchSignActivityEx(String type){
			Bundle b = StoreSignActivity.buildLaunchBudle(
					type, 
					mActivity.getDataContext(mClientFieldsId).getItem(SerializableLatLng.class), 
					mPatrolParamsProvider.getPatrolParams());
			StoreSignActivity.buildLocationValues(b, mActivity.getCurrentLocation());
			SystemUtils.launchActivityForResult(mActivity, StoreSignActivity.class, 
					b, mActivity.getInfoItemLaunchInfoRequestCode(SignFieldsItem.this.getId()));
		}
		
		@Override
		public void onHandleEventEnd(Event event, BaseActivity activity) {
			// On success the echoed type opens the sign screen. On failure only the one errorid
			// compared below produces a dialog, which offers StoreSignActivity.launchSignLast with
			// the ids taken from the error JSON. Other failures show nothing here.
			if(event.isEventCode(EVENT_CHECK_CAN_SIGN)){
				if(event.isSuccess()){
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) event.getParamAtIndex(0);
					String type = map.get("type");
					if(!TextUtils.isEmpty(type)){
						launchSignActivityEx(type);
					}
				}else{
					JSONObject jsonCancle = event.findReturnParam(JSONObject.class);
					String errorId = jsonCancle == null ? null : jsonCancle.optString("errorid");
					if("11100".equals(errorId)){
						final String error = jsonCancle.optString("error");
						final String pat_cli_id = jsonCancle.optString("pat_cli_id");
						final String cli_id = jsonCancle.optString("cli_id");
						final long day_time = jsonCancle.optLong("day_time");
						final String patrol_setting_id = jsonCancle.optString("patrol_setting_id");
						mActivity.showYesNoDialog(R.string.store_leave_sign, R.string.no, error, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(which == DialogInterface.BUTTON_POSITIVE){
									// The dialog can be answered after the activity has gone or is
									// finishing, so the launch is skipped in that case.
									if(mActivity == null || mActivity.isFinishing()){
										return;
									}
									StoreSignActivity.launchSignLast(pat_cli_id, cli_id, day_time, patrol_setting_id,  mActivity);
								}
							}
						});
					}
				}
			}
		}
		
		/**
		 * Builds a new DataContext from the store's id and display text, carrying this row's
		 * SignInfo, and passes the store's own object as "cli_location". Nothing opens while no
		 * sign data exists.
		 */
		public void launchSignDetailActivity(String type){
			DataContext clientDc = mActivity.getDataContext(mClientFieldsId);
			DataContext data = new DataContext(clientDc.getId(),clientDc.showString);
			DataContext signDataContext = mActivity.getDataContext(SignFieldsItem.this.getId());
			if(signDataContext != null){
				data.setItem(signDataContext.getObject());
				Bundle b = new Bundle();
				b.putSerializable("data", data);
				b.putSerializable("cli_location", clientDc.getObject());
				b.putString("type", type);
				SystemUtils.launchActivity(mActivity, StoreSignDetailActivity.class, b);
			}
		}
		
		/**
		 * The signer is the user whose "uid" extra the activity was opened with, and only that
		 * user sees active sign buttons.
		 */
		public boolean isSelf(){
			return IMKernel.isLocalUser(mActivity.getIntent().getStringExtra("uid"));
		}

		@Override
		public boolean onLaunchActivityResult(Intent data) {
			mActivity.setResult(Activity.RESULT_OK);
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>)data.getSerializableExtra("sign");
			if(TextUtils.isEmpty(mPatrolParamsProvider.getPatCliId())){
				if(mOnPatCliIdListener != null){
					mOnPatCliIdListener.onPatCliIdCreated(map.get("id"),map);
				}
			}
			DataContext signDc = mActivity.getDataContext(SignFieldsItem.this.getId());
			if(signDc == null){
				// A row signed for the first time has no context yet, so one is made with an empty
				// id.
				signDc = new DataContext("");
			}
			if(signDc.getObject() == null){
				try {
					SignInfo signInfo = JsonParseUtils.buildObject(SignInfo.class, JsonParseUtils.safePutMapToJsonObject(null, map));
					signDc.setItem(signInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				SignInfo signInfo = signDc.getItem(SignInfo.class);
				JsonParseUtils.parseAll(JsonParseUtils.safePutMapToJsonObject(null, map), signInfo);
			}
			mActivity.setDataContextUpdateUI(SignFieldsItem.this.getId(), signDc);
			return true;
		}

		@Override
		public boolean onCheckShowCancelFillDialog() {
			// Leaving the form never asks for confirmation on account of this row.
			return false;
		}
		
		
	}
	
	private class SignViewProvider implements InfoItemAdapter.FillItemViewProvider{
		
		private View.OnClickListener mListener;
		
		public SignViewProvider(View.OnClickListener l){
			mListener = l;
		}

		/**
		 * Inflates once and wires the row and all four clickable parts to the plugin. Visibility
		 * and colors are then reset from SignInfo on every bind, because views are reused.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int pos, InfoItemAdapter.InfoItem item,View view,ViewGroup parent, InfoItemAdapter adapter) {
			if(view == null){
				view = SystemUtils.inflate(parent.getContext(), R.layout.shopinspection_fields_sign);
				view.setOnClickListener(mListener);
				SimpleViewHolder holder = SimpleViewHolder.get(view);
				holder.findView(R.id.viewArrival).setOnClickListener(mListener);
				holder.findView(R.id.viewLeave).setOnClickListener(mListener);
				holder.findView(R.id.viewArrivalInfo).setOnClickListener(mListener);
				holder.findView(R.id.viewLeaveInfo).setOnClickListener(mListener);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(view);
			// With no sign data, both buttons show, arrival in red and leave in gray.
			if(item.mDataContext == null || item.mDataContext.getItem(SignInfo.class) == null){
				holder.setVisible(R.id.viewArrivalInfo, View.GONE);
				holder.setVisible(R.id.viewLeaveInfo, View.GONE);
				holder.setVisible(R.id.viewArrival, View.VISIBLE);
				holder.setVisible(R.id.viewLeave, View.VISIBLE);
				holder.setVisible(R.id.viewUnArrival, View.GONE);
				holder.setVisible(R.id.viewUnLeave, View.GONE);
				holder.findView(R.id.viewArrival).setBackgroundResource(R.drawable.btn2_oval_red);
				holder.findView(R.id.viewLeave).setBackgroundResource(R.drawable.btn2_oval_gray);
			}else{
				SignInfo signInfo = item.mDataContext.getItem(SignInfo.class);
				updateSignInfo(holder, signInfo.arrive_shop_time, signInfo.arrive_shop_offset, 
						R.id.viewArrival, R.id.viewArrivalInfo, R.id.viewUnArrival, R.id.tvUnArrival, R.drawable.btn2_icon_arrive, 
						R.id.tvArrivalTime, R.id.tvArrivalOffset);
				updateSignInfo(holder, signInfo.leave_shop_time, signInfo.leave_shop_offset, 
						R.id.viewLeave, R.id.viewLeaveInfo, R.id.viewUnLeave, R.id.tvUnLeave, R.drawable.btn2_icon_leave, 
						R.id.tvLeaveTime, R.id.tvLeaveOffset);
				// For the signer, the leave button turns red once arrival is recorded.
				if(mFillPlugin.isSelf()){
					holder.findView(R.id.viewLeave).setBackgroundResource(signInfo.arrive_shop_time > 0 ? R.drawable.btn2_oval_red : R.drawable.btn2_oval_gray);
				}
				try {
					PatrolParams patrolParams = mPatrolParamsProvider.getPatrolParams();
					if(patrolParams != null){
						TextView tvArrivalName = (TextView) holder.findView(R.id.tvArrivalName);
						TextView tvLeaveName = (TextView) holder.findView(R.id.tvLeaveName);
						// A name turns red only when its range check is on and the parsed offset
						// exceeds the limit. For example, a range of 500 with an offset of "620.5"
						// gives red, while "-1" gives blue. A null or non-numeric offset throws,
						// is caught, and leaves earlier colors in place.
						tvArrivalName.setTextColor(((patrolParams.is_sign_in_range && Double.parseDouble(signInfo.arrive_shop_offset) > patrolParams.sign_in_range) ? Color.RED : Color.BLUE));
						tvLeaveName.setTextColor((patrolParams.is_sign_out_range && Double.parseDouble(signInfo.leave_shop_offset) > patrolParams.sign_out_range) ? Color.RED : Color.BLUE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return view;
		}
		
		/**
		 * The parameter names do not match their use. unLaunchViewId is the sign button,
		 * launchViewId is the info panel, and signViewId is the placeholder other users see. A
		 * positive time shows the panel with the formatted time, plus a distance line when the
		 * offset is valid.
		 */
		public void updateSignInfo(SimpleViewHolder holder,long time,String offset,int unLaunchViewId,int launchViewId,
				int signViewId,int tvSignId,int tvSignIcon,int timeId,int offsetId){
			if(time > 0){
				holder.setVisible(signViewId, View.GONE);
				holder.setVisible(launchViewId, View.VISIBLE);
				holder.setVisible(unLaunchViewId, View.GONE);
				holder.setText(timeId, DateFormatUtils.formatBarsYMdHm(time));
				if(hasOffset(offset)){
					holder.setVisible(offsetId, View.VISIBLE);
					holder.setText(offsetId, WUtils.getString(R.string.clientvisit_dis) + offset + WUtils.getString(R.string.mi));
				}else{
					holder.setVisible(offsetId, View.GONE);
				}
			}else{
				holder.setVisible(launchViewId, View.GONE);
				if(mFillPlugin.isSelf()){
					holder.setVisible(signViewId, View.GONE);
					holder.setVisible(unLaunchViewId, View.VISIBLE);
					holder.findView(unLaunchViewId).setBackgroundResource(R.drawable.btn2_oval_red);
				}else{
					holder.setVisible(signViewId, View.VISIBLE);
					holder.setVisible(unLaunchViewId, View.GONE);
					holder.findView(signViewId).setBackgroundResource(0);
					((TextView)holder.findView(tvSignId)).setCompoundDrawablesWithIntrinsicBounds(null, 
							new ColorMatrixBitmapDrawable(tvSignIcon,	0xffaaaaaa),
							null, null);
				}
			}
		}
		
	}
	
	/**
	 * An offset counts as absent when it is empty or the value "-1", so the distance line is
	 * hidden.
	 */
	static boolean hasOffset(String offset){
		return !TextUtils.isEmpty(offset) && !"-1".equals(offset);
	}
	
	/**
	 * Filled by field name from the sign result map or from saved properties. A time above zero
	 * means that sign happened, and list fields start as empty lists, not null.
	 */
	public static class SignInfo implements Serializable{
		
		private static final long serialVersionUID = 1L;

		public boolean is_force_arrive;
		public boolean is_force_leave;
		
		public long arrive_shop_time;
		public String arrive_shop_loc;
		public String arrive_shop_offset;
		public String arrive_shop_explain;
		/**
		 * listItem names the element type that JsonParseUtils uses when filling the list.
		 */
		@JsonAnnotation(listItem=String.class)
		public List<String> pic = Collections.emptyList();
		
		@JsonAnnotation(listItem=CustomFields.class)
		public List<CustomFields> ext_field = Collections.emptyList();
		
		@JsonAnnotation(listItem=CustomFields.class)
		public List<CustomFields> ext_field_leave = Collections.emptyList();
		
		public long leave_shop_time;
		public String leave_shop_loc;
		public String leave_shop_offset;
		public String leave_shop_explain;
		
		public boolean hasArrivalOffset(){
			return hasOffset(arrive_shop_offset);
		}
		
		public boolean hasLeaveOffset(){
			return hasOffset(leave_shop_offset);
		}
	}
	
	/**
	 * Wraps the restored SignInfo in a DataContext with an empty id, the same way
	 * onLaunchActivityResult does for a first sign.
	 */
	static class SignInfoValuesDataContextCreater implements ValuesDataContextCreator{
		
		@Override
		public DataContext createDataContext(Propertys propertys) {
			DataContext dc = new DataContext("");
			dc.setItem(propertys.toObject(SignInfo.class));
			return dc;
		}
	}
	
	/**
	 * Called from onLaunchActivityResult only while the provider still has no pat_cli_id, with the
	 * id from the returned map.
	 */
	public interface OnPatCliIdListener{
		void onPatCliIdCreated(String pat_cli_id,HashMap<String, String> map);
	}
	
	/**
	 * Any activity plugin of this type can veto launching a row by returning false.
	 */
	public interface CheckModuleCanLauncherPlugin extends ActivityBasePlugin{
		boolean checkModuleCanLauncher(String infoItem);
	}

	
}
