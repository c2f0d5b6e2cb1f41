/*
 * Marks TextViews whose id has a draft group row. doInBackground checks the table for a row with
 * that id, and onUpdateView puts a draft marker before the view's text when it finds one. A
 * two-way map keeps one view per id, so a Notify_DraftGroupChanged event can find the view for the
 * changed group, refresh the cached result from the group's draft count and redraw from the saved
 * unmarked text.
 */
package com.garbenor.waiqing.ui.a.draft;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseActivity.ActivityEventHandler;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.core.db.XDB.ReadConfig;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class DraftGroupValueLoaderActivityPlugin extends AdapterViewValueLoader<TextView, String, Boolean> implements ActivityEventHandler{

	private BaseActivity mActivity;
	/**
	 * One-to-one link between view and id, so an id resolves back to its current view in
	 * onHandleEventEnd.
	 */
	private DualHashBidiMap<TextView, String> mMapViewToId = new DualHashBidiMap<TextView, String>();
	private String mDraftGroupTableName;
	/**
	 * Text each id's view had before marking, so a redraw restores it first rather than stacking
	 * markers.
	 */
	private HashMap<String, CharSequence> mMapIdToOldText = new HashMap<String, CharSequence>();
	
	public DraftGroupValueLoaderActivityPlugin(BaseActivity activity,String tableName){
		mActivity = activity;
		mDraftGroupTableName = tableName;
		mActivity.registerActivityEventHandlerEx(WQEventCode.Notify_DraftGroupChanged, this);
	}
	
	@Override
	protected Boolean doInBackground(String value) {
		Cursor cursor = null;
		try {
			// The id is quoted with sqlEscapeString, so a'b becomes 'a''b' in the where clause; a
			// null id becomes the text null.
			cursor = XDB.getInstance().readCursor(new ReadConfig(mDraftGroupTableName).setWhere("id=" + DatabaseUtils.sqlEscapeString(String.valueOf(value))));
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	@Override
	public void onUpdateView(TextView view, String key, Boolean value) {
		CharSequence oldText = view.getText();
		mMapIdToOldText.put(key, oldText);
		// False leaves the text as it was, so a view with no draft shows no marker.
		if(value){
			SpannableStringBuilder spanString = WUtils.buildDraftShowString();
			spanString.append(oldText);
			view.setText(spanString);
		}
	}

	@Override
	protected void putHolder(TextView holder, String value) {
		super.putHolder(holder, value);
		// Drops any earlier view bound to this id before binding the new one, keeping the map
		// one-to-one when views are recycled.
		mMapViewToId.removeValue(value);
		mMapViewToId.put(holder, value);
	}

	@Override
	protected void removeHolder(TextView holder) {
		super.removeHolder(holder);
		mMapViewToId.remove(holder);
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.getEventCode() == WQEventCode.Notify_DraftGroupChanged){
			DraftGroup draftGroup = event.findParam(DraftGroup.class);
			if(draftGroup != null){
				String id = draftGroup.getId();
				// The cached result is always cleared, but refilled only when a view is bound to
				// the id, and redrawn only when its original text was recorded.
				removeCache(id);
				TextView tv = mMapViewToId.getKey(id);
				if(tv != null){
					boolean hasDraft = draftGroup.getDraftCount() > 0;
					addCache(id, hasDraft);
					CharSequence oldText = mMapIdToOldText.get(id);
					if(oldText != null){
						tv.setText(oldText);
						onUpdateView(tv, id, hasDraft);
					}
				}
			}
		}
	}
}
