/*
 * Registers the clock-in function with the app and then serves it through several plugin roles
 * from one instance. The static block builds the single configuration for function id "1", and its
 * constructor puts the managers and this object into `XApplication`, registers it as a plugin for
 * that id, and sets default texts for the clock-in variables. At runtime the same object does
 * several jobs: it adds staff and status filters to list screens, opens a record detail from a
 * bundle, and supplies fixed icons for the track map and timeline. It also adds go-on and go-off
 * work buttons to the function card, and cancels punch alarms when an IM notice drops function
 * "1".
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.daka.autopunch.AutoDakaManager;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaStatusFilterItemPlugin;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaStatusFilterItemSortPlugin;
import com.garbenor.waiqing.ui.daka.plugin.DakaBaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.locus.BusinessDataGroup;
import com.garbenor.waiqing.ui.locus.BusinessInfo;
import com.garbenor.waiqing.ui.locus.LocusBusinessUIPlugin;

import java.util.List;

import org.json.JSONObject;

public class DakaFunctionConfiguration extends FunctionConfiguration implements LocusBusinessUIPlugin,FunctionCardProvider,IMNoticePlugin,
CustomJSFunPluginCreatorPlugin{
	static {
		// Runs once when the class loads, so the constructor's manager and plugin registrations
		// happen at that point; the second argument is the tab activity opened for function "1".
		WQApplication.registerFunctionInfo(R.string.fun_daka, R.drawable.main2_icon_1, R.drawable.main_floder_1, 
			new DakaFunctionConfiguration("1", Daka2Activity.class)
			.setUseSimpleRemoteUI(true, 0));
	}

	public DakaFunctionConfiguration(String funId, Class<?> tabClass) {
		super(funId, tabClass);
		
		// Every construction adds a fresh `DakaManager` and this object again, so only the single
		// instance made in the static block should exist.
		XApplication.addManager(new DakaManager());
		XApplication.addManager(AutoDakaManager.getInstance());
		XApplication.addManager(this);
		// Registered under funId, so per-function plugin lookups for that id can return this
		// object.
		FunctionManager.registerFunIdPlugin(funId, this);
		
		//外勤文件中添加关于打卡的变量
		CustomTextManager instance = CustomTextManager.getInstance();
		// Maps each custom-text variable key to its default string resource.
		instance.addVarDefaultStringId("shangban", R.string.var_shangban);
		instance.addVarDefaultStringId("xiaban", R.string.var_xiaban);
		instance.addVarDefaultStringId("daka", R.string.var_daka);
		instance.addVarDefaultStringId("kaoqin", R.string.var_kaoqin);
		instance.addVarDefaultStringId("qingjia", R.string.var_qingjia);
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity,List<FilterItem> listFilterItems) {
		// The base filters are added first, then the staff filter, and the status filter is added
		// last so it appears after the others.
		super.onCreateFilterItems(activity, listFilterItems);
		// The staff filter can pick a user or a department, chosen through `OrgActivity`, and
		// sends them under the "uid_str" and "dept_str" request keys.
		listFilterItems.add(new StaffFilterItem().setChooseDept(true)
				.setUserHttpKey("uid_str").setDeptHttpKey("dept_str")
				.setLaunchClass(OrgActivity.class));
		// Each status code is the value sent under "status" with its label resource; plugin codes
		// are appended after the built-in ones.
		MultiItemFilterItem itemFilter = new MultiItemFilterItem("status", R.string.status)
			.addInfoItem("4", R.string.daka_late)
			.addInfoItem("5", R.string.daka_leave_early)
			.addInfoItem("3", R.string.daka_not_checkin)
			.addInfoItem("6", R.string.daka_time_error)
			.addInfoItem("7", R.string.daka_loc_error)
			.addInfoItem("9", R.string.daka_tune_off);
		List<DakaStatusFilterItemPlugin> listplugins = FunctionManager.getFunIdPlugins(getFunId(), DakaStatusFilterItemPlugin.class);
		for(DakaStatusFilterItemPlugin plugin:listplugins){
			itemFilter.addInfoItem(String.valueOf(plugin.getType()), plugin.getFilterName());
		}
		// Sort plugins run only after all plugin items are added, each receiving the item list in
		// turn.
		List<DakaStatusFilterItemSortPlugin> listplugins1 = FunctionManager.getFunIdPlugins(getFunId(), DakaStatusFilterItemSortPlugin.class);
		for(DakaStatusFilterItemSortPlugin plugin:listplugins1){
			plugin.sort(itemFilter.getInfoItems());
		}
		listFilterItems.add(itemFilter);
	}
	
	@Override
	protected void onLaunchDetailActivity(Activity activity, Bundle bundle) {
		// A missing "time" key reads as 0, so nothing opens; a value such as 1500000 opens the
		// detail with 1500, the millisecond value divided by 1000.
		long time = bundle.getLong("time");
		if(time>0){
			final long clockintime = time/1000;
			CheckInRecordDetailActivity.launch(activity,clockintime, bundle.getString("uid"));
		}
	}
	
	@Override
	public int getMapMarkerResId(BusinessInfo info) {
		return R.drawable.selector_track_map2_green;
	}

	@Override
	public int getMapMarkerTextSelectColor(BusinessInfo info) {
		return 0xFF98CB60;
	}

	@Override
	public int getListModeIcon(BusinessInfo info) {
		return R.drawable.track_timeline_punch;
	}

	@Override
	public int getGroupDataIcon(BusinessDataGroup group) {
		return R.drawable.main2_icon_1;
	}
	
	/**
	 * Each button builds a new bundle on click, so the punch type never carries over between
	 * clicks; the activity is captured final for the listeners.
	 */
	@Override
	public void onCreateFunctionCardButtonInfo(final String funId,final BaseActivity activity, List<FunctionCardButtonInfo> list) {
		list.add(new FunctionCardButtonInfo(activity.getString(R.string.go_on_work),new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bdl = new Bundle();
				bdl.putInt("auto_punch_type", Daka2Activity.AUTO_PUNCH_DUTY_TYPE);
				launchActivity(activity, Daka2Activity.class, bdl);
			}
		}));
		list.add(new FunctionCardButtonInfo(activity.getString(R.string.go_off_work),new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bdl = new Bundle();
				bdl.putInt("auto_punch_type", Daka2Activity.AUTO_PUNCH_OFF_DUTY_TYPE);
				launchActivity(activity, Daka2Activity.class, bdl);
			}
		}));
	}

	@Override
	public CharSequence getFillText(boolean single) {
		return super.getFillText(single);
	}
	
	@Override
	public void onHandleIMNotice(IMNotice notice) {
		// Only "fun_changed" notices are handled; their content is JSON with a "fun_list" array of
		// function ids.
		if("fun_changed".equals(notice.mType)){
			try {
				JSONObject json = new JSONObject(notice.mContent);
				List<String> funlist = JsonParseUtils.parseStringArray(json, "fun_list");
				// When "1" is missing from the list, both the down and up punch alarms are
				// cancelled; when it is present, nothing changes.
				boolean changedaka = funlist.contains("1");
				if(!changedaka){
					DakaUtils.cancelAllDownDakaAlarm();
					DakaUtils.cancelAllUpDakaAlarm();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public BaseCustomJSFunPlugin create(BaseActivity act) {
		// A new plugin is created on every call.
		return new DakaBaseCustomJSFunPlugin();
	}
	
	@Override
	public boolean canLaunchDetail(String funid,BusinessDataGroup group) {
		// Detail launch is allowed for every group.
		return true;
	}
	
	@Override
	public String getFunName() {
		return null;
	}
}
