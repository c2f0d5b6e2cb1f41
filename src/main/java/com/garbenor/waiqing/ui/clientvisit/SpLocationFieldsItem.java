/*
 * Provides a location form field that fills itself from the device's location fix and lets the
 * user correct it on a map. When built into a FillActivity it asks for location permission and
 * creates one FillActivityPlugin, which acts as the item's updater, displayer, click handler,
 * empty checker and HTTP parameter source, so all of these share its location state. For new
 * records the plugin asks the activity to locate; each accepted fix is stored as a DataContext
 * carrying a SerializableLatLng. A point picked in ChooseLocationWithFixActivity replaces the fix,
 * is sent as lng/lat/location parameters, and blocks automatic fixes for five minutes. Detail
 * views show the stored description, or an orange no-location text.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity.InfoItemChildViewClickHandler;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.DelayUploadWhenLocationEmptyPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.GetLocationPlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemDisplayer;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemUpdater;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.location.ChooseLocationWithFixActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.garbenor.web.map.SimpleLocation;

import java.util.HashMap;

public class SpLocationFieldsItem extends FieldsItem{
	
	/**
	 * Used both to launch the chooser and to match its result in onActivityResult.
	 */
	public final static int RequestCode_FixChooseLocation = 20010;
	
	public SpLocationFieldsItem(String id) {
		super(id, WUtils.getString(R.string.location));
		// Allowed to be empty; the fill plugin also supplies its own empty check through
		// onCheckEmpty.
		setCanEmpty(true);
	}
	
	public SpLocationFieldsItem(String id,int nameResId) {
		super(id, WUtils.getString(nameResId));
		setCanEmpty(true);
	}
	
	public SpLocationFieldsItem setSimpleValuesDataContextCreator(){
		setValuesDataContextCreator(new SimpleValuesDataContextCreator(getId()));
		return this;
	}
	
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		// Permission is requested before the plugin is attached, because attaching may immediately
		// ask the activity to locate.
		PermissionManager.getInstance().checkAndRequestLocation(activity);
		
		InfoItem item = buildFillInfoItem(activity.getItemUIType());
		FillActivityPlugin plugin = new FillActivityPlugin(item);
		// The same plugin instance is both updater and displayer, so onUpdateInfoItem and
		// displayInfo see the same mLocation.
		InfoItem infoItem = item.arrowResId(R.drawable.tab2_btn_map)
				.infoItemUpdater(plugin)
				.displayer(plugin);
		new FillItemBuilder(infoItem, getFillInfoBuilder())
			.idPlugin(plugin)
			.build(adapter, activity);
		
		activity.addIgoneDraftId(getId());
	}
	
	@Override
	protected InfoItem onBuildInfoItem(ItemUIType type) {
		if(type.isDetail()){
			InfoItem item = super.onBuildInfoItem(type);
			// Installs the fallback updater only when the base item has none, so an updater that
			// is already set is kept.
			if(item.mInfoItemUpdater == null){
				item.infoItemUpdater(new InfoItemUpdater() {
					
					@Override
					public boolean onUpdateInfoItem(InfoItem item, DataContext dataitem) {
						// In detail mode the location description is read from the DataContext id:
						// an empty id shows the no-location string in orange, otherwise the
						// description is shown in gray.
						String locDesc = dataitem.getId();
						if(TextUtils.isEmpty(locDesc)){
							item.info(WUtils.getString(R.string.no_location))
							.infoColorResId(R.color.orange);
						}else{
							item.info(locDesc)
							.infoColorResId(R.color.gray);
						}
						return true;
					}
				});
			}
			return item;
		}else{
			return super.onBuildInfoItem(type);
		}
	}

	private class FillActivityPlugin extends ActivityPlugin<FillActivity> 
							implements GetLocationPlugin,
									DelayUploadWhenLocationEmptyPlugin,
									InfoItemChildViewClickHandler,
									DataContextEmptyChecker,
									InfoItemDisplayer,
									InfoItemUpdater,
									HttpParamActivityPlugin{
		
		/**
		 * Last accepted automatic fix or manually chosen point; it stays null until one arrives.
		 */
		private InfoItem mInfoItem;
		private XLocation mLocation;
		
		/**
		 * Set only by a manual pick and cleared by the next accepted automatic fix, so it is
		 * non-null exactly while a manual choice is in effect.
		 */
		private SerializableLatLng fixLatLng;
		
		/**
		 * A value of 0 means no manual pick, so the first automatic fix always passes the
		 * five-minute check.
		 */
		private long mLastFixLocationTime;
		
		public FillActivityPlugin(InfoItem infoItem){
			mLastFixLocationTime = 0;
			mInfoItem = infoItem;
		}
		
		@Override
		protected void onAttachActivity(FillActivity activity) {
			super.onAttachActivity(activity);
			
			// Only new records locate automatically; in modify mode the stored location is left
			// alone.
			if(!mActivity.isModify()){
				mActivity.requestLocate();
			}
		}

		@Override
		public void onRequestLocate() {
		}

		@Override
		public void onGetLocationFinished(XLocation location, boolean success) {
			// When the arrow is hidden (modify mode, see onUpdateInfoItem), location results are
			// ignored so the stored value is not overwritten.
			if(!mInfoItem.mShowArrow){
				return;
			}
			
			if(success){
				// 5 * 60 * 1000 = 300000 ms. For example, after a manual pick at time t, a fix
				// arriving at t+120000 is dropped, while one at t+300001 is accepted and clears
				// fixLatLng.
				if(System.currentTimeMillis() - mLastFixLocationTime > 5 * 60 * 1000){
					// Captured before mLocation is overwritten, so the empty check runs again only
					// when the field first gains a location.
					boolean bLocationNull = mLocation == null;
					mLocation = location;
					fixLatLng = null;
					String desc = XLocationManager.getLocationDesc(location);
					DataContext dc = new DataContext(desc,desc);
					dc.setItem(new SerializableLatLng(location.getLatitude(), 
								location.getLongitude(), location.getAddress()));
					mActivity.setDataContextUpdateUI(mInfoItem.getId(), dc,false);
					if(bLocationNull){
						mActivity.checkInfoItemEmpty();
					}
				}
			}else{
				// On failure only offline mode writes a placeholder; its non-empty showString
				// makes onCheckEmpty treat the field as filled. When online, a failure leaves the
				// field unchanged.
				if(WUtils.isOfflineMode(mActivity)){
					String offlineLoc = mActivity.getString(R.string.offline_no_location);
					DataContext dc = new DataContext(offlineLoc, offlineLoc);
					mActivity.setDataContextUpdateUI(mInfoItem.getId(), dc);
					if(mLocation == null){
						mActivity.checkInfoItemEmpty();
					}
				}
			}
		}
		
		@Override
		public boolean displayInfo(TextView tv, CharSequence text,
				InfoItem item) {
			// Returning false lets the default rendering show the text when no location is known.
			if(mLocation != null){
				tv.setText(WUtils.getLocationDescCheckMock(mLocation));
				return true;
			}
			return false;
		}

		@Override
		public void onHandleChildViewClicked(InfoItem item, int childViewId,
				View view) {
			
			Bundle b = new Bundle();
			// Passes the current location as "data" so the chooser can start from it; with no
			// location the bundle is empty.
			if(mLocation != null){
				DataContext dc = new DataContext("");
				dc.setItem(new SerializableLatLng(mLocation.getLatitude(), 
						mLocation.getLongitude(), mLocation.getAddress()));
				b.putSerializable("data", dc);
			}
			SystemUtils.launchActivityForResult(mActivity, ChooseLocationWithFixActivity.class, b, RequestCode_FixChooseLocation);
			
		}

		@Override
		public boolean onCheckEmpty(DataContext fiv) {
			if(mActivity.isModify()){
				return false;
			}
			if(fiv != null && !TextUtils.isEmpty(fiv.showString)){
				return false;
			}
			if(!TextUtils.isEmpty(mActivity.getLocationDesc())){
				return false;
			}
			return mActivity.getCurrentLocation() == null;
		}

		@Override
		public boolean onUpdateInfoItem(InfoItem item, DataContext value) {
			item.info(value.showString);
			if(mActivity.isModify()){
				item.showArrow(false);
			}else if(mActivity.getIntent().hasExtra("draft")){
				item.showArrow(true);
			}
			return true;
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == RequestCode_FixChooseLocation
					&& resultCode == Activity.RESULT_OK){
				// Starts the five-minute window during which onGetLocationFinished ignores
				// automatic fixes.
				mLastFixLocationTime = System.currentTimeMillis();
				DataContext dc = (DataContext) data.getSerializableExtra("result");
				fixLatLng = dc.getItem(SerializableLatLng.class);
				String desc = fixLatLng.location;
				if(mLocation == null){
					// With no automatic fix yet, a SimpleLocation is created so that displayInfo
					// and the next chooser launch have a point; its address is then set to the
					// chosen description.
					mLocation = new SimpleLocation(fixLatLng.getLat(),fixLatLng.getLng());
				}
				mLocation.setAddress(desc);
				DataContext locDc = new DataContext(desc, desc);
				locDc.setItem(fixLatLng);
				mActivity.setDataContextUpdateUI(mInfoItem.getId(), locDc, true);
			}
		}

		@Override
		public void onAddHttpParam(HashMap<String, String> param) {
			// Only a manual pick adds these parameters; after an automatic fix fixLatLng is null
			// and nothing is added here.
			if(fixLatLng != null){
				param.put("lng", String.valueOf(fixLatLng.getLng()));
				param.put("lat", String.valueOf(fixLatLng.getLat()));
				param.put("location", fixLatLng.location);	
			}
		}
		
	}
}
