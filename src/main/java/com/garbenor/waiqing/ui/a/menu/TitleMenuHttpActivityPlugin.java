package com.garbenor.waiqing.ui.a.menu;

import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.TitleMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sends the values registered for the title menu's chosen entry (each an id as key and a name as
 * value); an entry with none, or no entry, sends the default value.
 */
public class TitleMenuHttpActivityPlugin implements HttpParamActivityPlugin{

	private TitleMenuHelper mTitleMenuHelper;
	private HashMap<String, List<IdAndName>> mMapItemToValues = new HashMap<String, List<IdAndName>>();
	private IdAndName mDefaultHttpValue;
	
	public TitleMenuHttpActivityPlugin(TitleMenuHelper helper){
		mTitleMenuHelper = helper;
	}
	
	public TitleMenuHttpActivityPlugin addHttpValue(String menuItem, IdAndName value){
		List<IdAndName> list = mMapItemToValues.get(menuItem);
		if(list == null){
			list = new ArrayList<IdAndName>();
			mMapItemToValues.put(menuItem, list);
		}
		list.add(value);
		return this;
	}
	
	public TitleMenuHttpActivityPlugin setDefaultHttpValue(IdAndName value){
		mDefaultHttpValue = value;
		return this;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		String item = mTitleMenuHelper.getAdapter().getSelectItem();
		List<IdAndName> values = item == null ? null : mMapItemToValues.get(item);
		if(values != null){
			for(IdAndName value : values){
				params.put(value.getId(), value.getName());
			}
		}else if(mDefaultHttpValue != null){
			params.put(mDefaultHttpValue.getId(), mDefaultHttpValue.getName());
		}
	}
}
