/*
 * Defines a location field for the fill form and its detail view. While filling, a private plugin
 * attached to the activity starts a locate request for new records and shows a locating hint while
 * it waits. It stores each successful fix in the field's DataContext as a description plus
 * latitude and longitude, and reruns the empty check after the first result. A click on the item's
 * child view asks the activity to locate again. In detail mode the text comes from the DataContext
 * id, with an orange no-location text when that id is empty.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity.InfoItemChildViewClickHandler;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.DelayUploadWhenLocationEmptyPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.FillInfoBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.GetLocationPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.InfoItemEmptyCheckPlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemUpdater;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class LocationFieldsItem extends FieldsItem{

	public LocationFieldsItem(String id){
		this(id,R.string.location);
	}
	
	public LocationFieldsItem(String id,int nameId){
		super(id, WUtils.getString(nameId));
	}
	
	public LocationFieldsItem setSimpleValuesDataContextCreator(){
		setValuesDataContextCreator(new SimpleValuesDataContextCreator(getId()));
		return this;
	}
	
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		// With no builder configured the field may be left empty. The one plugin instance acts as
		// updater, displayer and id plugin, so it sees every location result and every redraw of
		// this item.
		final InfoItem item = buildFillInfoItem();
		FillActivityPlugin ap = new FillActivityPlugin(item);
		FillInfoBuilder builder = getFillInfoBuilder();
		if(builder == null){
			builder = new FillInfoBuilder();
			builder.canEmpty(true);
		}
		new FillItemBuilder(item.arrowResId(R.drawable.tab_btn_refresh)
				.infoItemUpdater(ap).displayer(ap),builder)
		.idPlugin(ap).build(adapter, activity);
		activity.addIgoneDraftId(getId());
	}
	
	@Override
	protected InfoItem onBuildInfoItem(ItemUIType type) {
		if(type == ItemUIType.Detail){
			return super.onBuildInfoItem(type).infoItemUpdater(new InfoItemUpdater() {
				
				@Override
				public boolean onUpdateInfoItem(InfoItem ii, DataContext fr) {
					String desc = fr.getId();
					if(TextUtils.isEmpty(desc)){
						ii.info(WUtils.getString(R.string.no_location))
						.infoColorResId(R.color.orange);
					}else{
						ii.info(desc)
						.infoColorResId(R.color.gray);
					}
					return true;
				}
			});
		}else{
			return super.onBuildInfoItem(type);
		}
	}
	
	/**
	 * Keeps the last successful fix in mLocation. Null means no fix has arrived yet, which decides
	 * both the first-result empty check and whether displayInfo replaces the text.
	 */
	private class FillActivityPlugin extends ActivityPlugin<FillActivity> 
			implements InfoItemChildViewClickHandler,DelayUploadWhenLocationEmptyPlugin,
			GetLocationPlugin,InfoItemEmptyCheckPlugin,InfoItemAdapter.InfoItemDisplayer,InfoItemUpdater{
		
		private AMapLocation mLocation;
		private InfoItem mInfoItem;
		
		public FillActivityPlugin(InfoItem item){
			mInfoItem = item;
		}
		
		@Override
		protected void onAttachActivity(FillActivity activity) {
			super.onAttachActivity(activity);
			// Records being modified do not start a locate request on attach.
			if(!mActivity.isModify()){
				mActivity.requestLocate();
			}
		}
		
		@Override
		public void onGetLocationFinished(AMapLocation location,boolean bSuccess) {
			// While the arrow is hidden, results are ignored, so a location shown in modify mode
			// or from a draft with a saved id is not replaced.
			if(!mInfoItem.mShowArrow){
				return;
			}
			if(bSuccess){
				// isFirst is taken before mLocation is overwritten, so checkInfoItemEmpty runs for
				// the first successful fix only, not for later refreshes.
				boolean isFirst = mLocation == null;
				mLocation = location;
				String desc = XLocationManager.getLocationDesc(location);
				DataContext dc = new DataContext(desc,desc);
				dc.object = new SerializableLatLng(location.getLatitude(), location.getLongitude());
				mActivity.setDataContextUpdateUI(mInfoItem.getId(),dc);
				
				if(isFirst){
					mActivity.checkInfoItemEmpty();
				}
			}else if(WUtils.isOfflineMode(mActivity)){
				String desc = mActivity.getString(R.string.offline_no_location);
				mActivity.setDataContextUpdateUI(mInfoItem.getId(), 
						new DataContext(desc,desc));
				
				// The empty check reruns only if no successful fix was ever received.
				if(mLocation == null){
					mActivity.checkInfoItemEmpty();
				}
			}
		}

		@Override
		public boolean displayInfo(TextView tv, CharSequence info) {
			// Once a fix exists, the text is rebuilt from mLocation with getLocationDescCheckMock
			// instead of the stored info. Returning false leaves the default display to the
			// caller.
			if(mLocation != null){
				String desc = WUtils.getLocationDescCheckMock(mLocation);
				tv.setText(desc);
				return true;
			}
			return false;
		}
		
		@Override
		public void onRequestLocate() {
			// The locating hint appears only while the arrow is visible, which matches the guard
			// in onGetLocationFinished.
			if(mInfoItem.mShowArrow){
				String desc = WUtils.getString(R.string.info_item_locating);
				mInfoItem.setRefresh(desc);
				mActivity.notifyInfoItemChanged(LocationFieldsItem.this.getId());
			}
		}

		@Override
		public void onHandleChildViewClicked(InfoItem ii, int viewId, View view) {
			mActivity.requestLocate();
		}

		@Override
		public boolean onCheckEmpty(FillActivity activity, DataContext fr) {
			// The field counts as empty only for a new record with no show text whose activity has
			// neither a location description nor a current location. In modify mode it is never
			// empty.
			return !activity.isModify() && (fr == null || TextUtils.isEmpty(fr.showString)) 
					&& TextUtils.isEmpty(activity.getLocationDesc())  
					&& activity.getCurrentLocation() == null;
		}

		@Override
		public boolean onUpdateInfoItem(InfoItem ii, DataContext fr) {
			ii.info(fr.showString);
			// Modify mode always hides the arrow. A draft hides it only when a location id was
			// saved, so an empty draft location can still be refreshed. Otherwise the arrow state
			// is left as built.
			if(mActivity.isModify()){
				ii.showArrow(false);
			}else if(mActivity.getIntent().hasExtra("draft")){
				ii.showArrow(TextUtils.isEmpty(fr.getId()));
			}
			return true;
		}
	}
}
