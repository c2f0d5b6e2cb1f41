package com.garbenor.waiqing.ui.a.fieldsitem.group;

import android.content.DialogInterface;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.FillFindResultToHttpValueProviderIntercepterPlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of groups of fields (e.g. the lines of a reimbursement: type, amount, explanation,
 * photos), each group made by the InfoItemGroupBuildListener: on a form the user adds groups and
 * deletes them, a modified record (or a detail screen) gets one group for each item of the list
 * its ValuesDataContextCreator reads (SubDataProtocol). On submit, the values of each group go
 * into one JSON object, and the list of them under the key the list was read from (else under
 * this item's id).
 */
public class InfoItemGroupFieldsItem extends FieldsItem{
	
	protected InfoItemGroupAdapter		mAdapter;
	private FieldsBaseActivity			mActivity;
	private InfoItemGroupBuildListener	mBuildListener;
	private boolean						mDefaultAdd;
	private boolean						mAddBtn = true;
	private boolean						mIsSubCustomFields = true;
	private String						mGroupName;
	private String						mDeleteBtnText;
	private String						mDeleteDialogMsg;
	private String						mAddGroupBtnText;
	private InfoItemGroupAdapter.GroupUIProvider mGroupUIProvider;
	private ItemUIType					mSubFieldsItemUIType;
	
	private Propertys					mBuildingValues;
	private JSONArray					mBuildingRows;

	public InfoItemGroupFieldsItem(String id) {
		super(id);
	}
	
	public InfoItemGroupFieldsItem setInfoItemGroupBuildListener(InfoItemGroupBuildListener listener){
		mBuildListener = listener;
		return this;
	}
	
	/**
	 * A new form starts with one group.
	 */
	public InfoItemGroupFieldsItem setDefaultAdd(boolean add){
		mDefaultAdd = add;
		return this;
	}
	
	/**
	 * Whether the form has the button that adds a group (it has by default).
	 */
	public InfoItemGroupFieldsItem setAddBtn(boolean add){
		mAddBtn = add;
		return this;
	}
	
	/**
	 * The title of each group, followed by its number.
	 */
	public InfoItemGroupFieldsItem setGroupName(String name){
		mGroupName = name;
		return this;
	}
	
	/**
	 * Whether the groups also get the custom fields of the sub items (the form's
	 * getSubCustomFields, a detail item's own custom fields). True by default.
	 */
	public InfoItemGroupFieldsItem setIsSubCustomFields(boolean is){
		mIsSubCustomFields = is;
		return this;
	}
	
	/**
	 * How the title row of each group looks (InfoItemGroupAdapter's default without one).
	 */
	public InfoItemGroupFieldsItem setGroupUIProvider(InfoItemGroupAdapter.GroupUIProvider provider){
		mGroupUIProvider = provider;
		return this;
	}
	
	/**
	 * How the rows of the groups look (the screen's UI type without one).
	 */
	public InfoItemGroupFieldsItem setSubFieldsItemUIType(ItemUIType type){
		mSubFieldsItemUIType = type;
		return this;
	}
	
	public InfoItemGroupFieldsItem setDeleteBtnText(String text){
		mDeleteBtnText = text;
		return this;
	}
	
	/**
	 * The question asked before a group is deleted (none: deleted at once).
	 */
	public InfoItemGroupFieldsItem setDeleteDialogMsg(String msg){
		mDeleteDialogMsg = msg;
		return this;
	}
	
	public InfoItemGroupFieldsItem setAddGroupBtnText(String text){
		mAddGroupBtnText = text;
		return this;
	}
	
	public List<InfoItemGroupAdapter.InfoItemGroup> getInfoItemGroups(){
		if(mAdapter == null){
			return Collections.emptyList();
		}
		return new ArrayList<InfoItemGroupAdapter.InfoItemGroup>(mAdapter.getAllItem());
	}
	
	public InfoItemGroupAdapter.InfoItemGroup findInfoItemGroup(String groupId){
		for(InfoItemGroupAdapter.InfoItemGroup group : getInfoItemGroups()){
			if(group.getId().equals(groupId)){
				return group;
			}
		}
		return null;
	}
	
	@Override
	public void setIsShow(boolean show) {
		super.setIsShow(show);
		if(mAdapter != null){
			mAdapter.setIsShow(show);
		}
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		mActivity = activity;
		mAdapter = createAdapter();
		if(mAddBtn){
			mAdapter.setAddBtnText(mAddGroupBtnText == null ? WUtils.getString(R.string.add) : mAddGroupBtnText);
		}
		if(mDeleteBtnText != null || mAddBtn){
			mAdapter.setDeleteBtnText(mDeleteBtnText == null ? WUtils.getString(R.string.delete) : mDeleteBtnText);
		}
		// The item's own value is the list of the groups' values, written by the provider below.
		activity.setEmptyDataContext(getId());
		activity.registerIdPlugin(getId(), new FillDataContextHttpValueProvider() {
			@Override
			public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
				getBuildingRows(values);
			}
		});
		activity.registerPlugin(new FillActivityPlugin());
		activity.addAdapterToSection(mAdapter);
		if(mDefaultAdd){
			requestAdd();
		}
	}
	
	@Override
	protected void onBuildDetailItems(DetailActivity activity, List<InfoItem> outItems) {
		mActivity = activity;
		mAdapter = createAdapter();
		activity.addAdapterToSection(mAdapter);
	}
	
	private InfoItemGroupAdapter createAdapter(){
		InfoItemGroupAdapter adapter = new InfoItemGroupAdapter();
		adapter.setGroupName(mGroupName);
		adapter.setGroupUIProvider(mGroupUIProvider);
		adapter.setIsShow(isShow());
		adapter.setOnGroupActionListener(new InfoItemGroupAdapter.OnGroupActionListener() {
			@Override
			public void onGroupDeleteClicked(InfoItemGroupAdapter.InfoItemGroup group) {
				requestDelete(group.getId());
			}
			
			@Override
			public void onGroupAddClicked() {
				requestAdd();
			}
		});
		return adapter;
	}
	
	/**
	 * The listener adds the new group(s) through the builder it is given.
	 */
	public void requestAdd(){
		if(mBuildListener != null){
			mBuildListener.onAddInfoItemGroup(new InfoItemGroupBuilder());
		}
	}
	
	/**
	 * Deletes the group with its fields, after asking when a question is set.
	 */
	public void requestDelete(String groupId){
		final InfoItemGroupAdapter.InfoItemGroup group = findInfoItemGroup(groupId);
		if(group == null){
			return;
		}
		if(mDeleteDialogMsg != null){
			mActivity.showYesNoDialog(mDeleteDialogMsg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						deleteGroup(group);
					}
				}
			});
		}else{
			deleteGroup(group);
		}
	}
	
	private void deleteGroup(InfoItemGroupAdapter.InfoItemGroup group){
		removeGroupFields(group);
		mAdapter.removeItem(group);
		if(mActivity instanceof FillActivity){
			((FillActivity)mActivity).checkInfoItemEmpty();
		}
	}
	
	/**
	 * Every field under the group's sub ids, the custom ones added with it too.
	 */
	private void removeGroupFields(InfoItemGroupAdapter.InfoItemGroup group){
		for(FieldsItem item : mActivity.getAllFieldsItem()){
			if(isGroupFieldsId(group, item.getId())){
				mActivity.removeFieldsItem(item.getId());
			}
		}
	}
	
	private static boolean isGroupFieldsId(InfoItemGroupAdapter.InfoItemGroup group,String id){
		return id != null && !id.equals(group.getId()) && 
				InfoItemGroupAdapter.InfoItemGroup.parseGroupId(id).equals(group.getId());
	}
	
	/**
	 * Builds the group's fields into the screen (with the sub custom fields) and shows it.
	 */
	private void addGroup(InfoItemGroupAdapter.InfoItemGroup group,List<CustomFields> customFields,boolean anim){
		mActivity.getCustomFieldsHandler().loadCustomFields(mIsSubCustomFields ? customFields : null, 
				new InfoItemGroupFieldsBuilderWrapper(mActivity, group));
		InfoItemAdapter groupAdapter = group.getInfoItemAdapter();
		if(groupAdapter != null){
			groupAdapter.setIsShow(isShow());
			if(mSubFieldsItemUIType != null){
				groupAdapter.setDefaultViewProvider(mSubFieldsItemUIType.getDefaultItemViewProvider());
				groupAdapter.setViewWrapperProvider(mSubFieldsItemUIType.getViewWrapperProvider());
				groupAdapter.setNameColorProvider(mSubFieldsItemUIType.getNameColorProvider());
				groupAdapter.setUIStyleProvider(mSubFieldsItemUIType.getUIStyleProvider());
			}
		}
		if(anim){
			mAdapter.addItem(group);
		}else{
			mAdapter.addItemWithoutAnim(group);
		}
		if(mActivity instanceof DetailActivity){
			// A detail row shows the value its field was made with.
			for(FieldsItem item : group.getFieldsItems()){
				if(item.getDataContext() != null){
					mActivity.setDataContext(item.getId(), item.getDataContext());
				}
			}
		}
		if(mIsSubCustomFields && customFields != null){
			for(CustomFields cf : customFields){
				String id = group.buildSubId(cf.name);
				if(mActivity.getFieldsItem(id) != null){
					mActivity.setCustomFieldsValue(cf, id);
				}
			}
		}
		if(mActivity instanceof FillActivity){
			((FillActivity)mActivity).checkInfoItemEmpty();
		}
	}
	
	/**
	 * One group for each item of the list read from the record (the groups shown before go).
	 */
	@Override
	public void updateFieldsItemValue(FieldsBaseActivity activity, Propertys p) {
		if(mAdapter == null || mBuildListener == null){
			return;
		}
		DataContext dc = buildDataContext(p);
		if(dc == null || !(dc.object instanceof List)){
			return;
		}
		List<SubDataProtocol> listSubData = new ArrayList<SubDataProtocol>();
		for(Object o : (List<?>)dc.object){
			listSubData.add((SubDataProtocol)o);
		}
		for(InfoItemGroupAdapter.InfoItemGroup group : getInfoItemGroups()){
			removeGroupFields(group);
		}
		mAdapter.clear();
		for(SubDataProtocol sdp : listSubData){
			InfoItemGroupAdapter.InfoItemGroup group = mBuildListener.onInitModifyInfoItemGroup(sdp);
			if(group != null){
				addGroup(group, sdp.getCustomFields(), false);
			}
		}
		if(isEmptyView()){
			setIsShow(!listSubData.isEmpty());
		}
		if(activity instanceof DetailActivity){
			onSubDataInfoItemGroupLoadEnd((DetailActivity)activity, listSubData);
		}else if(listSubData.isEmpty() && mDefaultAdd){
			requestAdd();
		}
	}
	
	/**
	 * The detail's groups are all shown.
	 */
	protected void onSubDataInfoItemGroupLoadEnd(DetailActivity activity,List<SubDataProtocol> listSubData){
	}
	
	/**
	 * The key the groups' values are sent under: the list's key, else this item's id.
	 */
	private String getHttpKey(){
		ValuesDataContextCreator creator = getValuesDataContextCreator();
		if(creator instanceof SimpleValuesDataContextCreator){
			return ((SimpleValuesDataContextCreator)creator).getKey();
		}
		return getId();
	}
	
	/**
	 * One JSON object for each group, in the groups' order, put under the key once per build of
	 * the values.
	 */
	private JSONArray getBuildingRows(Propertys values){
		if(values != mBuildingValues){
			mBuildingValues = values;
			mBuildingRows = new JSONArray();
			for(int i = 0;i < mAdapter.getAllItem().size();i++){
				mBuildingRows.put(new JSONObject());
			}
			values.put(getHttpKey(), mBuildingRows);
		}
		return mBuildingRows;
	}
	
	private class FillActivityPlugin extends ActivityPlugin<FillActivity> 
			implements FillFindResultToHttpValueProviderIntercepterPlugin{
		
		@Override
		public boolean onInterceptBuildHttpValue(String id, FillDataContextHttpValueProvider provider, 
				DataContext dc, Propertys values) {
			// A field of a group writes into that group's object instead of the top level.
			InfoItemGroupAdapter.InfoItemGroup group = findInfoItemGroup(InfoItemGroupAdapter.InfoItemGroup.parseGroupId(id));
			if(group == null || !isGroupFieldsId(group, id)){
				return false;
			}
			int index = mAdapter.getAllItem().indexOf(group);
			provider.onBuildFillHttpValue(id, dc, new Propertys(getBuildingRows(values).optJSONObject(index)));
			return true;
		}
	}
	
	/**
	 * Adds groups: addInfoItemGroup for each, then build.
	 */
	public class InfoItemGroupBuilder{
		
		private List<InfoItemGroupAdapter.InfoItemGroup> mGroups = new ArrayList<InfoItemGroupAdapter.InfoItemGroup>();
		
		public InfoItemGroupBuilder addInfoItemGroup(InfoItemGroupAdapter.InfoItemGroup group){
			mGroups.add(group);
			return this;
		}
		
		public void build(){
			List<CustomFields> customFields = mActivity instanceof FillActivity ? 
					((FillActivity)mActivity).getSubCustomFields() : null;
			for(InfoItemGroupAdapter.InfoItemGroup group : mGroups){
				addGroup(group, customFields, true);
			}
			mGroups.clear();
		}
	}
	
	/**
	 * Makes the groups: a new one (onAddInfoItemGroup, through the builder), and one for an item
	 * of a record's list (onInitModifyInfoItemGroup).
	 */
	public static interface InfoItemGroupBuildListener{
		public void onAddInfoItemGroup(InfoItemGroupBuilder builder);
		
		public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(SubDataProtocol subDataProtocol);
	}
	
	/**
	 * An item of the list a group is made from, with its own custom fields.
	 */
	public static interface SubDataProtocol{
		public List<CustomFields> getCustomFields();
	}
}
