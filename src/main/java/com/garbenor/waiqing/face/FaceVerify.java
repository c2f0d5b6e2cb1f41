/*
 * An id-keyed review entry with a name and picture URL; the detail screen builds one from a user
 * id alone.
 */
package com.garbenor.waiqing.face;

import com.garbenor.core.IDObject;

public class FaceVerify extends IDObject{

	public String name;
	public String pic_url;
	
	public FaceVerify(String id) {
		super(id);
	}
}
