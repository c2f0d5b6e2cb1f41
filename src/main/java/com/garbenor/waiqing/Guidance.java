package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * The company's own start and about pictures (URLs), kept in the local store. When none is
 * stored, the screens show their bundled pictures.
 */
public class Guidance extends IDObject{
	private static final long serialVersionUID = 1L;

	public static final String ID = "guidance";

	public String start;
	public String about;

	public Guidance() {
		super(ID);
	}

	public static Guidance read(){
		return XDB.getInstance().readById(ID, Guidance.class, true);
	}
}
