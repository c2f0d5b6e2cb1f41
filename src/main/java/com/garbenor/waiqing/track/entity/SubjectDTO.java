/*
 * Holds a subject's id and name, built from an id alone or from a JSON object.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.core.IDObject;

import org.json.JSONObject;

public class SubjectDTO extends IDObject{
	
	public String name = "";

	public SubjectDTO(String id) {
		super(id);
	}

	public SubjectDTO(JSONObject jsonObject) {
		super(jsonObject.optString("id"));
		name = jsonObject.optString("name");
	}

}
