/*
 * Subordinate picker for the location review screen. On create it sets a search hint and registers
 * two HTTP runners on the same "/Locus/Branch" endpoint: one browses levels keyed by "dept_id",
 * the other searches with a department filter flag. The event codes returned by
 * onGetExcuteEventCode and getSearchEventCode select these runners. Search results go through an
 * adapter that puts departments before staff and inserts a header row before each non-empty group.
 * Its getItem, getCount and view-type methods all account for those extra header positions.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.MultiChooseUserAdapter;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.Subordinate;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LocationSubordinateActivity extends SubordinateActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hint is set only when the base class created the search field.
		if(mEditText!=null){
			mEditText.setHint(WUtils.getString(R.string.locus_realtimereview_search_hint));
		}
        
		// The codes registered here must match the strings returned by onGetExcuteEventCode and
		// getSearchEventCode, or no runner handles the event.
		mEventManager.registerEventRunner(WQEventCode.HTTP_LocusLocationOrg, 
	    		new BaseUserMultiLevelActivity.SimpleMultiLevelHttpRunner("/Locus/Branch",Subordinate.class)
	    				.setDepartIdHttpKey("dept_id"));
	    mEventManager.registerEventRunner(WQEventCode.HTTP_LocusLocationOrgSearch, 
	    		new LocationSubordinateSearchHttpRunner("/Locus/Branch",Subordinate.class));
	}
    
	
	@Override
	protected String onGetExcuteEventCode() {
		return String.valueOf(WQEventCode.HTTP_LocusLocationOrg);
	}

	@Override
	public String getSearchEventCode() {
		return String.valueOf(WQEventCode.HTTP_LocusLocationOrgSearch);
	}

	@Override
	public BaseUserAdapter createSearchAdapter() {
		return new LocationSubordinateMultiChooseUserAdapter(this);
	}
	
	
	
	
	private static class LocationSubordinateSearchHttpRunner extends BaseUserMultiLevelActivity.SimpleSearchHttpRunner{
    	
    	public LocationSubordinateSearchHttpRunner(String url,Class<?> cls) {
			super(url,cls);
		}

		@Override
    	public RequestParams buildParams(Event event) {
    		RequestParams params = super.buildParams(event);
    		// Adds the filter flag on top of whatever the base search runner builds, so every
    		// search request carries it.
    		params.add("is_need_filter_dept", "1");
    		return params;
    	}
    }
	
	private static class LocationSubordinateMultiChooseUserAdapter extends MultiChooseUserAdapter{
		private int deptnumber = 0;
		private int staffnumber = 0;
		public LocationSubordinateMultiChooseUserAdapter(
				BaseUserMultiLevelActivity activity) {
			super(activity);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView;
			// Header rows are the only items that getItem returns as Integer (a string resource
			// id), and setText(int) resolves that id to text.
			if (getItem(position) instanceof Integer) {
				if(convertView==null){
					newView=SystemUtils.inflate(
							parent.getContext(),
							R.layout.locus_realtimereview_adapter_searchlocationsubordinate);
				}else{
					newView = convertView;
				}
				TextView tv = (TextView) newView;
				tv.setText(((Integer) getItem(position)).intValue());
			} else {
				newView = super.getView(position, convertView, parent);
			}
			return newView;
		}
		@Override
		public <T extends BaseUser> void replaceAll(Collection<T> list) {
			// The counters are reset before anything else, so the header layout in getItem and
			// getCount reflects only the new list.
			deptnumber = 0;
			staffnumber = 0;
			// A null list is treated as empty: both counts stay zero and no header rows appear.
			Collection<T> sortedlist = list == null ? Collections.<T>emptyList() : list;
			List<T> deplist = new LinkedList<T>();
			List<T> stalist = new LinkedList<T>();
			for(T t:sortedlist){
				boolean isdept = t.isDept();
				if(isdept){
					deplist.add(t);
				}else{
					stalist.add(t);
				}
			}
			
			deptnumber = deplist.size();
			staffnumber = stalist.size();
			
			// Departments come first and staff follow, each group keeping its incoming order; the
			// counts above assume this order.
			deplist.addAll(stalist);
			super.replaceAll(deplist);
		}

		@Override
		public Object getItem(int position) {
			Object object;
			// Worked example with 2 departments and 3 staff: position 0 is the department header,
			// positions 1-2 map to items 0-1, position 3 is the staff header, and positions 4-6
			// map to items 2-4 (for 4: 4-1-1=2). With no departments and 3 staff, position 0 is
			// the staff header and position 1 maps to 1-0-1=0.
			if(position == 0 && deptnumber > 0){
				object = R.string.user_info_dept;
			}else{
				if((deptnumber > 0 && position == 1 + deptnumber) || (deptnumber == 0 && position == 0)){
					if(staffnumber > 0){
						object = R.string.employee;
					}else{
						// This branch runs when there are no staff, so no staff header exists and
						// the position is shifted like an ordinary row.
						object = super.getItem(position-(deptnumber>0?1:0)-(deptnumber>0 && position>deptnumber+1 || (deptnumber==0 && staffnumber>0)?1:0));
					}
				}else{
					object = super.getItem(position-(deptnumber>0?1:0)-(deptnumber>0 && position>deptnumber+1 || (deptnumber==0 && staffnumber>0)?1:0));
				}
			}
			return object;
		}
		@Override
		public int getCount() {
			// Adds one extra row for each non-empty group's header.
			return super.getCount()+(deptnumber>0?1:0)+(staffnumber>0?1:0);
		}
		
		@Override
		public int getViewTypeCount() {
			// Headers use type 1 and base rows use type 0, so a recycled convertView is only
			// reused for a row of the same kind.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			if(getItem(position) instanceof Integer){
				return 1;
			}
			return 0;
		}
	}
}
