/*
 * Moves objects that were saved as serialized blobs under an old class name into memory so they
 * can be stored again in a new form. Each row's data column is deserialised through an
 * XDBUpgradeObjectInputStream that maps the old class name to the given class, and the results are
 * collected in a list. The old table is deleted in every case, including after a failure.
 */
package com.garbenor.waiqing;

import android.database.Cursor;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.garbenor.core.db.XDB;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class XDBUpgradeHandler {
	
	public static <T> List<T> readAll(String oldClassName,String newClassName,Class<?> manuClass){
		// The table name is the old class name with dots replaced, e.g. com.a.Item becomes
		// com_a_Item.
		String tableName = oldClassName.replace('.', '_');
		List<T> listObjects = new ArrayList<T>();
		Cursor cursor=null; 
		XDBUpgradeObjectInputStream ois=null;
		try {
			cursor = XDB.getInstance().readCursor(new XDB.ReadConfig(tableName));
			if(cursor != null&&cursor.moveToFirst()){
				byte[] data;
				do{
					data = cursor.getBlob(cursor.getColumnIndex("data"));
					ois = new XDBUpgradeObjectInputStream(new ByteArrayInputStream(data))
							.addOldClassNameToClass(oldClassName, manuClass);
					// The cast is unchecked, so a T that does not match shows up later in the
					// caller as a ClassCastException.
					listObjects.add((T) ois.readObject());
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any error stops the loop; the objects read so far are still returned, and the
			// remaining rows are lost once the table is deleted below.
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();             
		    }
			IoUtils.closeSilently(ois);
			XDB.getInstance().deleteAll(tableName,true);
		}
		return listObjects;
	}

}
