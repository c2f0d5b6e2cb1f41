package com.garbenor.waiqing.model;

import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;

/**
 * A person or a department of the company's tree, as the server lists them: id, name, avatar and
 * duty. mParent is the department it was found under.
 */
public class BaseUser extends IDObject{
	private static final long serialVersionUID = 1L;

	public String name;
	public String avatar;
	public String duty_name;

	public BaseUser mParent;

	@JsonAnnotation(jsonKey="isdept")
	private boolean mIsDept;

	public BaseUser(String id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The avatar's address.
	 */
	public String getPicUrl() {
		return avatar;
	}

	public void setPicUrl(String url) {
		avatar = url;
	}

	public boolean isDept() {
		return mIsDept;
	}

	public void setIsDept(boolean isDept) {
		mIsDept = isDept;
	}

	/**
	 * How many people it holds (a department); 0 for a person.
	 */
	public int getNum() {
		return 0;
	}

	/**
	 * The line shown under the name.
	 */
	public String getInfo() {
		return duty_name;
	}

	/**
	 * The name after the names of the departments above it: "总部-销售一部-李四".
	 */
	public String getLevelName() {
		if(mParent == null || TextUtils.isEmpty(mParent.getLevelName())){
			return name;
		}
		return mParent.getLevelName() + "-" + name;
	}
}
