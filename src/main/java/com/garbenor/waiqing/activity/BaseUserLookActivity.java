/*
 * An abstract list screen that shows users and departments, each with a "has new" marker. The
 * marker comes from comparing an item's max_id with a read marker stored in XDB. Users and
 * departments keep their markers in separate tables named after the concrete subclass. At the root
 * level, if the subclass supplies a count adapter, the list is wrapped in a SectionAdapter with a
 * count section and a setup row. A successful root load clears the function's unread count and
 * shows a setup tip when nobody is set up yet. The tip and the setup row open the subclass's setup
 * activity, and an OK result from it reloads the list. handleListEvent marks one user as read,
 * pushes markers up through its departments, and redraws.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserSetupActivity.SetupInfo;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ReadInfo;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseUserLookActivity extends BaseUserMultiLevelActivity{
	
	/**
	 * Used both to launch the setup activity and to recognise its result in onActivityResult.
	 */
	private int RequestCode_SetUp = 2500;
	
	/**
	 * Created once in onInitBaseUserAdapter and shared by every level. onDepartSelected and
	 * handleListEvent write into its cache directly, so rows show a new marker without reading the
	 * database again.
	 */
	protected AdapterViewValueLoader<BaseViewHolder, BaseUserLook,UserReadInfo> mMaxIdLoader;
	
	/**
	 * Assigned only when a root-level adapter is built. While it is null, the sectioned layout is
	 * not used and onLevelCountChanged does not toggle the count and setup rows.
	 */
	protected HideableAdapter mCountAdapter;
	protected SetupAdapter mSetUpAdapter;
	protected View mViewSetupTip;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onHideTabButtonView();
	}
	
    protected void onInitAttribute(BaseAttribute ba) {
    	super.onInitAttribute(ba);
    	ba.mAddBackButton = false;
    }
    
    public void onHideTabButtonView() {
    	WUtils.hideView(this, R.id.hlv);
    }
	
	@Override
	public boolean isDepartSelectable() {
		return true;
	}
	
	@Override
	public boolean isMultiChoose() {
		return false;
	}
	
	@Override
	protected BaseAdapter onCreateListAdapter(String departId, BaseAdapter adapter) {
		BaseAdapter adapter_final;
		// The sectioned layout is used only at the root and only when a count adapter exists.
		// Section order is count section, then the user list, then the setup row. Every other case
		// falls back to the parent's adapter.
		if( isRootLevel(departId)){
			mCountAdapter = onCreateCountAdapter();
			if( mCountAdapter != null ){
	    		SectionAdapter sectionAdapter = new SectionAdapter();
	    		sectionAdapter.addSection(mCountAdapter);
	    		sectionAdapter.addSection(adapter);
	    		
	    		mSetUpAdapter = onCreateSetupAdapter();
	    		sectionAdapter.addSection(mSetUpAdapter);
	    		
	    		adapter_final = sectionAdapter;
	    	}else{
	    		adapter_final = super.onCreateListAdapter(departId, adapter);
	    	}
		}else{
			adapter_final = super.onCreateListAdapter(departId, adapter);
		}
		return adapter_final;
	}
	
	@Override
    protected void onInitBaseUserAdapter(String departId,BaseUserAdapter adapter){
    	super.onInitBaseUserAdapter(departId, adapter);
    	// The first level to initialise creates the loader, and later levels reuse it.
    	if( mMaxIdLoader == null ){
    		mMaxIdLoader = new AdapterViewValueLoader<BaseViewHolder, BaseUserLook, UserReadInfo>() {
    			
    			@Override
    			protected UserReadInfo doInBackground(BaseUserLook data) {
    				// Departments and users are read from separate tables. A missing row becomes a
    				// marker with readed id 0, built from data.getId(). That equals the lookup id
    				// unless getReadInfoDataBaseId is overridden.
    				String id = getReadInfoDataBaseId(data);
    				UserReadInfo ri;
    				if( data.isDept()){
    					ri = (DepartReadInfo) XDB.getInstance().readById(getDepartReadInfoDataBaseTableName(),id, true);
    					if( ri == null ){
    						ri = new DepartReadInfo(data.getId(), 0);
    					}
    				}else{
    					ri = XDB.getInstance().readById(getUserReadInfoDataBaseTableName(),id, true);
    					if( ri == null ){
    						ri = new UserReadInfo(data.getId(), 0);
    					}
    				}
    				return ri;
    			}
    			
    			@Override
    			public void onUpdateView(BaseViewHolder vh, BaseUserLook data, UserReadInfo value) {
    				// When ReadInfo.hasRead reports the item's max_id as covered by the stored
    				// marker, the row is drawn in its empty state. Otherwise the holder receives
    				// both the item and its marker.
    				if( ReadInfo.hasRead(data.max_id, value.getReadedId())){
    					onUpdateEmpty(vh, data);
    				}else{
    					vh.setHasNew(data,value);
    				}
    			}
    			
    			@Override
    			public void onUpdateEmpty(BaseViewHolder vh, BaseUserLook data) {
    				super.onUpdateEmpty(vh, data);
    				vh.setHasNewEmpty();
    			}
    		};
    	}
    }

    /**
     * Hook: returning a non-null adapter switches the root level to the sectioned layout.
     */
    protected HideableAdapter onCreateCountAdapter(){
    	return null;
    }
    
    /**
     * Hook for the row added as the last root section. Its view is also matched in onClick.
     */
    protected SetupAdapter onCreateSetupAdapter(){
    	return null;
    }
    
    @Override
    protected void onItemClicked(BaseUserAdapter adapter,BaseUser data){
    	// Clicking a person opens the detail tab screen with only the persons at this level, in
    	// adapter order, plus the clicked person's index. For example, [deptA, u1, deptB, u2]
    	// gives users [u1, u2] and page 1 for u2. Nothing opens if the function has no detail
    	// class. Departments go to the parent handler.
    	if( data.isDept() == false ){
    		@SuppressWarnings("unchecked")
			List<BaseUser> listUser = (ArrayList<BaseUser>)adapter.getAllItem();
    		ArrayList<BaseUser> listPerson = new ArrayList<BaseUser>();
    		for( BaseUser bu : listUser ){
    			if( bu.isDept() == false ){
    				listPerson.add(bu);
    			}
    		}
    		Bundle b = new Bundle();
    		b.putSerializable("users", listPerson);
    		b.putInt("page", listPerson.indexOf(data));
    		Class<?> clz = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getDetailTabActivityClass();
    		if( clz != null ){
    			SystemUtils.launchActivity(this, clz, b);
    		}
    	}else{
    		super.onItemClicked(adapter, data);
    	}
    }
    
    /**
     * Searches each level in mLevelInfos order and returns the first match, or null if no level
     * has the user.
     */
    public BaseUser findUser(String uid){
    	for( LevelInfo li : mLevelInfos ){
    		BaseUser bu = li.mAdapter.findUser(uid);
    		if( bu != null ){
    			return bu;
    		}
    	}
    	return null;
    }
    
    @Override
    public void onClick(View v) {
    	// The tip's setup button and the setup row both start the setup activity. The row is
    	// matched by identity with the single view its adapter owns.
    	if( v.getId() == R.id.btnSetup ){
    		SystemUtils.launchActivityForResult(this, getSetupActivity(), RequestCode_SetUp);
    	}else if( mSetUpAdapter != null && mSetUpAdapter.mConvertView == v ){
    		SystemUtils.launchActivityForResult(this, getSetupActivity(), RequestCode_SetUp);
    	}else{
    		super.onClick(v);
    	}
    }
    
    @Override
    public boolean isRootLevel(String departId){
    	// Department id "0" also counts as root, in addition to the parent's rule.
    	return super.isRootLevel(departId) || "0".equals(departId);
    }
    
	@Override
	protected void onDepartSelected(BaseUser bu) {
		super.onDepartSelected(bu);
		if( bu instanceof BaseUserLook ){
			BaseUserLook data = (BaseUserLook)bu;
			// Selecting a department overwrites its marker with the current max_id, with no
			// comparison to the old value. The marker then goes straight into the loader cache so
			// the row redraws as read.
			UserReadInfo ri = updateDepartMaxId(bu, data.max_id,false);
			mMaxIdLoader.addCache(data, ri);
			invalidateListViews();
		}
	}
	
    public UserReadInfo updateDepartMaxId(BaseUser depart,long max_id){
    	return updateDepartMaxId(depart,max_id,true);
    }
    
    /**
     * With bCheckOld the stored marker only moves forward: stored 40 and max_id 50 gives 50, while
     * stored 60 and max_id 50 stays 60. A missing row starts at max_id. Without the check, the
     * marker is set to max_id even if that is lower.
     */
    public UserReadInfo updateDepartMaxId(BaseUser depart,long max_id,boolean bCheckOld){
    	String id = getReadInfoDataBaseId(depart);
		if( bCheckOld ){
			DepartReadInfo dmi = XDB.getInstance().readById(getDepartReadInfoDataBaseTableName(),id, true);
			if( dmi == null ){
				dmi = new DepartReadInfo(id, max_id);
			}
			if( dmi.getReadedId() < max_id ){
				dmi.mReadedId = max_id;
			}
			return updateReadInfo(depart,dmi, getDepartReadInfoDataBaseTableName());
		}else{
			DepartReadInfo dmi = new DepartReadInfo(id, max_id);
			return updateReadInfo(depart,dmi, getDepartReadInfoDataBaseTableName());
		}
    }
    
    /**
     * Writes with updateOrInsert and returns the same object so callers can put it in the loader
     * cache.
     */
    public UserReadInfo updateReadInfo(BaseUser bu, UserReadInfo ri,String tableName){
		XDB.getInstance().updateOrInsert(tableName, ri, true);
		return ri;
    }
    
    public String getReadInfoDataBaseId(BaseUser bu){
    	return bu.getId();
    }
	
    public String getUserReadInfoDataBaseTableName(){
    	// Because the names use the concrete subclass's simple name, each subclass keeps its own
    	// read markers. The department table adds a fixed prefix to keep the two apart.
    	return getClass().getSimpleName();
    }
    
    public String getDepartReadInfoDataBaseTableName(){
    	return "departreadinfo" + getClass().getSimpleName();
    }
    
	public abstract Class<? extends Activity> getSetupActivity();
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Only a successful execute event for the root level clears the function's sub-unread
		// count and handles the returned SetupInfo.
		if( event.isEventCode(getExcuteEventCode())){
			if( event.isSuccess()){
				String departId = (String)event.getParamAtIndex(0);
				if( isRootLevel(departId)){
					WQApplication.clearFunctionSubUnread(WUtils.getFunId(this));
					SetupInfo si = event.findReturnParam(SetupInfo.class);
					onHandleSetUpInfo(si);
				}
			}
		}
	}
	
	/**
	 * A null SetupInfo does nothing. With no setup users, the tip is inflated and added over the
	 * content the first time and simply made visible after that. Plugins are notified for every
	 * non-null SetupInfo.
	 */
	protected void onHandleSetUpInfo(SetupInfo si){
		if( si != null ){
			if( si.getSetupUsers().size() <= 0 ){
				if( mViewSetupTip == null ){
					mViewSetupTip = SystemUtils.inflate(this, R.layout.activity_setup_user_tip);
					mViewSetupTip.findViewById(R.id.btnSetup).setOnClickListener(this);
					// A clickable overlay consumes touches, so taps don't reach the list beneath
					// it.
					mViewSetupTip.setClickable(true);
					onInitSetupTipView(mViewSetupTip);
					// -1 is MATCH_PARENT in both directions, so the tip covers the whole content
					// area.
					this.addContentView(mViewSetupTip, new FrameLayout.LayoutParams(-1, -1));
				}else{
					mViewSetupTip.setVisibility(View.VISIBLE);
				}
			}
			for( onHandleSetupInfoPlugin p : getPlugins(onHandleSetupInfoPlugin.class)){
				p.onHandleSetupInfo(si);
			}
		}
	}
	
	protected void onInitSetupTipView(View viewTip){
		
	}
	
	/**
	 * Expects a HashMap parameter with "uid". The user's marker is set to its current max_id. Then
	 * each ancestor along mParent is raised to at least its own max_id. For a user in dept B
	 * inside dept A, that means user, then B, then A, each cached, followed by one redraw. Every
	 * parent must be a BaseUserLook for the casts to hold.
	 */
	public void handleListEvent(Event event){
		if( event.isSuccess()){
			HashMap<String, String> mapValues = event.findParam(HashMap.class);
			String uid = mapValues.get("uid");
			if( TextUtils.isEmpty(uid) == false ){
				BaseUserLook bu = (BaseUserLook) findUser(uid);
				if( bu != null ){
					UserReadInfo ri = new UserReadInfo(getReadInfoDataBaseId(bu), bu.max_id);
					updateReadInfo(bu,ri, getUserReadInfoDataBaseTableName());
					mMaxIdLoader.addCache(bu, ri);
					
					bu = (BaseUserLook) bu.mParent;
					while( bu != null ){
						ri = updateDepartMaxId(bu, bu.max_id);
						mMaxIdLoader.addCache(bu, ri);
						bu = (BaseUserLook) bu.mParent;
					}
					invalidateListViews();
				}
			}			
		}
	}
	
	/**
	 * The count and setup rows show only while a single level is open, and drilling into a
	 * department hides them.
	 */
	protected void onLevelCountChanged() {
		super.onLevelCountChanged();
		if( mCountAdapter != null ){
			if( mLevelInfos.size() == 1 ){
				mSetUpAdapter.setIsShow(true);
				mCountAdapter.setIsShow(true);
			}else{
				mSetUpAdapter.setIsShow(false);
				mCountAdapter.setIsShow(false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After setup returns OK, the tip is hidden and the execute event is pushed again to
		// reload the list.
		if( requestCode == RequestCode_SetUp && resultCode == RESULT_OK ){
			if( mViewSetupTip != null ){
				mViewSetupTip.setVisibility(View.GONE);
			}
			pushExcuteCodeEvent(null);
		}
	}
	
	/**
	 * Plugins implementing this are called with each non-null SetupInfo handled at the root.
	 */
	public interface onHandleSetupInfoPlugin extends ActivityBasePlugin{
		void onHandleSetupInfo(SetupInfo si);
	}
	
	/**
	 * View contract the loader drives: one call shows the new marker and the other clears it.
	 */
	public static abstract class BaseViewHolder{
		public abstract void setHasNew(BaseUserLook data,UserReadInfo ri);
		public abstract void setHasNewEmpty();
	}
	
	public static class UserReadInfo extends ReadInfo{
		private static final long serialVersionUID = 1L;

		public UserReadInfo(String id, long readed_id) {
			super(id, readed_id);
		}
	}
	
	/**
	 * A separate type so department rows read from the department table can be cast to it.
	 */
	public static class DepartReadInfo extends UserReadInfo{
		private static final long serialVersionUID = 1L;

		public DepartReadInfo(String id, long readed_id) {
			super(id, readed_id);
		}
	}
	
	/**
	 * Holds one prebuilt row view and returns it for every position. onClick compares clicks
	 * against that same view.
	 */
	public static class SetupAdapter extends HideableAdapter{
		
		View mConvertView;
		
		public SetupAdapter(BaseUserLookActivity a,int resId){
			TextView tv = new TextView(a);
			SystemUtils.setTextColorResId(tv,R.color.gray);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setGravity(Gravity.CENTER);
			// "#" is only a placeholder character, covered by the settings icon span at index 0 to
			// 1. The icon is offset by 2dp, followed by a space and the given string resource.
			SpannableStringBuilder ssb = new SpannableStringBuilder("#");
			OffsetImageSpan imageSpan = new OffsetImageSpan(a, R.drawable.report_icon_setting, DynamicDrawableSpan.ALIGN_BASELINE);
			imageSpan.setYOffset(SystemUtils.dipToPixel(a, 2));
			ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			ssb.append(" ").append(a.getString(resId));
			tv.setText(ssb);
			tv.setMinimumHeight(SystemUtils.dipToPixel(a, 50));
			tv.setOnClickListener(a);
			mConvertView = tv;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	/**
	 * A list item with a count, a department flag, the newest id (max_id) and its parent
	 * department ids. isDept and getNum read these fields, and getInfo returns duty_name.
	 */
	public static class BaseUserLook extends BaseUser{
		private static final long serialVersionUID = 1L;
		
		public int num;
		public boolean isdept;
		public long max_id;
		@JsonAnnotation(listItem = String.class)
		public List<String> parents = new ArrayList<String>();
		public String dept_id;
		
		@Override
		public boolean isDept() {
			return isdept;
		}
		
		@Override
		public int getNum() {
			return num;
		}
		
		@Override
		public String getInfo(){
			return duty_name;
		}
		
		public BaseUserLook(String id){
			super(id);
		}
	}
}
