/*
 * Implements DakaRelationFunctionPlugin from values fixed at construction. It matches a relation
 * by an integer type and opens its function's detail screen with the record id under "id". It
 * names the filter after that function and reads a row's type name from the record's properties
 * using a configured key.
 */
package com.garbenor.waiqing.ui.approval;

import android.app.Activity;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.daka.DakaTableColorInfo;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaRelationFunctionPlugin;
import com.garbenor.waiqing.utils.BundleBuilder;

public class CommonDakaRelationFunctionPlugin implements DakaRelationFunctionPlugin{ 
		
	private String mFunId;
	private int mType;
	private String mDayRecordDetailListKey;
	private String mDayrecordDetailTypenameKey;
	private DakaTableColorInfo mColorInfo;
	
	public CommonDakaRelationFunctionPlugin(String funId,int type,String dayRecordDetailListKey,String dayrecordDetailTypenameKey,DakaTableColorInfo colorInfo){
		mFunId = funId;
		mType = type;
		mDayRecordDetailListKey = dayRecordDetailListKey;
		mDayrecordDetailTypenameKey = dayrecordDetailTypenameKey;
		mColorInfo = colorInfo;
	}
	
	@Override
	public boolean canLaunchRelation(int type) {
		// The match is exact; two plugins built with the same type would both accept it.
		return mType == type;
	}

	@Override
	public void launchRelationFunctionActivity(Activity activity, String id, Propertys propertys) {
		FunUtils.launchDetailActivity(activity, mFunId, new BundleBuilder().putString("id", id).build());
	}

	@Override
	public String getFunId() {
		return mFunId;
	}

	@Override
	public String getFilterName() {
		return FunUtils.getFunName(getFunId());
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public String getDayRecordDetailListKey() {
		return mDayRecordDetailListKey;
	}

	@Override
	public String getDayRecordDetailTypename(IdAndName idandname) {
		// The key comes from the constructor, so one class serves several record kinds.
		return idandname.mPropertys.getStringValue(mDayrecordDetailTypenameKey);
	}

	@Override
	public DakaTableColorInfo getTableColorInfo() {
		return mColorInfo;
	}

	@Override
	public int getCircleItemTypeColor() {
		// This colour is the same for every instance, whatever colour info was passed in.
		return 0xFF3795DD;
	}

}
