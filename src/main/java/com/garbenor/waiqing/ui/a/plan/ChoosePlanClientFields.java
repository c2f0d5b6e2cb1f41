package com.garbenor.waiqing.ui.a.plan;

import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.plan.client.SelectClientActivity;
import com.garbenor.waiqing.ui.common_module.R;

import java.io.Serializable;

/**
 * The clients of a plan or route, chosen for the people of the field named uidKey: on a form the
 * row opens the plan's client chooser (SelectClientActivity) for those people ("choose_uid"),
 * with the clients already chosen; until some are chosen the row shows the empty tip.
 */
public class ChoosePlanClientFields extends SimpleFieldsItem implements FillActivity.LaunchActivityInfoItemIntercepter{

	private String			mUidKey;
	private int				mEmptyTipId;
	private FillActivity	mActivity;
	
	public ChoosePlanClientFields(String id, String uidKey) {
		super(id);
		mUidKey = uidKey;
	}
	
	public ChoosePlanClientFields setEmptyTip(int stringId){
		mEmptyTipId = stringId;
		return this;
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		mActivity = activity;
		setFillInfoBuilder(new FillActivity.FillInfoBuilder().canEmpty(isCanEmpty())
				.launchClass(SelectClientActivity.class).idPlugin(this));
		super.onBuildFillItem(activity, adapter);
		InfoItem item = adapter.findInfoItemById(getId());
		if(item != null && mEmptyTipId != 0 && activity.getFindResult(getId()) == null){
			item.info(activity.getString(mEmptyTipId));
		}
	}

	@Override
	public boolean onInterceptLaunchActivityInfoItem(Intent intent, FillActivity.InfoItemLaunchInfo launchInfo, InfoItem infoItem) {
		DataContext people = mActivity.getFindResult(mUidKey);
		if(people == null || TextUtils.isEmpty(people.getId())){
			ToastManager.getInstance(mActivity).show(mActivity.getString(R.string.plan_choose_excutor_first));
			return true;
		}
		ActivityValueTransfer.addHttpMapValue(intent, "choose_uid", people.getId());
		if(launchInfo.mFindResult != null && launchInfo.mFindResult.object instanceof Serializable){
			intent.putExtra("data", (Serializable)launchInfo.mFindResult.object);
		}
		return false;
	}
}
