/*
 * Lists one client's inspection records, loaded through "/patrol/Patrol/NewRecordList" with the
 * client id sent as cli_id. The id is read from the intent before super.onCreate, so it is set if
 * the base setup calls onInitPullToRefreshPlugin, which hands it to the client plugin. Each
 * refresh's JSON supplies the client name and record count shown by that plugin. Each row shows
 * the inspector, date and department, plus a bound draft value for the local user's records.
 * Tapping a row opens the fill screen for that record.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.draft.DraftGroupValueLoaderActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInspectionRecordClientActivity extends PullToRefreshActivity{
	
	/**
	 * Created by onCreateAdapter, then filled by the load plugin and handed to the sign handler.
	 */
	private ShopInspectionHistoryAdapter mShopInspectionHistoryAdapter;
	private String cli_id;
	/**
	 * Set in onInitPullToRefreshPlugin. onOneRefreshEventEnd uses it without a null check, so it
	 * must exist before the first refresh ends.
	 */
	private ClientWorkListActivityPlugin mClientBusinessPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		cli_id = getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/patrol/Patrol/NewRecordList",
				new SimpleGetListRunner<ShopInspectionRecord>(
						"/patrol/Patrol/NewRecordList", ShopInspectionRecord.class));
		setNoResultTextId(R.string.shopinspection_record_no_result);
		// IdLoadEventParamProvider sends this client's id under the key "cli_id" on every load.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mShopInspectionHistoryAdapter)
				.setLoadEventCode("/patrol/Patrol/NewRecordList")
				.setLoadEventParamProvider(
					new SimplePullToRefreshPlugin.IdLoadEventParamProvider(cli_id)
					.setIdHttpKey("cli_id")));
		registerActivityEventHandlerEx("/Patrol/Sign", 
				new ShopInspectionRecordItemRefreshActivityEventHandler(mShopInspectionHistoryAdapter));
	}
	

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.shopinsepction_history;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		
	}




	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		// Takes the name from "name", falling back to "cli_name" when that is null or empty.
		String cliName = getIntent().getStringExtra("name");
		if(TextUtils.isEmpty(cliName)){
			cliName = getIntent().getStringExtra("cli_name");
		}
		String clientFunId = ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this));
		mClientBusinessPlugin = new ClientWorkListActivityPlugin(clientFunId, cli_id, cliName);
		mClientBusinessPlugin.setWorkText(getString(R.string.shopinspection));
		registerPlugin(mClientBusinessPlugin);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The assignment keeps a field reference for the load plugin and the sign handler.
		return mShopInspectionHistoryAdapter = new ShopInspectionHistoryAdapter(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item,
			View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof ShopInspectionRecord){
			ShopInspectionRecord data = (ShopInspectionRecord) item;
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class,
					ShopInspectionUtils.buildPatrolSettingId(
							ShopInspectionUtils.buildFillBundle(data.getId(),data.time,data.cli_id,data.uid),data.patrol_setting_id));
		}
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		JSONObject json = event.findReturnParam(JSONObject.class);
		if(json != null){
			try {
				// cli_name and num must both be present. A missing key throws JSONException, which
				// is only logged, and a missing cli_name also leaves the count unchanged. With num
				// 5, the view shows shopinsepction_history_num formatted with 5.
				String cliName = json.getString("cli_name");
				mClientBusinessPlugin.setClientName(cliName);
				TextView tv = mClientBusinessPlugin.getBusinessInfoTextView();
				int num = json.getInt("num");
				tv.setText(WUtils.getString(R.string.shopinsepction_history_num, num));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	class ShopInspectionHistoryAdapter extends SetBaseAdapter<ShopInspectionRecord>{

		/**
		 * Draft loader for the "store_draft" group, used to bind draft values to row name views.
		 */
		DraftGroupValueLoaderActivityPlugin mDraftGroupValueLoader;
		public ShopInspectionHistoryAdapter(BaseActivity activity) {
			mDraftGroupValueLoader = new DraftGroupValueLoaderActivityPlugin(activity, "store_draft");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(),
						R.layout.shopinspection_adapter_history);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ShopInspectionRecord data = (ShopInspectionRecord) getItem(position);
			XApplication.setBitmap(holder.mIvAvatar, data.avatar,R.drawable.avatar_user);
			// The name line is the user name, a comma and two spaces, the formatted date, then the
			// inspection word.
			StringBuffer buffer = new StringBuffer(data.user_name)
					.append(",  "+DateFormatUtils.formatBarsYMd(data.time)+WUtils.getString(R.string.shopinspection));
			holder.mTvName.setText(buffer);
			// Only the local user's rows are bound to a draft group, keyed by record id and the
			// record day's midnight second. Other rows are unbound, because a recycled view may
			// still carry an earlier row's binding.
			if(IMKernel.isLocalUser(data.uid)){
				mDraftGroupValueLoader.bindView(
						holder.mTvName, ShopInspectionUtils.getDraftGroupId(data.getId(),WUtils.getDayZeroClockSecond(data.time))
						);
			}else{
				mDraftGroupValueLoader.removeBindView(holder.mTvName);
			}
			holder.mTvDepart.setText(data.dept_name);
			ShopInspectionUtils.updateShopInspectionBottom(holder.mLayoutBottom, data);
			return convertView;
		}
		
		private class ViewHolder{
			@ViewInject(idString = "ivAvatar")
			ImageView mIvAvatar;
			@ViewInject(idString = "tvName")
			TextView mTvName;
			@ViewInject(idString = "tvDepart")
			TextView mTvDepart;
			@ViewInject(idString = "layoutBottom")
			View mLayoutBottom;
		}
	}
	
	
}
