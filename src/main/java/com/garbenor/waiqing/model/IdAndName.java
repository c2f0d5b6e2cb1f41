package com.garbenor.waiqing.model;

import android.text.TextUtils;

import com.garbenor.waiqing.Propertys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An id with its name, as the server lists them ({"id","name",...}); the other keys of the item
 * stay in mPropertys.
 */
public class IdAndName implements Serializable{
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	/**
	 * The item's state where the server gives one (a template: 1 in use, 0 disabled, 3 deleted).
	 */
	public int status;
	public Propertys mPropertys = new Propertys();

	public IdAndName() {
	}

	public IdAndName(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public IdAndName(JSONObject jo) {
		id = jo.optString("id");
		name = jo.optString("name");
		status = jo.optInt("status");
		mPropertys = new Propertys(jo);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The ids of the items, separated by ",".
	 */
	public static String getIds(List<IdAndName> list){
		List<String> ids = new ArrayList<String>();
		if(list != null){
			for(IdAndName item : list){
				ids.add(item.id);
			}
		}
		return TextUtils.join(",", ids);
	}

	/**
	 * The names of the items, separated by ",".
	 */
	public static String getNames(List<IdAndName> list){
		List<String> names = new ArrayList<String>();
		if(list != null){
			for(IdAndName item : list){
				names.add(item.name);
			}
		}
		return TextUtils.join(",", names);
	}
}
