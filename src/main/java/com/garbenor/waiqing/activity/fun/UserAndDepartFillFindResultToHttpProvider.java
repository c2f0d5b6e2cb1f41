/*
 * Splits a user and department selection into two comma-separated id lists for the submit request.
 * When the DataContext carries a BaseUser list, department entries go under the department key and
 * the rest under the user key. Otherwise its comma-separated id string goes entirely under the
 * user key.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;
import com.garbenor.waiqing.model.BaseUser;

import java.util.List;

public class UserAndDepartFillFindResultToHttpProvider implements FillDataContextHttpValueProvider{
	
	private String mUidHttpKey;
	private String mDeptHttpKey;
	
	public UserAndDepartFillFindResultToHttpProvider(String uidHttpKey,String depatHttpKey){
		mUidHttpKey = uidHttpKey;
		mDeptHttpKey = depatHttpKey;
	}

	@Override
	public void onBuildFillHttpValue(String key, DataContext result, Propertys p) {
		StringBuffer sbUser = new StringBuffer();
		StringBuffer sbDepart = new StringBuffer();
		// Without user objects no entry can be classed as a department, so the department value
		// ends up empty.
		if(result.object == null){
			String[] ids = result.getId().split(",");
			if(ids != null){
				for(String id : ids){
					sbUser.append(id).append(",");
				}
			}
		}else{
			@SuppressWarnings("unchecked")
			List<BaseUser> users = (List<BaseUser>) result.object;
			for(BaseUser bu : users){
				if(bu.isDept()){
					sbDepart.append(bu.getId()).append(",");
				}else{
					sbUser.append(bu.getId()).append(",");
				}
			}
		}
		// Drops the trailing comma, and an empty buffer gives an empty string; for example, ids 4
		// and 9 become "4,9".
		p.put(mUidHttpKey, sbUser.length() > 0 ? sbUser.substring(0, sbUser.length() - 1) : "");
		p.put(mDeptHttpKey, sbDepart.length() > 0 ? sbDepart.substring(0, sbDepart.length() - 1) : "");
	}

}
