/*
 * launch passes the record's id, its current explanation and a tune-off flag. The screen pre-fills
 * the editor from the explanation. The title button pushes an event with the id and the trimmed
 * text, which ExplainRunner posts. A successful run closes the screen.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleBaseRunner;
import com.loopj.android.http.RequestParams;

/**
 * Writes the explanation of one punch (/attendance/explain, params "id" and "explain"). The event
 * carries the record's id and the explanation as its two params, which the day's detail reads to
 * show the new text; on a tune-off day the detail puts it on every record of the day.
 */
public class CheckInRecordExplainActivity extends BaseActivity {

	private EditText mEditText;

	/**
	 * A null or empty explanation on the record leaves the editor blank.
	 */
	public static void launch(Activity activity, CheckInRecord record, boolean isTuneOff) {
		Intent intent = new Intent(activity, CheckInRecordExplainActivity.class);
		intent.putExtra("id", record.getId());
		intent.putExtra("explain", record.explain);
		intent.putExtra("tune_off", isTuneOff);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on this screen's event manager before the title button exists, so the event
		// always has a runner when pushed.
		mEventManager.registerEventRunner(DakaURL.CheckInRecordExplain, new ExplainRunner());
		mEditText = (EditText) findViewById(R.id.et);
		mEditText.setHint(R.string.daka_day_detail_remark_hint);
		String explain = getIntent().getStringExtra("explain");
		if (!TextUtils.isEmpty(explain)) {
			mEditText.setText(explain);
			// Puts the cursor at the end of the old text, so typing adds to it.
			mEditText.setSelection(explain.length());
		}
		findViewById(R.id.hlv).setVisibility(View.GONE);
		addTextButtonInTitleRight(R.string.submit);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_edit;
		ba.mTitleTextStringId = R.string.explain;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// The param order matters, because ExplainRunner reads index 0 as the id and index 1 as
		// the text. Trimmed text may be empty and is sent as is.
		pushEvent(DakaURL.CheckInRecordExplain, getIntent().getStringExtra("id"),
				mEditText.getText().toString().trim());
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode(DakaURL.CheckInRecordExplain) && event.isSuccess()) {
			finish();
		}
	}

	private static class ExplainRunner extends SimpleBaseRunner {

		public ExplainRunner() {
			super(DakaURL.CheckInRecordExplain);
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams();
			params.put("id", (String) event.getParamAtIndex(0));
			params.put("explain", (String) event.getParamAtIndex(1));
			event.addReturnParam(doPost(event, mUrl, params));
			// Success is set only after doPost returns; a throw from doPost skips this line.
			event.setSuccess(true);
		}
	}
}
