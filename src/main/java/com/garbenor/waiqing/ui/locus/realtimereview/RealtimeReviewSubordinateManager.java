/*
 * Keeps the subordinates found in one load in three lists (in work, off work, exception) and
 * pushes each list's size to the tab title handler bound to it. A binding is stored under a fixed
 * string key, and an unbound key is skipped. It also colors the shared tab indicator for the
 * selected page. setImageViewIndicator must run before setCurrentPageSelected.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.widget.ImageView;

import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RealtimeReviewSubordinateManager {
	
	/**
	 * The tab activity reads these directly and hands out copies to child pages.
	 */
	protected List<SubordinateLocation> inwork = new LinkedList<SubordinateLocation>();
	protected List<SubordinateLocation> offwork = new LinkedList<SubordinateLocation>();
	protected List<SubordinateLocation> exceptionwork = new LinkedList<SubordinateLocation>();
	
	/**
	 * Keys are "inwork", "offwork" and "exceptionwork"; binding a key again replaces the earlier
	 * handler.
	 */
	protected HashMap<String,TabTitleTextViewHandler> binds = new HashMap<String, TabTitleTextViewHandler>();
	protected ImageView mImageViewIndicator;
	
	public void bindTabTitleTextViewHandlerWithInwork(TabTitleTextViewHandler handler){
		binds.put("inwork", handler);
	}
	
	public void bindTabTitleTextViewHandlerWithOffwork(TabTitleTextViewHandler handler){
		binds.put("offwork", handler);
	}
	
	public void bindTabTitleTextViewHandlerWithExceptionwork(TabTitleTextViewHandler handler){
		binds.put("exceptionwork", handler);
	}
	
	public void addSubordinateLocation(SubordinateLocation item){
		// Types other than the three cases are ignored; a null type throws NullPointerException.
		switch(item.type){
		case IN:
			addSubordinateLocationWithInwork(item);
			break;
		case OUT:
			addSubordinateLocationWithOffwork(item);
			break;
		case EXCEPTION:
			addSubordinateLocationWithExceptionwork(item);
			break;
		}
	}
	
	public void setImageViewIndicator(ImageView mImageViewIndicator) {
		this.mImageViewIndicator = mImageViewIndicator;
		// Marked selected once so it stays in the selected state whose color
		// setCurrentPageSelected looks up.
		this.mImageViewIndicator.setSelected(true);
	}
	
	public void setCurrentPageSelected(int index){
		// Each page takes the state_selected color of its tab's color list, or 0 when that state
		// has none; an index outside 0 to 2 leaves the color unchanged.
		if(index == 0){
			mImageViewIndicator.setBackgroundColor(this.mImageViewIndicator.getResources().getColorStateList(R.color.locus_realtimeview_tab_green)
					.getColorForState(new int[]{android.R.attr.state_selected}, 0));
		}else if(index == 1){
			mImageViewIndicator.setBackgroundColor(this.mImageViewIndicator.getResources().getColorStateList(R.color.locus_realtimeview_tab_red)
					.getColorForState(new int[]{android.R.attr.state_selected}, 0));
		}else if(index == 2){
			mImageViewIndicator.setBackgroundColor(this.mImageViewIndicator.getResources().getColorStateList(R.color.locus_realtimeview_tab_blue)
					.getColorForState(new int[]{android.R.attr.state_selected}, 0));
		}
	}
	
	/**
	 * Appends without a duplicate check, so adding the same item twice counts it twice.
	 */
	public void addSubordinateLocationWithInwork(SubordinateLocation item){
		inwork.add(item);
		TabTitleTextViewHandler handler = binds.get("inwork");
		if(handler != null){
			handler.update(inwork.size());
		}
	}
	
	public void addSubordinateLocationWithOffwork(SubordinateLocation item){
		offwork.add(item);
		TabTitleTextViewHandler handler = binds.get("offwork");
		if(handler != null){
			handler.update(offwork.size());
		}
	}
	
	public void addSubordinateLocationWithExceptionwork(SubordinateLocation item){
		exceptionwork.add(item);
		TabTitleTextViewHandler handler = binds.get("exceptionwork");
		if(handler != null){
			handler.update(exceptionwork.size());
		}
	}
	
	/**
	 * All lists are cleared before any handler runs, so each bound title is updated with 0.
	 */
	public void cleanAllSubordinateLocation(){
		inwork.clear();
		offwork.clear();
		exceptionwork.clear();
		TabTitleTextViewHandler handler = binds.get("inwork");
		if(handler != null){
			handler.update(inwork.size());
		}
		handler = binds.get("offwork");
		if(handler != null){
			handler.update(offwork.size());
		}
		handler = binds.get("exceptionwork");
		if(handler != null){
			handler.update(exceptionwork.size());
		}
	}
}
