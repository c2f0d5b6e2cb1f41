package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a photo field's pictures from a record: a JSON array (or a comma list) of picture urls
 * under the key.
 */
public class PhotoValuesDataContextCreator implements ValuesDataContextCreator{

	private String mKey;

	public PhotoValuesDataContextCreator(String key){
		mKey = key;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		List<String> photos = new ArrayList<String>();
		JSONArray ja = p.getJSONArray(mKey);
		if(ja != null){
			for(int i = 0;i < ja.length();i++){
				String s = ja.optString(i);
				if(!TextUtils.isEmpty(s)){
					photos.add(s);
				}
			}
		}else{
			String s = p.getStringValue(mKey);
			if(!TextUtils.isEmpty(s)){
				for(String path : s.split(",")){
					photos.add(path);
				}
			}
		}
		return PhotoFieldsItem.buildFindResult(photos);
	}
}
