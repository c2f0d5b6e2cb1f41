/*
 * An abstract multi-choice screen for choosing the users and departments a function is set up for.
 * After the first successful root load, each already set-up user is given a chain of parent
 * departments built from its parents list, and those users are preselected. buildHttp turns the
 * choice into comma-separated "uids" and "dept" values, and SetRunner posts them. A successful
 * finish returns RESULT_OK, which BaseUserLookActivity uses to reload.
 */
package com.garbenor.waiqing.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.BaseUserLookActivity.BaseUserLook;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing_core.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class BaseUserSetupActivity extends BaseUserMultiLevelActivity{
	
	public static abstract class SetupInfo{
		public abstract Collection<BaseUserLook> getSetupUsers();
		
		@JsonAnnotation(listItem = IdAndName.class)
		public IdAndName me_dept;
	}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.work_report_setup_people, getTitleFunName());
		ba.mAddBackButton = true;
	}
	
	public String getTitleFunName(){
		return FunUtils.getFunName(this);
	}
	
	@Override
	public boolean isDepartSelectable() {
		return true;
	}
	
	@Override
	public boolean isMultiChoose() {
		return true;
	}
	
	@Override
	protected void onSuccessFinishEventEnd(Event event) {
		this.setResult(RESULT_OK);
		super.onSuccessFinishEventEnd(event);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if( event.isEventCode(getExcuteEventCode())){
			if( event.isSuccess()){
				disableRefresh();
				String departId = (String)event.getParamAtIndex(0);
				// Preselection happens only while nothing is chosen, so later reloads keep the
				// user's edits.
				if( isRootLevel(departId) && getChooseItemCount() <= 0 ){
					SetupInfo si = event.findReturnParam(SetupInfo.class);
					if( si != null ){
						// The first returned user's dept_id marks where parent chains stop. When
						// me_dept is present and buildUser gives a root, every returned user is
						// attached under it.
						List<BaseUserLook> users = event.findReturnParam(List.class);
						String parent_id = null;
						if( users.size() > 0 ){
							parent_id = users.get(0).dept_id;
						}
						if( si.me_dept != null ){
							BaseUserLook root = buildUser(si.me_dept.id, si.me_dept.name,true);
							if( root != null ){
								for( BaseUserLook bu : users ){
									bu.mParent = root;
								}
							}
						}
						// Ids equal to the user's own id are skipped, and the chain stops after
						// the id equal to parent_id. For example, parents [d3, d2, d1] with
						// parent_id d2 gives user→d3→d2. Chain departments are built with empty
						// names.
						for( BaseUserLook bu : si.getSetupUsers() ){
							BaseUserLook temp = bu;
							for( String dept_id : bu.parents ){
								if( TextUtils.equals(dept_id, bu.getId()) == false ){
									BaseUserLook parent = buildUser(dept_id, "",true);
									temp.mParent = parent;
									temp = parent;
									if( dept_id.equals(parent_id)){
										break;
									}
								}
							}
						}
						addAllChoose(si.getSetupUsers());
					}
				}
			}
		}
		super.onEventRunEnd(event);
	}
	
	/**
	 * Example: choosing u1, d5, u2 gives uids "u1,u2" and dept "d5". The trailing comma is
	 * trimmed, and an empty choice yields empty strings.
	 */
	protected HashMap<String, String> buildHttp(){
		HashMap<String, String> mapValues = new HashMap<String, String>();
		StringBuffer sbUids = new StringBuffer();
		StringBuffer sbDept = new StringBuffer();
		for( BaseUser bu : getChooseItems() ){
			if( bu.isDept() ){
				sbDept.append(bu.getId()).append(",");
			}else{
				sbUids.append(bu.getId()).append(",");
			}
		}
		String uids = "";
		String dept = "";
		if( sbUids.length() > 0 ){
			uids = sbUids.substring(0,sbUids.length() - 1);
		}
		if( sbDept.length() > 0 ){
			dept = sbDept.substring(0,sbDept.length() - 1);
		}
		mapValues.put("uids", uids);
		mapValues.put("dept", dept);
		return mapValues;
	}
	
	public abstract BaseUserLook buildUser(String id,String name,boolean bDept);
	
	/**
	 * Posts the event's HashMap to the fixed URL. Success is set only if doPost returns without
	 * throwing.
	 */
	public static class SetRunner extends XHttpRunner{
		
		String mUrl;

		public SetRunner(String url){
			mUrl = url;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> mapValues = event.findParam(HashMap.class);
			RequestParams parems = new RequestParams(mapValues);
			doPost(event, mUrl, parems);
			event.setSuccess(true);
		}
	}
}
