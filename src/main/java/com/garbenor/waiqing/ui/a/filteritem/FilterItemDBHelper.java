/*
 * Saves a FilterItemInfo as a table row keyed on the id column. It stamps update_time, writes id,
 * name, position and visibility, and stores mExtObj as serialized bytes. It tries an update first
 * and inserts only when no row matched.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

import java.io.IOException;

public class FilterItemDBHelper {

	public static class FilterItemInfoDB{
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_POSITION = "position";
		public static final String COLUMN_VISIBLE = "visiable";
		public static final String COLUMN_EXTRAOBJ = "extraobj";
	}
	
	/**
	 * Returns true only when an insert happened and succeeded, so a successful update returns
	 * false.
	 */
	public static boolean updateOrInsert(SQLiteDatabase db,String tableName,ContentValues updateValues,FilterItemInfo info){
		boolean inserSuccess = false;
		updateValues.put("update_time",XApplication.getFixSystemTime());
		updateValues.put(FilterItemInfoDB.COLUMN_ID,info.getId());
		updateValues.put(FilterItemInfoDB.COLUMN_NAME, info.getName());
		updateValues.put(FilterItemInfoDB.COLUMN_POSITION, info.mPosition);
		updateValues.put(FilterItemInfoDB.COLUMN_VISIBLE, info.mVisible);
		// If serialization fails, the stack trace is printed and the row is written without a new
		// extraobj value.
		try {
			updateValues.put(FilterItemInfoDB.COLUMN_EXTRAOBJ, SystemUtils.objectToByteArray(info.mExtObj));
		} catch (IOException e) {
			e.printStackTrace();
		}
		int count = db.update(tableName, updateValues, "id=?", new String[]{String.valueOf(info.getId())});
		if(count <= 0){
			updateValues.put(FilterItemInfoDB.COLUMN_ID, info.getId());
			inserSuccess = db.insert(tableName, null, updateValues) != -1;
		}
		return inserSuccess;
	}
}
