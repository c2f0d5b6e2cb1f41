/*
 * Shows a grid of work functions that can be started for one client, along with buttons to call
 * the client, navigate to it or close the screen. onCreate asks each ClientWorkExecutePlugin of
 * the current function for a work function id. It keeps the ids that the client's verification
 * state allows, records any plugin-supplied activity class in mMapFunIdToWorkClass, sorts the ids
 * by a fixed order and hands them to CommonAdapter inside a three-column GridAdapterWrapper.
 * Tapping id "8" or "25" first runs server limit checks through pushEvent; their replies arrive in
 * onEventRunEnd and end in checkVisitOrStorePlanLimit. Any other id launches its activity at once,
 * and every launch path reads mClientManage, which onCreate fills from the intent.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XLatLng;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.http.HttpCacheManager;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkExecutePlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ClientManageDetailDoWorkActivity extends BaseActivity implements View.OnClickListener,GridAdapterWrapper.OnGridItemClickListener{
	
	public static final String EXTRA_CLIENT_MANAGE = "client_manage";
	
	@ViewInject(idString="tvCompany")
	TextView mTextViewCompany;
	@ViewInject(idString="tvCall")
	TextView mTextViewCall;
	@ViewInject(idString="tvNavigate")
	TextView mTextViewNavigate;
	@ViewInject(idString="ivClose")
	ImageView mImageViewClose;
	@ViewInject(idString="lv")
	ListView mListView;
	
	private ClientManage mClientManage;
	private CommonAdapter mAdapter;
	
	/**
	 * Maps a work function id to the activity class its plugin supplied; ids with no entry are
	 * opened with FunUtils.launchFillActivity instead.
	 */
	private HashMap<String, Class<?>> mMapFunIdToWorkClass = new HashMap<String, Class<?>>();
	
	/**
	 * Starts the screen with the client as a serializable extra. A null client is ignored, so a
	 * start through here always gives onCreate a client to read without a null check.
	 */
	public static void launch(Activity activity,ClientManage clientManage){
		if(clientManage == null){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_CLIENT_MANAGE, clientManage);
		SystemUtils.launchActivity(activity, ClientManageDetailDoWorkActivity.class, bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fade_in, R.anim.stay);
		FinalActivity.initInjectedView(this);
		
		mClientManage = (ClientManage) getIntent().getSerializableExtra(EXTRA_CLIENT_MANAGE);
		mTextViewCompany.setText(mClientManage.company);
		
		mTextViewCall.setOnClickListener(this);
		mTextViewNavigate.setOnClickListener(this);
		mImageViewClose.setOnClickListener(this);
		
		// Replies for the two limit checks are registered with the ReturnCacheWhenNoNetwork cache
		// type; the plan check is not registered here.
		HttpCacheManager.getInstance().registerCacheHttpEventCode("/client/visit/limit", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
		HttpCacheManager.getInstance().registerCacheHttpEventCode("/patrol/set/limit", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
		
		// Each event code pushed below needs a runner registered under the same code before
		// pushEvent is called with it.
		mEventManager.registerEventRunner("/patrol/Patrol/ClientHasPlan", new SimpleRunner("/patrol/Patrol/ClientHasPlan"));
		mEventManager.registerEventRunner("/client/visit/limit", new SimpleRunner("/client/visit/limit"));
		mEventManager.registerEventRunner("/patrol/set/limit", new SimpleRunner("/patrol/set/limit"));
		
		
		// to do work
		mAdapter = new CommonAdapter();
		{
			String functionId = WUtils.getFunId(this);
			
			List<FunctionInfo> listFunction = new ArrayList<FunctionInfo>();
			FunctionInfo funInfoVisit = null;
			FunctionInfo funInfoStoreSign = null;
			// Per-plugin filtering drops empty ids and ids with no FunctionInfo. The rest are kept
			// only if the client passed verification or the plugin ignores verification.
			for(ClientWorkExecutePlugin plugin:FunctionManager.getFunIdPlugins(functionId, ClientWorkExecutePlugin.class)){
				String id = plugin.getExecuteWorkFunId(functionId);
				if(TextUtils.isEmpty(id)){
					continue;
				}
				FunctionInfo functionInfo = WQApplication.getFunctionInfo(id);
				if(functionInfo != null){
					if(mClientManage.isVerifyPass() || plugin.ignoreVerify()){
						// the store sign function replaces the visit function
						if(functionInfo.getId().equals("8")){
							if(funInfoStoreSign != null){
								continue;
							}
							funInfoVisit = functionInfo;
						}
						if(functionInfo.getId().equals("112")){
							funInfoStoreSign = functionInfo;
							if(funInfoVisit != null){
								listFunction.remove(funInfoVisit);
							}
						}
						listFunction.add(functionInfo);
						Class<?> cls = plugin.getExecuteWorkActivityClass(functionId);
						if(cls != null){
							mMapFunIdToWorkClass.put(id, cls);
						}
					}
				}
			}
			
			// Sets a fixed display order. Ids missing from it get Integer.MAX_VALUE, so they
			// follow all listed ones, and because Collections.sort is stable they keep their
			// plugin order among themselves. For example, "12" (index 3) against "25" (index 2)
			// gives 3 - 2 = 1, so "25" comes first. Indexes here are never negative, so the
			// subtraction cannot overflow.
			final List<String> sorts = new ArrayList<String>();
			sorts.add("8");
			sorts.add("112");
			sorts.add("25");
			sorts.add("12");
			sorts.add("22");
			sorts.add("23");
			sorts.add("18");
			Collections.sort(listFunction, new Comparator<FunctionInfo>() {

				@Override
				public int compare(FunctionInfo lhs, FunctionInfo rhs) {
					int order1 = sorts.indexOf(lhs.getId());
					if(order1 < 0){
						order1 = Integer.MAX_VALUE;
					}
					int order2 = sorts.indexOf(rhs.getId());
					if(order2 < 0){
						order2 = Integer.MAX_VALUE;
					}
					return order1 - order2;
				}
			});
			mAdapter.replaceAll(listFunction);
		}
		GridAdapterWrapper wrapper = new GridAdapterWrapper(mAdapter, 3);
		Drawable d = getResources().getDrawable(R.drawable.main_floder_1);
		// Splits the width left after a 50dip margin and three icons into four equal gaps, using
		// the folder drawable's intrinsic width as the icon size. For example, a 1080px screen,
		// 150px for 50dip and 200px icons give (1080 - 150 - 600) / 4 = 82px. Narrow screens can
		// give a negative value, which is clamped to 0.
		int padding = (XApplication.getScreenWidth() - WUtils.dipToPixel(50) - d.getIntrinsicWidth()*3)/4;
		if(padding < 0){
			padding = 0;
		}
		wrapper.setHorizontalSpace(padding);
		wrapper.setOnGridItemClickListener(this);
		mListView.setAdapter(wrapper);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.clientmanage_activity_dowork;
		baseAttribute.mHasTitle = false;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.stay, R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Calling prefers the cellphone and falls back to the telephone. A missing contact, or
		// both numbers empty, shows the same no-call toast.
		if(id == R.id.tvCall){
			if(mClientManage == null || mClientManage.contact_json == null){
				ToastManager.getInstance(this).show(R.string.clientmanage_detail_do_work_no_call);
			}else{
				if(!TextUtils.isEmpty(mClientManage.contact_json.cellphone)){
					WUtils.showClickPhoneDialog(this, mClientManage.contact_json.cellphone);
				}else if(!TextUtils.isEmpty(mClientManage.contact_json.telephone)){
					WUtils.showClickPhoneDialog(this,mClientManage.contact_json.telephone);
				}else{
					ToastManager.getInstance(this).show(R.string.clientmanage_detail_do_work_no_call);
				}
			}
		}else if(id == R.id.tvNavigate){
			// Navigation needs a client whose coordinates pass WUtils.isLocationEffective. The
			// route is requested to the client's point with its location text, with null as the
			// first location.
			if(mClientManage != null){
				if(WUtils.isLocationEffective(mClientManage.lat, mClientManage.lng)){
					WUtils.requestRoutePlanning(this, null, new XLatLng(mClientManage.lat, mClientManage.lng),mClientManage.location);
				}else{
					mToastManager.show(R.string.clientmanage_no_location);
				}
			}else{
				mToastManager.show(R.string.locating);
			}
		}else if(id == R.id.ivClose){
			finish();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/client/visit/limit")){
			if(event.isSuccess()){
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				int limit = jsonObject.optInt("client_visit_limit_exceeded", 0);
				checkVisitOrStorePlanLimit("8", limit);
			}
		}else if(event.isEventCode("/patrol/set/limit")){
			if(event.isSuccess()){
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				int limit = jsonObject.optInt("patrol_set_limit_exceeded", 0);
				checkVisitOrStorePlanLimit("25", limit);
			}
		}else if(event.isEventCode("/patrol/Patrol/ClientHasPlan")){
			if(event.isSuccess()){
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				boolean hasPlan = jsonObject.optBoolean("has_plan");
				if(hasPlan){
					ToastManager.getInstance().show(R.string.shopinspection_check_plan);
				}else{
					checkClientPatrolSetLimit();
				}
			}
		}
	}

	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View view,
			int pos) {
		// "8" and "25" go through asynchronous checks first. Every other id builds the same client
		// bundle as checkVisitOrStorePlanLimit and launches right away, with the plugin class if
		// one was recorded.
		Object obj = mAdapter.getItem(pos);
		if(obj instanceof FunctionInfo){
			FunctionInfo functionInfo = (FunctionInfo) obj;
			if("8".equals(functionInfo.getId())){
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("cli_id", mClientManage.getId());
				mapParams.put("uid", IMKernel.getLocalUser());
				mapParams.put("type", "2");
				pushEvent("/client/visit/limit", mapParams);
			}else if("25".equals(functionInfo.getId())){
				checkClientHasPlan();
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("cli_id", mClientManage.getId());
				bundle.putString("cli_name", mClientManage.company);
				bundle.putBoolean("can_modify", true);
				bundle.putSerializable("cli_ll", new SerializableLatLng(mClientManage.lat, mClientManage.lng, mClientManage.location));
				Class<?> cls = mMapFunIdToWorkClass.get(functionInfo.getId());
				if(cls == null){
					FunUtils.launchFillActivity(this, functionInfo.getId(), bundle);
				}else{
					FunUtils.launchActivity(this, functionInfo.getId(), cls, bundle);
				}
			}
		}
	}
	
	/**
	 * Is the first step of the "25" flow; its reply decides in onEventRunEnd whether
	 * checkClientPatrolSetLimit runs.
	 */
	private void checkClientHasPlan(){
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("cli_id", mClientManage.getId());
		mapParams.put("uid", IMKernel.getLocalUser());
		pushEvent("/patrol/Patrol/ClientHasPlan", mapParams);
	}
	
	private void checkClientPatrolSetLimit(){
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("cli_id", mClientManage.getId());
		mapParams.put("uid", IMKernel.getLocalUser());
		mapParams.put("type", "2");
		pushEvent("/patrol/set/limit", mapParams);
	}

	/**
	 * Launches the work for funId when limit is 0, using the recorded plugin class if there is
	 * one. Any other limit shows a tip dialog for "8" or "25" and does nothing for other ids.
	 */
	private void checkVisitOrStorePlanLimit(String funId,int limit){
		if(limit == 0){
			Bundle bundle = new Bundle();
			bundle.putString("cli_id", mClientManage.getId());
			bundle.putString("cli_name", mClientManage.company);
			bundle.putBoolean("can_modify", true);
			bundle.putSerializable("cli_ll", new SerializableLatLng(mClientManage.lat, mClientManage.lng,mClientManage.location));
			Class<?> cls = mMapFunIdToWorkClass.get(funId);
			if(cls == null){
				FunUtils.launchFillActivity(this, funId, bundle);
			}else{
				FunUtils.launchActivity(this, funId, cls, bundle);
			}
		}else{
			if("8".equals(funId)){
				showTipDialog(R.string.visit_tip);
			}else if("25".equals(funId)){
				showTipDialog(R.string.store_sign_tip);
			}
		}
	}
	
	/**
	 * Shows a yes/no dialog whose listener only dismisses it, so the tip is informational.
	 */
	private void showTipDialog(int tipTextId){
		showYesNoDialog(R.string.experience_tip_ok, 0, tipTextId, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Builds the grid cell for one FunctionInfo: the folder background comes from its folder icon,
	 * and the solid icon and the name are looked up by id.
	 */
	private class CommonAdapter extends SetBaseAdapter<FunctionInfo>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Unread markers are hidden only when a cell is inflated; recycled cells already had
			// them hidden at their own inflation.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.main_functioninfo);
				
				SimpleViewHolder holder = SimpleViewHolder.get(convertView);
				holder.hide(R.id.tvUnread);
				holder.hide(R.id.ivUnread);
			}
			
			TextView tvFunName = (TextView) convertView.findViewById(R.id.tvName);
			View viewFolder = convertView.findViewById(R.id.viewFolder);
			ImageView ivFolder = (ImageView) viewFolder.findViewById(R.id.ivFolder);
			
			FunctionInfo functionInfo = (FunctionInfo) getItem(position);
			// If either resource lookup throws, the cell falls back to the default folder
			// background and no icon.
			try{
				viewFolder.setBackgroundResource(FunUtils.getFunctionBg(functionInfo.getFolderIcon()));
				ivFolder.setImageResource(FunUtils.getSolidFunIcon(functionInfo.getId()));
			}catch(Exception e){
				e.printStackTrace();
				viewFolder.setBackgroundResource(R.drawable.main_floder_1);
				ivFolder.setImageDrawable(null);
			}
			tvFunName.setText(FunUtils.getFunName(functionInfo.getId()));
			return convertView;
		}
		
	}

}
