/*
 * Holds one face library entry, keyed by id: photo URL, name, department, role, phone and account.
 */
package com.garbenor.waiqing.face;

import com.garbenor.core.IDObject;

public class FaceLibrary extends IDObject {

	public String pic_url;
	public String dept_name;
	public String name;
	public String role_name;
	public String phone;
	public String account;

	public FaceLibrary(String id){
		super(id);
	}
}
