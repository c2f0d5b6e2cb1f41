package com.garbenor.waiqing.activity.fun;

import android.database.Cursor;

import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemDBHelper.FilterItemInfoDB;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemInfo;

import java.util.HashMap;

/**
 * Applies a find screen's stored settings (FilterItemDBHelper rows of the table named by the find
 * id: position and visibility per filter item) to its items: a stored position or visibility
 * replaces the item's, a hidden item is hidden, and the listener is told of each change so that
 * the screen re-sorts its sections.
 */
public class FindSettingsValueLoader {

	public static interface OnResultListener{
		public void onFindSettingResult(FilterItemInfo info);
	}
	
	private String 							mFindId;
	private OnResultListener				mOnResultListener;
	private HashMap<String, int[]>			mCache;
	
	public FindSettingsValueLoader(String findId){
		mFindId = findId;
	}
	
	public void setOnResultListener(OnResultListener l){
		mOnResultListener = l;
	}
	
	public void clearCache(){
		mCache = null;
	}
	
	public void removeCache(FilterItemInfo info){
		if(mCache != null && info != null){
			mCache.remove(info.getId());
		}
	}
	
	public void bindView(FilterItem fi, FilterItemInfo info){
		if(info == null){
			return;
		}
		int[] setting = getSettings().get(info.getId());
		if(setting == null){
			return;
		}
		boolean changed = info.mPosition != setting[0] || info.mVisible != setting[1];
		info.mPosition = setting[0];
		info.mVisible = setting[1];
		if(info.mVisible == 1){
			fi.hide();
		}else{
			fi.show();
		}
		if(changed && mOnResultListener != null){
			mOnResultListener.onFindSettingResult(info);
		}
	}
	
	private HashMap<String, int[]> getSettings(){
		if(mCache == null){
			mCache = new HashMap<String, int[]>();
			Cursor c = XDB.getInstance().readCursor(new XDB.ReadConfig(mFindId));
			if(c != null){
				try{
					int idIndex = c.getColumnIndex(FilterItemInfoDB.COLUMN_ID);
					int posIndex = c.getColumnIndex(FilterItemInfoDB.COLUMN_POSITION);
					int visibleIndex = c.getColumnIndex(FilterItemInfoDB.COLUMN_VISIBLE);
					if(idIndex >= 0 && posIndex >= 0 && visibleIndex >= 0){
						while(c.moveToNext()){
							mCache.put(c.getString(idIndex), new int[]{c.getInt(posIndex), c.getInt(visibleIndex)});
						}
					}
				}finally{
					c.close();
				}
			}
		}
		return mCache;
	}
}
