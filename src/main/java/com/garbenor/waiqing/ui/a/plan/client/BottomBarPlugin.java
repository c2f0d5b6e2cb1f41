/*
 * Adds three text buttons to the bar holding R.id.tvCount: choose all, clear and OK, all acting on
 * the selection the listener keeps. Choose all pushes HTTP_ChooseAll with the
 * SelectClientActivity's request params plus choose_all=1, and on success adds the returned
 * clients to the selection. OK builds a DataContext of comma-joined ids and names with the client
 * list as its object. It lets the listener add its values, returns the DataContext as the "result"
 * extra with RESULT_OK and finishes. updateSureButton keeps the OK label's count in step after
 * each change.
 */
package com.garbenor.waiqing.ui.a.plan.client;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The bottom bar of the plan's client chooser (beside R.id.tvCount): choose all the clients the
 * list's conditions give (the choose-all event, with choose_all 1), clear the choice, and the OK
 * button with the number chosen, which answers the chosen clients as the "result" DataContext
 * (ids and names joined by commas, the clients as its object, the listener's other values).
 */
public class BottomBarPlugin extends ActivityPlugin<BaseActivity> implements View.OnClickListener,
		BaseActivity.OnActivityEventEndPlugin{
	
	/**
	 * Holds the selection; the bar only reads and changes it through these calls.
	 */
	public static interface BottomBarPluginListener{
		public Collection<Company> getAllSelected();
		
		public void onSetOtherInfo(DataContext values);
		
		public void cleanAllSelect();
		
		public void addSelectItem(List<Company> list);
	}
	
	private BottomBarPluginListener mListener;
	
	private TextView mBtnChooseAll;
	
	private TextView mBtnClear;
	
	private TextView mBtnOK;
	
	public void setListener(BottomBarPluginListener listener){
		mListener = listener;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// The buttons are appended to R.id.tvCount's parent, after its existing children.
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.tvCount).getParent();
		mBtnChooseAll = addButton(bar, activity.getString(R.string.choose_all));
		mBtnClear = addButton(bar, activity.getString(R.string.clear_list));
		mBtnOK = addButton(bar, activity.getString(R.string.ok));
		mBtnOK.setTextColor(0xff3b8cff);
		// The listener may not be set yet at attach time, in which case the plain OK label stays.
		updateSureButton();
	}
	
	private TextView addButton(ViewGroup bar, String text){
		TextView tv = new TextView(mActivity);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(15);
		int p = WUtils.dipToPixel(10);
		tv.setPadding(p, 0, p, 0);
		tv.setOnClickListener(this);
		bar.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return tv;
	}
	
	/**
	 * The OK button tells how many clients are chosen.
	 */
	public void updateSureButton(){
		// Returns early before attach or before setListener, so the two can happen in either
		// order.
		if(mBtnOK == null || mListener == null){
			return;
		}
		int count = mListener.getAllSelected().size();
		// With three chosen clients the label reads the OK string followed by "(3)"; with none,
		// just the OK string.
		mBtnOK.setText(count > 0 ? mActivity.getString(R.string.ok) + "(" + count + ")" : mActivity.getString(R.string.ok));
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBtnChooseAll){
			// The host is cast to SelectClientActivity for its request params; the chosen clients
			// arrive later in onActivityEventEnd.
			HashMap<String, String> values = ((SelectClientActivity) mActivity).buildHttpParams();
			values.put("choose_all", "1");
			mActivity.pushEvent(PlanClientUtils.HTTP_ChooseAll, values);
		}else if(v == mBtnClear){
			mListener.cleanAllSelect();
			updateSureButton();
		}else if(v == mBtnOK){
			StringBuilder ids = new StringBuilder();
			StringBuilder names = new StringBuilder();
			// The copy becomes the result's object and fixes the order that the ids and names
			// follow.
			ArrayList<Company> list = new ArrayList<Company>(mListener.getAllSelected());
			for(Company c : list){
				if(ids.length() > 0){
					ids.append(",");
					names.append(",");
				}
				ids.append(c.getId());
				names.append(c.getName());
			}
			// For clients with ids 5 and 8 named A and B, the result holds "5,8" and "A,B".
			DataContext result = new DataContext(ids.toString(), names.toString());
			result.object = list;
			// The listener can add further values to the result before it goes into the intent.
			mListener.onSetOtherInfo(result);
			Intent data = new Intent();
			data.putExtra("result", result);
			mActivity.setResult(Activity.RESULT_OK, data);
			mActivity.finish();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityEventEnd(Event event) {
		// The selection grows by the returned clients, and the OK count is refreshed even when no
		// list came back.
		if(event.getEventCode() == PlanClientUtils.HTTP_ChooseAll && event.isSuccess()){
			List<Company> list = event.findReturnParam(List.class);
			if(list != null){
				mListener.addSelectItem(list);
			}
			updateSureButton();
		}
	}
}
