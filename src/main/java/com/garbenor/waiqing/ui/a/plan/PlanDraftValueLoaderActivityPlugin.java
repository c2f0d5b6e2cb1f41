/*
 * Marks text views for plan clients that have a saved draft. For each id, doInBackground checks
 * the draft table named from the activity's function id. When a draft exists, onUpdateView
 * prefixes the draft marker to the view's text. A two-way map keeps each id bound to at most one
 * view, and a second map remembers each id's text before marking. Add and delete draft
 * notifications reset that id's cache and restore or re-mark its bound view.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.a.draft.Draft;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class PlanDraftValueLoaderActivityPlugin extends AdapterViewValueLoader<TextView, String, Boolean> 
	implements ActivityBasePlugin,BaseActivity.ActivityEventHandler{
	
	private BaseActivity mActivity;
	private DualHashBidiMap<TextView, String> mMapViewToId = new DualHashBidiMap<TextView, String>();
	/**
	 * Holds the unmarked text per id. The notification handler restores it before marking again,
	 * so the marker is never doubled.
	 */
	private HashMap<String, CharSequence> mMapIdToOldText = new HashMap<String, CharSequence>();
	
	public PlanDraftValueLoaderActivityPlugin(BaseActivity activity){
		mActivity = activity;
		// Registered in the constructor, so draft notifications reach this loader as soon as it is
		// created.
		mActivity.registerActivityEventHandlerEx(WQEventCode.Notify_AddPlanDraft, this);
		mActivity.registerActivityEventHandlerEx(WQEventCode.Notify_DeletePlanDraft, this);
	}

	@Override
	protected Boolean doInBackground(String id) {
		// True when a draft row with this id exists.
		return (Draft)XDB.getInstance().readById(PlanDraftHandler.getSimpleTableName(WUtils.getFunId(mActivity)), id, true) != null;
	}

	@Override
	public void onUpdateView(TextView target, String id, Boolean data) {
		CharSequence oldText = target.getText();
		mMapIdToOldText.put(id, oldText);
		if(data){
			SpannableStringBuilder ssb = WUtils.buildDraftShowString();
			ssb.append(oldText);
			target.setText(ssb);
		}
	}
	
	@Override
	protected void putHolder(TextView holder,String code){
    	super.putHolder(holder, code);
    	// Drops any earlier view bound to this code, so a recycled row never leaves a stale view
    	// mapped to the id.
    	mMapViewToId.removeValue(code);
    	mMapViewToId.put(holder, code);
    }
    
	@Override
    protected void removeHolder(TextView holder){
        super.removeHolder(holder);
        
        mMapViewToId.remove(holder);
    }

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.getEventCode() == WQEventCode.Notify_AddPlanDraft){
			// The draft id is the event's second parameter. An empty id is ignored.
			String id = (String)event.getParamAtIndex(1);
			if(!TextUtils.isEmpty(id)){
				removeCache(id);
				TextView tv = mMapViewToId.getKey(id);
				if(tv != null){
					// Caches the new state for this id, then restores the plain text and
					// re-applies the marker only if a bound view exists.
					addCache(id, true);
					CharSequence oldText = mMapIdToOldText.get(id);
					if(oldText != null){
						tv.setText(oldText);
						onUpdateView(tv, id, true);
					}
				}
			}
		}else if(event.getEventCode() == WQEventCode.Notify_DeletePlanDraft){
			String id = (String)event.getParamAtIndex(1);
			if(!TextUtils.isEmpty(id)){
				removeCache(id);
				TextView tv = mMapViewToId.getKey(id);
				if(tv != null){
					addCache(id, false);
					CharSequence oldText = mMapIdToOldText.get(id);
					if(oldText != null){
						// On delete, the view only gets its plain text back, with no marker.
						tv.setText(oldText);
					}
				}
			}
		}
	}
}
