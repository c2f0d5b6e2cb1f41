/*
 * Converts a user and department selection into id/name JSON arrays for offline storage. With only
 * id and display strings, it pairs them by position into one array, stored as a string under the
 * user key. With a BaseUser list, it splits entries into a user array and a department array and
 * stores each under its own key.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity.OfflineHttpValueProvider;
import com.garbenor.waiqing.model.BaseUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAndDepartOfflineHttpValueProvider implements OfflineHttpValueProvider{
	
	/**
	 * Fixed JSON field names; the constructor does not change them.
	 */
	private String mIdKey = "id";
	private String mNamekey = "name";
	
	private String mUidHttpKey;
	private String mDeptHttpKey;
	
	public UserAndDepartOfflineHttpValueProvider(String uidHttpKey,String depatHttpKey){
		mUidHttpKey = uidHttpKey;
		mDeptHttpKey = depatHttpKey;
	}

	@Override
	public void onBuildOfflineHttpValue(String key, DataContext result, Propertys p) {
		if(result.object == null){
			// 只有 id 和名称字符串时 拼成 id/name 数组
			String ids = result.getId();
			if(ids != null && result.showString != null){
				String[] arrIDs = ids.split(",");
				String[] arrNames = result.showString.split(",");
				// Mismatched counts write nothing, because names cannot be matched to ids by
				// position; for example, "1,2" with "A" is skipped.
				if(arrIDs.length == arrNames.length){
					JSONArray ja = new JSONArray();
					for(int i = 0,count = arrIDs.length;i < count;i++){
						try{
							JSONObject jo = new JSONObject();
							jo.put(mIdKey, arrIDs[i]);
							jo.put(mNamekey, arrNames[i]);
							
							ja.put(jo);
						}catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
					// Only the user key is written in this branch; the department key is left
					// untouched.
					p.put(mUidHttpKey, ja.toString());
				}
			}
		}else{
			JSONArray jaUser = new JSONArray();
			JSONArray jaDept = new JSONArray();
			try{
				
				@SuppressWarnings("unchecked")
				List<BaseUser> users = (List<BaseUser>) result.object;
				JSONObject jo;
				for(BaseUser bu : users){
					if(bu.isDept()){
						jo = new JSONObject();
						jo.put(mIdKey, bu.getId());
						jo.put(mNamekey, bu.getName());
						
						jaDept.put(jo);
					}else{
						jo = new JSONObject();
						jo.put(mIdKey, bu.getId());
						jo.put(mNamekey, bu.getName());
						
						jaUser.put(jo);
					}
				}
			}catch (Exception e) {
				// If building fails partway, both arrays are still written with the entries added
				// so far.
				e.printStackTrace();
			}
			p.put(mUidHttpKey, jaUser);
			p.put(mDeptHttpKey, jaDept);
		}
	}

}
