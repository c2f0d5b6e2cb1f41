/*
 * Rebuilds a DataContext from stored properties by reading a user array and a department array of
 * id/name objects. User entries come first, then departments. Their ids and names are joined into
 * comma-separated strings. Each entry also becomes a BaseUser, marked as a department when it
 * comes from the second array.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAndDeptValuesDataContextCreator extends SimpleValuesDataContextCreator{
	
	private String mDeptHttpKey;
	private String mIdKey;
	private String mNameKey;
	
	public UserAndDeptValuesDataContextCreator(String userKey,String deptKey){
		this(userKey,deptKey,"id","name");
	}
	
	public UserAndDeptValuesDataContextCreator(String userKey,String deptKey,String idKey,String nameKey){
		super(userKey);
		mDeptHttpKey = deptKey;
		mIdKey = idKey;
		mNameKey = nameKey;
	}
	
	@Override
	public DataContext createDataContext(Propertys p) {
		JSONArray ja = p.getJSONArray(getKey());
		JSONArray jaDept = p.getJSONArray(mDeptHttpKey);
		// Either array may be absent; an absent one counts as zero entries.
		if(ja != null || jaDept != null){
			int length = ja == null ? 0 : ja.length();
			StringBuffer sbIds = new StringBuffer();
			StringBuffer sbNames = new StringBuffer();
			
			ArrayList<BaseUser> users = new ArrayList<BaseUser>();
			
			try{
				// A missing id or name field makes getString throw, and the whole result then
				// falls back to an empty DataContext, not a partial one.
				for(int i = 0;i < length;i++){
					JSONObject jo = ja.getJSONObject(i);
					String id = jo.getString(mIdKey);
					String name = jo.getString(mNameKey);
					sbIds.append(id).append(",");
					sbNames.append(name).append(",");
					
					BaseUser bu = new BaseUser(id);
					bu.setName(name);
					users.add(bu);
				}
				
				// The length variable is reused for the department array.
				length = jaDept == null ? 0 : jaDept.length();
				for(int i = 0;i < length;i++){
					JSONObject jo = jaDept.getJSONObject(i);
					String id = jo.getString(mIdKey);
					String name = jo.getString(mNameKey);
					sbIds.append(id).append(",");
					sbNames.append(name).append(",");
					
					BaseUser bu = new BaseUser(id);
					bu.setName(name);
					bu.setIsDept(true);
					users.add(bu);
				}
				
				// Example: users [{id 1, name A}] and departments [{id 8, name Sales}] give id
				// "1,8", display "A,Sales" and two BaseUser objects, the second marked as a
				// department.
				if(users.size() > 0){
					return new DataContext(sbIds.substring(0, sbIds.length() - 1),
							sbNames.substring(0, sbNames.length() - 1),
							users);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returned when both arrays are absent, both are empty, or parsing failed.
		return new DataContext("");
	}

}
