/*
 * Holds the shop-inspection records stored for one date, with the date string passed as the
 * object's id so a plan can be read back by date.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.ui.shopinspection.Record;

import java.util.ArrayList;
import java.util.List;

public class OfflineStorePlan extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public final ArrayList<Record> mRecords = new ArrayList<Record>();
	
	public OfflineStorePlan(String date,List<Record> records){
		super(date);
		mRecords.addAll(records);
	}

}
