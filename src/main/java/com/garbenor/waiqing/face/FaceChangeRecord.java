/*
 * Holds one face-change log entry: who changed it, the operation text, its time and an optional
 * section title.
 */
package com.garbenor.waiqing.face;

import com.garbenor.core.IDObject;

public class FaceChangeRecord extends IDObject{

	public int uid;
	public long op_time;
	public String avatar;
	public String user_name;
	public String op_str;
	public String extra;
	
	public FaceChangeRecord(String id) {
		super(id);
	}

}
