/*
 * Builds one DataContext from two JSON arrays, users under the creator's key and departments under
 * a second key. Ids and names of both are comma-joined with users first. Each entry also becomes a
 * BaseUser in a list, and department entries are flagged as departments.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.dataconvert;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.model.BaseUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAndDeptValuesDataContextCreator extends SimpleValuesDataContextCreator {
	
	private String mIdKey;
	private String mNameKey;
	private String mDeptHttpKey;
	
	public UserAndDeptValuesDataContextCreator(String userKey,String deptKey) {
		this(userKey,deptKey,"id","name");
	}

	public UserAndDeptValuesDataContextCreator(String userKey,String deptKey,String idKey, String nameKey) {
		super(userKey);
		
		mIdKey = idKey;
		mNameKey = nameKey;
		mDeptHttpKey = deptKey;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		JSONArray usersArray = p.getJSONArray(getKey());
		JSONArray deptsArray = p.getJSONArray(mDeptHttpKey);
		// Either array alone is enough, so a missing user array is treated as zero users.
		if(usersArray != null || deptsArray != null){
			int count = usersArray == null?0:usersArray.length();
			StringBuffer id = new StringBuffer();
			StringBuffer name = new StringBuffer();
			
			ArrayList<BaseUser> arrayUser = new ArrayList<BaseUser>();
			try {
				for(int i = 0;i < count;i++){
					JSONObject obj = usersArray.getJSONObject(i);
					String userId = obj.getString(mIdKey);
					String userName = obj.getString(mNameKey);
					id.append(userId).append(",");
					name.append(userName).append(",");
					
					BaseUser _User = new BaseUser(userId);
					_User.setName(userName);
					arrayUser.add(_User);
				}
				// Departments are appended after users in the same buffers, so "1,2" from users
				// and "9" from departments give "1,2,9".
				if(deptsArray != null){
					count = deptsArray.length();
					for(int i = 0;i < count;i++){
						JSONObject obj = deptsArray.getJSONObject(i);
						String userId = obj.getString(mIdKey);
						String userName = obj.getString(mNameKey);
						id.append(userId).append(",");
						name.append(userName).append(",");
						
						BaseUser _User = new BaseUser(userId);
						_User.setName(userName);
						_User.setIsDept(true);
						arrayUser.add(_User);
					}
				}
				// The list and both buffers grow together, so a non-empty list means each buffer
				// ends in a comma that can be cut.
				if(arrayUser.size() > 0){
					DataContext dcl = new DataContext(id.substring(0, id.length() - 1),name.substring(0, name.length()-1),arrayUser);
					return dcl;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Unlike the id-name creator, this returns an empty-id context, never null, when there is
		// no data or parsing fails.
		return new DataContext("");
	}
}
