/*
 * Adds one feedback row to a settings list and runs the round trip behind it. Attaching puts the
 * row in the given adapter and registers the send runner. A click on that row opens the text
 * editor under RequestCode_Feedback, and the editor's result, when it carries text, is pushed as
 * the send event. The event's successful end shows a toast and raises Notify_Feedback. The plugin
 * acts only on its own request code, row and event code, so it can share a screen with other
 * plugins.
 */
package com.garbenor.waiqing.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.common.pulltorefresh.OnItemClickPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.EditActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The feedback row of a settings list (put into the adapter it is handed, with or without its
 * arrow): a tap opens the text editor; the text written is sent as feedback
 * (/QuestionFeedback/Sendmsg), and Notify_Feedback is told when it went through.
 */
public class FeedBackActivityPlugin extends ActivityPlugin<BaseActivity> implements OnItemClickPlugin,
		BaseActivity.OnActivityEventEndPlugin{

	/**
	 * Marks the editor's result as this plugin's own in onActivityResult, so results meant for
	 * other plugins on the screen are ignored.
	 */
	private static final int RequestCode_Feedback = 3210;

	private final InfoItemAdapter	mAdapter;
	private final boolean			mShowArrow;

	public FeedBackActivityPlugin(InfoItemAdapter adapter, boolean showArrow){
		mAdapter = adapter;
		mShowArrow = showArrow;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// The row carries no value text; its text id is what onItemClicked matches.
		mAdapter.addItem(R.string.s3_feedback, null, mShowArrow);
		// Registered on the shared event manager, so the send event pushed from the screen has a
		// runner for the feedback URL.
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.Feedback, new SimpleRunner(URLUtils.Feedback));
	}

	@Override
	public boolean onItemClicked(AdapterView<?> parent, Object item, View view) {
		if(item instanceof InfoItemAdapter.InfoItem && ((InfoItemAdapter.InfoItem)item).equalTextId(R.string.s3_feedback)){
			Intent intent = new Intent(mActivity, EditActivity.class);
			// The editor gets the feedback label as its id extra.
			intent.putExtra("id", mActivity.getString(R.string.s3_feedback));
			mActivity.startActivityForResult(intent, RequestCode_Feedback);
			// True tells the list this click is taken, so other click plugins skip it.
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Feedback && resultCode == Activity.RESULT_OK && data != null){
			// The editor hands back the written text as the DataContext's id; an empty text sends
			// nothing.
			DataContext dc = (DataContext)data.getSerializableExtra("result");
			if(dc != null && !TextUtils.isEmpty(dc.getId())){
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("content", dc.getId());
				mActivity.pushEvent(URLUtils.Feedback, values);
			}
		}
	}

	@Override
	public void onActivityEventEnd(com.garbenor.core.Event event) {
		// A failed send ends with no message; only success shows the toast and notifies.
		if(event.isEventCode(URLUtils.Feedback) && event.isSuccess()){
			ToastManager.getInstance(mActivity).show(R.string.s3_feedback_success);
			AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Feedback);
		}
	}
}
