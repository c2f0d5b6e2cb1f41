package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMKernel;

/**
 * A numbered version stored under an id. "Public" versions are the phone's (guide versions);
 * the others belong to the logged-in user (their id is kept after the user's). An id never saved
 * reads as 0.
 */
public class DBVersion extends IDObject{
	private static final long serialVersionUID = 1L;

	public int mVersion;

	public DBVersion(String id, int version) {
		super(id);
		mVersion = version;
	}

	public static int readPublicVersionCode(String id){
		DBVersion version = XDB.getInstance().readById(id, DBVersion.class, true);
		return version == null ? 0 : version.mVersion;
	}

	public static void savePublicVersionCode(String id, int version){
		XDB.getInstance().updateOrInsert(new DBVersion(id, version), true);
	}

	public static int readVersionCode(String id){
		return readPublicVersionCode(userId(id));
	}

	public static void saveVersionCode(String id, int version){
		savePublicVersionCode(userId(id), version);
	}

	static String userId(String id){
		return IMKernel.getLocalUser() + "_" + id;
	}
}
