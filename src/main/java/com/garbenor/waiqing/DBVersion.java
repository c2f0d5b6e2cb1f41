package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * A numbered version stored under an id. "Public" versions live in the database shared by all
 * users (guide versions, the app version of the cached login); the others in the logged-in user's
 * database. An id never saved reads as 0.
 */
public class DBVersion extends IDObject{
	private static final long serialVersionUID = 1L;

	public int mVersion;

	public DBVersion(String id, int version) {
		super(id);
		mVersion = version;
	}

	public static int readPublicVersionCode(String id){
		return read(id, false);
	}

	public static void savePublicVersionCode(String id, int version){
		XDB.getInstance().updateOrInsert(new DBVersion(id, version), false);
	}

	public static int readVersionCode(String id){
		return read(id, true);
	}

	public static void saveVersionCode(String id, int version){
		XDB.getInstance().updateOrInsert(new DBVersion(id, version), true);
	}

	private static int read(String id, boolean user){
		DBVersion version = XDB.getInstance().readById(id, DBVersion.class, user);
		return version == null ? 0 : version.mVersion;
	}
}
