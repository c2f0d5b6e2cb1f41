/*
 * Binds each ShopInspectionRecord to a recycled row layout: the avatar, a name line made of user
 * and day, the client, the department and a bottom area drawn by ShopInspectionUtils. Rows of the
 * local user are also bound to a draft-group loader, so a draft mark can appear next to the name.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.draft.DraftGroupValueLoaderActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * The inspection records of the record list: who inspected which store on which day, with the
 * arrival and leave times, their offsets and the orders taken (ShopInspectionUtils
 * .updateShopInspectionBottom). The local user's records show their store draft marks.
 */
public class ShopInspectionRecordAdapter extends SetBaseAdapter<ShopInspectionRecord> {

	/**
	 * A single loader serves every row and reads drafts from the "store_draft" group.
	 */
	private final DraftGroupValueLoaderActivityPlugin mDraftGroupValueLoader;

	public ShopInspectionRecordAdapter(BaseActivity activity) {
		mDraftGroupValueLoader = new DraftGroupValueLoaderActivityPlugin(activity, "store_draft");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are reused through the ViewHolder in the tag, so every field below must be set
		// again on every call.
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.shopinspection_adapter_record);
			holder = new ViewHolder();
			FinalActivity.initInjectedView(holder, convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		ShopInspectionRecord data = (ShopInspectionRecord) getItem(position);
		XApplication.setBitmap(holder.mIvAvatar, data.avatar, R.drawable.avatar_user);
		// data.time is passed to the date formatter and to getDayZeroClockSecond, so both get the
		// same value.
		holder.mTvName.setText(data.user_name + ",  " + DateFormatUtils.formatBarsYMd(data.time)
				+ WUtils.getString(R.string.shopinspection));
		if(IMKernel.isLocalUser(data.uid)){
			// The draft group key is built from the record id and that day's midnight in seconds,
			// so drafts of one record on one day share a group.
			mDraftGroupValueLoader.bindView(holder.mTvName,
					ShopInspectionUtils.getDraftGroupId(data.getId(), WUtils.getDayZeroClockSecond(data.time)));
		}else{
			// A recycled row may still be bound from an earlier local user's record, so it is
			// unbound here; otherwise that earlier draft mark would stay on another user's row.
			mDraftGroupValueLoader.removeBindView(holder.mTvName);
		}
		holder.mTvClient.setText(data.cli_name);
		holder.mTvDepart.setText(data.dept_name);
		ShopInspectionUtils.updateShopInspectionBottom(holder.mLayoutBottom, data);
		return convertView;
	}

	private static class ViewHolder{
		@ViewInject(idString = "ivAvatar")
		ImageView mIvAvatar;
		@ViewInject(idString = "tvName")
		TextView mTvName;
		@ViewInject(idString = "tvClient")
		TextView mTvClient;
		@ViewInject(idString = "tvDepart")
		TextView mTvDepart;
		@ViewInject(idString = "layoutBottom")
		View mLayoutBottom;
	}
}
