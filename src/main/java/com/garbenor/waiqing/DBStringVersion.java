package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * A text value stored under an id, for the logged-in user (the id is kept after the user's; the
 * cached login answer is written under its own id by LoginRunner). An id never saved reads as null.
 */
public class DBStringVersion extends IDObject{
	private static final long serialVersionUID = 1L;

	public String mVersion;

	public DBStringVersion(String id, String version) {
		super(id);
		mVersion = version;
	}

	public static void saveVersionCode(String id, String version){
		XDB.getInstance().updateOrInsert(new DBStringVersion(DBVersion.userId(id), version), true);
	}

	public static String readVersionCode(String id){
		DBStringVersion version = XDB.getInstance().readById(DBVersion.userId(id), DBStringVersion.class, true);
		return version == null ? null : version.mVersion;
	}

	public static void deleteVersionCode(String id){
		XDB.getInstance().delete(DBVersion.userId(id), DBStringVersion.class, true);
	}
}
