package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * A one-time tip that the user has seen (kept per user under the tip's id): read gives it once
 * saved, null before.
 */
public class TipItem extends IDObject{

	private static final long serialVersionUID = 1L;

	public TipItem(String id) {
		super(id);
	}

	public static TipItem read(String id){
		return XDB.getInstance().readById(id, TipItem.class, true);
	}

	public static void save(String id){
		XDB.getInstance().updateOrInsert(new TipItem(id), true);
	}
}
