/*
 * Builds the item for a location custom field by reusing LocationFieldsItem and changing how its
 * value is saved and shown. On the fill screen, a registered provider writes the location text,
 * plus lat and lng when a point exists, as one JSON object under the custom field's name. For
 * display, that JSON is parsed back into a DataContext that carries a SerializableLatLng.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.infoitem.childviewclickhandler.LocationInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.updater.LocationItemUpdater;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ItemUITypeDetailList1ViewProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

import org.json.JSONObject;

public class AutoGetLocationCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	/**
	 * The CustomFields argument is unused; the item is built from the item id alone.
	 */
	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf,String itemId) {
		return new CustomLocationFieldsItem(itemId);
	}
	
	/**
	 * Keeps the parent's fill behaviour and replaces how the value is saved and displayed.
	 */
	static class CustomLocationFieldsItem extends LocationFieldsItem{

		public CustomLocationFieldsItem(String id) {
			super(id);
		}
		
		@Override
		public void onBuildFillItem(
				FillActivity activity, InfoItemAdapter infoItemAdapter) {
			super.onBuildFillItem(activity, infoItemAdapter);
			// Registers a fill value provider that sends this item as one JSON object under the
			// custom field's name rather than the item id; a draft, which leaves the row out, keeps
			// none (not in its ext_field either), so a continued draft locates afresh.
			activity.registerIdPlugin(getId(), new FillActivity.FillDataContextHttpValueProvider() {
				
				@Override
				public void onBuildFillHttpValue(String itemId, DataContext result,
						Propertys propertys) {
					if(activity.isBuildingDraft()){
						return;
					}
					JSONObject jo = new JSONObject();
					try {
						// "location" holds the DataContext id, which is its text; result.object
						// must be a SerializableLatLng or null, and lat and lng are written only
						// when it is non-null.
						jo.put("location", result.getId());
						SerializableLatLng ll = (SerializableLatLng) result.object;
						if(ll != null){
							jo.put("lat", ll.lat);
							jo.put("lng", ll.lng);
						}
						// Nothing is put unless every earlier step succeeds, so a failed cast or
						// JSON error leaves this field out of the request.
						propertys.put(getCustomFields().name, jo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		@Override
		protected void onBuildDetailItems(DetailActivity activity,
				List<InfoItemAdapter.InfoItem> iis) {
			// The detail screen takes the same path as an info item of type Detail.
			onBuildInfoItem(activity, ItemUIType.Detail, iis);
		}

		@Override
		protected void onBuildInfoItem(BaseActivity activity,ItemUIType uiType,
				List<InfoItemAdapter.InfoItem> iis) {
			// Detail adds a bare id and name row with no value, Detail_list1 adds the full
			// location row with its data context, and any other type adds nothing.
			if(uiType == ItemUIType.Detail){
				iis.add(InfoItemAdapter.InfoItem.build(getId(), getName()));
			}else if(uiType == ItemUIType.Detail_list1){
				iis.add(InfoItemAdapter.InfoItem.build(getId(), getName())
						.infoItemUpdater(new LocationItemUpdater())
						.childViewClickHandler(new LocationInfoItemChildViewClickHandler())
						.viewProvider(new ItemUITypeDetailList1ViewProvider())
						.update(createCustomFieldsDataContext(getCustomFields(), uiType)));
			}
		}
		
		@Override
		protected DataContext onCreateCustomFieldsDataContext(
				CustomFields cf, String value,ItemUIType uiType) {
			DataContext dc = null;
			if(TextUtils.isEmpty(value) == false){
				try {
					// For example, {"location":"A","lat":1.5,"lng":2.5} gives DataContext("A","A")
					// whose object is a SerializableLatLng of 1.5, 2.5 and "A".
					JSONObject jo = new JSONObject(value);
					String desc = WUtils.safeGetString(jo, "location");
					dc = new DataContext(desc, desc);
					dc.object = new SerializableLatLng(
							WUtils.safeGetDouble(jo, "lat"),
							WUtils.safeGetDouble(jo, "lng"),desc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// dc is still null only for an empty value or a failed JSON parse; if the failure
			// comes after dc is built, the context is kept without a point.
			if(dc == null){
				String desc = WUtils.getString(R.string.location_get_fail);
				dc = new DataContext(desc, desc);
			}
			return dc;
		}
	}
}
