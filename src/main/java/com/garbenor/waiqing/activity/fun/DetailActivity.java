package com.garbenor.waiqing.activity.fun;

import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.Event;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a record: its fields are built as read-only rows and filled from the record
 * (updateBaseItem), which a subclass loads, or which arrives as the result of a loading event.
 */
public class DetailActivity extends FieldsBaseActivity implements GridAdapterWrapper.OnGridItemClickListener {
	
	private static final int RequestCode_LaunchFill = 4101;
	
	private BaseItem		mItem;
	private List<String>	mUpdateEventCodes = new ArrayList<String>();
	private boolean			mFieldsBuilt;
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.Detail;
	}
	
	@Override
	public void onBuildFieldsItem(FieldsItem item, InfoItemAdapter adapter) {
		super.onBuildFieldsItem(item, adapter);
		item.buildDetailItems(this, adapter);
	}
	
	public BaseItem getItem(){
		return mItem;
	}
	
	/**
	 * Shows the record in the fields.
	 */
	public void updateBaseItem(BaseItem item){
		if(item == null){
			return;
		}
		mItem = item;
		// before its fields are built (custom fields still coming) the record waits for them
		// (loadFieldsDataEnd), unless the fields wait for the record's own custom fields
		if(mFieldsBuilt || isWaitRecordCustomFields()){
			onUpdateBaseItem(item);
		}
	}
	
	/**
	 * Fields built after the record came (custom fields) are given its values too.
	 */
	@Override
	public void loadFieldsDataEnd(FieldsItem fieldsItem) {
		super.loadFieldsDataEnd(fieldsItem);
		if(fieldsItem == null){
			mFieldsBuilt = true;
		}
		if(mItem != null && mFieldsBuilt){
			onUpdateBaseItem(mItem);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void onUpdateBaseItem(BaseItem item){
		if(item.mPropertys != null){
			setFieldsItemValues(item.mPropertys);
		}
		if(item.ext_field != null){
			setCustomFieldsValue(item.ext_field);
		}
		for(UpdateUIActivityPlugin p : getPlugins(UpdateUIActivityPlugin.class)){
			p.onUpdateUI(item);
		}
		mSectionAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Another screen's successful event with this code (e.g. the record's modify) reloads it.
	 */
	public void bindUpdateEventCode(String code){
		mUpdateEventCodes.add(code);
		addAndManageEventListener(code);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isSuccess()){
			if(mUpdateEventCodes.contains(event.getStringCode())){
				startRefresh();
				return;
			}
			BaseItem item = event.findReturnParam(BaseItem.class);
			if(item != null){
				updateBaseItem(item);
			}
		}
	}
	
	/**
	 * A person in a grid of the record (a task's people) was tapped: a chat with them opens.
	 */
	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
		Object item = adapter.getItem(position);
		if(item instanceof BaseUser){
			BaseUser user = (BaseUser)item;
			ActivityType.launchChatActivity(this, ActivityType.Single, user.getId(), user.getName());
		}
	}
	
	/**
	 * Opens the record's fill screen to modify it (the record as "data"); plugins add to the
	 * bundle. Nothing before the record has come.
	 */
	public void launchFillActivity(){
		if(mItem != null){
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", mItem);
			bundle.putString("fun_id", WUtils.getFunId(this));
			Class<?> cls = getFillActivityClass(bundle);
			if(cls != null){
				for(LaunchFillActivityBundlePlugin p : getPlugins(LaunchFillActivityBundlePlugin.class)){
					p.onHandleLaunchFillActivityBundle(bundle);
				}
				SystemUtils.launchActivityForResult(this, cls, bundle, getLaunchFillActivityRequestCode());
			}
		}
	}
	
	/**
	 * The fill screen of the record: the function's; shown with no function, the one named as this
	 * detail screen is (TaskDetailActivity: TaskFillActivity).
	 */
	protected Class<?> getFillActivityClass(Bundle bundle){
		if(WUtils.getFunId(this) == null){
			return new FunctionConfiguration(null).setReflectPrefix(getClass().getName().replaceFirst("DetailActivity$", "")).getFillActivityClass();
		}
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getFillActivityClass();
	}
	
	protected int getLaunchFillActivityRequestCode(){
		return RequestCode_LaunchFill;
	}
	
	/**
	 * Told each time the record is shown.
	 */
	/**
	 * Takes the edit button off the screen's bottom bar (a detail only to be read).
	 */
	public void removeEditTabButton(){
		if(mTabButtonAdapter != null){
			mTabButtonAdapter.hideItem(R.string.edit);
		}
	}
	
	public static interface UpdateUIActivityPlugin<T extends BaseItem> extends ActivityBasePlugin{
		public void onUpdateUI(T item);
	}
}
