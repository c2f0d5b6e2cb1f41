package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a client's photos (a JSON array of {pic, location, lat, lng, time} under the key) into a
 * photo field; the place and time of each picture stay at hand for the submit
 * (LocationPhotoFillItemHandler).
 */
public class LocationPhotoValuesDataContextCreator implements ValuesDataContextCreator{
	
	private String mKey;
	
	public LocationPhotoValuesDataContextCreator(String key){
		mKey = key;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		List<String> photos = new ArrayList<String>();
		HashMap<String, String> infos = new HashMap<String, String>();
		JSONArray ja = p.getJSONArray(mKey);
		if(ja != null){
			for(int i = 0;i < ja.length();i++){
				JSONObject jo = ja.optJSONObject(i);
				String pic = jo == null ? ja.optString(i) : jo.optString("pic");
				if(!TextUtils.isEmpty(pic)){
					photos.add(pic);
					if(jo != null){
						infos.put(pic, jo.toString());
					}
				}
			}
		}
		DataContext dc = PhotoFieldsItem.buildFindResult(photos);
		dc.setValue(LocationPhotoFillItemHandler.Value_PicInfos, infos);
		return dc;
	}
}
