/*
 * Shows a read-only detail of one store sign, either a leave-shop sign or an arrival sign, chosen
 * by the "type" intent extra. onAddFieldsItem lays out rows under unique ids, and onCreate fills
 * those same ids from the SignInfo in the input DataContext and from the matching custom field
 * list. The type check is repeated in the title, the layout and the filling, so all three must
 * agree on the branch.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.LocationInterface;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class StoreSignDetailActivity extends DetailActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		disableRefresh();
		setIsHideViewFirstLoad(false);
		
		
		
		// Precondition: the DataContext must carry a SignInfo, because every branch below reads
		// its fields.
		DataContext dataContext = WUtils.getInputDataContext(this);
		SignFieldsItem.SignInfo signInfo = dataContext.getItem(SignFieldsItem.SignInfo.class);
		
		List<CustomFields> customFieldsList;
		// Type "2" picks the leave-shop custom fields. Any other value, including a missing extra
		// (getStringExtra then returns null), falls to arrival.
		if("2".equals(getSignType())){//离店
			customFieldsList = signInfo.ext_field_leave;
		}else{//到店
			customFieldsList = signInfo.ext_field;
		}
		
		// The custom field rows are built and then given values from the same list, so both calls
		// must see that list.
		loadCustomFields(customFieldsList);
		setCustomFieldsValue(customFieldsList);
		
		// The client location is optional. Without the extra, the location row is simply not
		// updated.
		LocationInterface location = (LocationInterface) getIntent().getSerializableExtra("cli_location");
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "cli_id", dataContext.showString);
		if(location != null){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "location", location.getLocation());
		}
		
		if("2".equals(getSignType())){//离店
			// One timestamp feeds two rows: the date row gets it through the date-only formatter
			// and the time row through the full date-time formatter.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "date", DateFormatUtils.formatBarsYMd(signInfo.leave_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "leave_shop_time", DateFormatUtils.formatBarsYMdHms(signInfo.leave_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "leave_shop_loc",signInfo.leave_shop_loc);
			// The offset row is filled only when hasLeaveOffset says so. The value gets the
			// R.string.mi text appended, so an offset of 120 shows as 120 followed by that string.
			if(signInfo.hasLeaveOffset()){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, "leave_shop_offset",signInfo.leave_shop_offset+getString(R.string.mi));
			}
			// The forced flag and its explanation are filled only for forced leaves; otherwise
			// both rows keep their built state.
			if(signInfo.is_force_leave){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, "is_force_leave",getString(R.string.yes));
				InfoItemAdapter.updateInfoItem(mSectionAdapter, "leave_shop_explain", signInfo.leave_shop_explain);
			}
		}else{//到店
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "date", DateFormatUtils.formatBarsYMd(signInfo.arrive_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "arrive_shop_time", DateFormatUtils.formatBarsYMdHms(signInfo.arrive_shop_time));
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "arrive_shop_loc", signInfo.arrive_shop_loc);
			if(signInfo.hasArrivalOffset()){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, "arrive_shop_offset",signInfo.arrive_shop_offset+getString(R.string.mi));
			}
			if(signInfo.is_force_arrive){
				InfoItemAdapter.updateInfoItem(mSectionAdapter, "is_force_arrive",getString(R.string.yes));
				InfoItemAdapter.updateInfoItem(mSectionAdapter, "arrive_shop_explain", signInfo.arrive_shop_explain);
			}
			// Photos are filled only on arrival signs, which matches the pic row that
			// onAddFieldsItem adds only in the arrival branch.
			updateItem("pic", PhotoFieldsItem.buildFindResult(signInfo.pic));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title is the leave or arrival sign title with the detail string appended, picked by
		// the same type check as onCreate.
		if("2".equals(getSignType())){
			ba.mTitleText = getString(R.string.store_leave_sign);
		}else{
			ba.mTitleText = getString(R.string.store_arrival_sign);
		}
		ba.mTitleText += getString(R.string.detail);
	}
	
	/**
	 * Returns null when the starter gave no type, and every caller then treats the sign as an
	 * arrival.
	 */
	public String getSignType(){
		return getIntent().getStringExtra("type");
	}
	
	/**
	 * Both methods look up the adapter and the row by the unique id given when the row was built,
	 * so the ids must match those in onAddFieldsItem.
	 */
	public void showItem(String uniqueid){
		findInfoItemAdapter(uniqueid).showItem(findInfoItem(uniqueid));
	}
	public void hideItem(String uniqueid){
		findInfoItemAdapter(uniqueid).hideItem(findInfoItem(uniqueid));
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.DetailVersion2;
	}
	
	@Override
	public void onAddFieldsItem() {
		setUseCustomFields();
		
		// Every row is read-only except the LocationFieldsItem rows, which are not given
		// setCanFill(false). Only the leave layout has a spacer after the client rows, and only
		// the arrival layout has a photo row.
		if("2".equals(getSignType())){
			new SimpleFieldsItem("cli_id",R.string.customer)
			.setCanFill(false)
			.addToBuild(this);
			
			new SimpleFieldsItem("location", R.string.client_location)
			.setCanFill(false).addToBuild(this);
			
			new BlankFieldsItem().addToBuild(this);
			
			new SimpleFieldsItem("date", R.string.store_sign_date)
			.setCanFill(false).addToBuild(this);
			
			new SimpleFieldsItem("leave_shop_time", R.string.store_leave_time)
			.setCanFill(false).addToBuild(this);
			
			new LocationFieldsItem("leave_shop_loc", R.string.store_leave_loc).addToBuild(this);
			
			new SimpleFieldsItem("leave_shop_offset", R.string.store_leave_diff).setCanFill(false).addToBuild(this);
			
			new BlankFieldsItem().addToBuild(this);
			
			new SimpleFieldsItem("is_force_leave", R.string.store_leave_explain).setCanFill(false).addToBuild(this);
			
			new SimpleFieldsItem("leave_shop_explain", R.string.store_leave_explain_reason).setCanFill(false).addToBuild(this);
		}else{
			new SimpleFieldsItem("cli_id",R.string.customer)
			.setCanFill(false)
			.addToBuild(this);
			
			new SimpleFieldsItem("location", R.string.client_location)
			.setCanFill(false).addToBuild(this);
			
			new SimpleFieldsItem("date", R.string.store_sign_date)
			.setCanFill(false).addToBuild(this);
			
			new SimpleFieldsItem("arrive_shop_time", R.string.store_arrival_time)
			.setCanFill(false).addToBuild(this);
			
			new LocationFieldsItem("arrive_shop_loc", R.string.store_arrival_loc).addToBuild(this);
			
			new SimpleFieldsItem("arrive_shop_offset", R.string.store_arrival_diff).setCanFill(false).addToBuild(this);
			
			new PhotoFieldsItem("pic").addToBuild(this);
			
			new BlankFieldsItem().addToBuild(this);
			
			new SimpleFieldsItem("is_force_arrive", R.string.store_arrival_explain)
			.setCanFill(false).addToBuild(this);
			
			new SimpleFieldsItem("arrive_shop_explain", R.string.store_arrival_explain_reason)
			.setCanFill(false).addToBuild(this);
		}
		// The sign's own rows come first, also when the sign brings company fields, which build
		// only the rows they name.
		topWaitFieldsItem();
	}

}
