/*
 * Attaches where and when each picture was taken to a client's photo field when the form is
 * submitted. addChoosePics records, for each newly chosen path, a JSON object with the last known
 * place (when there is one) and the time. onHandleFindResult takes in the infos of the pictures
 * the client already had. onBuildFillHttpValue then pairs each photo's info with the entry at the
 * same position in buildPhotoJsonArray into one JSON array under the field's key. mPicInfos, keyed
 * by picture path, is the state these three methods share.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFillItemHandler;
import com.garbenor.core.XApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A client's photo field: each picture is sent with where and when it was taken
 * ({pic, location, lat, lng, time}, the place of the last fix when it was added); the pictures
 * the client had keep theirs.
 */
public class LocationPhotoFillItemHandler extends PhotoFillItemHandler{
	
	static final String Value_PicInfos = "pic_infos";
	
	/**
	 * Info JSON text per picture path. It is filled by both onHandleFindResult and addChoosePics
	 * and read at submit.
	 */
	private final HashMap<String, String> mPicInfos = new HashMap<String, String>();
	
	@SuppressWarnings("unchecked")
	@Override
	public void onHandleFindResult(String id, DataContext dc) {
		super.onHandleFindResult(id, dc);
		Object infos = dc == null ? null : dc.getValue(Value_PicInfos);
		if(infos instanceof Map){
			mPicInfos.putAll((Map<String, String>)infos);
		}
	}
	
	@Override
	public void addChoosePics(Collection<String> paths) {
		XLocation location = XLocationManager.getLastKnownLocation();
		for(String path : paths){
			try{
				JSONObject jo = new JSONObject();
				if(location != null){
					jo.put("location", XLocationManager.getLocationDesc(location));
					jo.put("lat", location.getLatitude());
					jo.put("lng", location.getLongitude());
				}
				// Integer division by 1000 drops any remainder, so 1999 becomes 1.
				jo.put("time", XApplication.getFixSystemTime() / 1000);
				mPicInfos.put(path, jo.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.addChoosePics(paths);
	}
	
	@Override
	public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
		JSONArray urls = buildPhotoJsonArray();
		JSONArray ja = new JSONArray();
		int index = 0;
		for(String path : getPhotos()){
			try{
				String info = mPicInfos.get(path);
				// A photo with no recorded info still gets an entry, holding only pic.
				JSONObject jo = info == null ? new JSONObject() : new JSONObject(info);
				jo.put("pic", urls.optString(index));
				ja.put(jo);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The index advances even when building one photo's object fails, so later photos stay
			// paired with their own entry of urls.
			++index;
		}
		values.put(getHttpKey(), ja.toString());
	}
}
