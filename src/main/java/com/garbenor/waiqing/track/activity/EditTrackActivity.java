/*
 * Shows a small chooser for one track record, whose id arrives as the "id" extra, offering visit,
 * inspection and remark entries plus a close button. launch builds the intent through
 * DialogActivity and fires it through a PendingIntent, and onCreate then reads the id, binds the
 * views and wires the clicks. The visit and inspection rows are hidden unless FunctionManager
 * reports function "8" or "25" as bought. Each entry passes the record id on with isNavigation set
 * and then finishes this screen, so the chooser does not stay beneath the form it opened.
 */
package com.garbenor.waiqing.track.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.DialogActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.activity.plugin.AutoAddSignForBaiFangPlugin;
import com.garbenor.waiqing.track.activity.plugin.AutoAddSignForStoreSignPlugin;

public class EditTrackActivity extends BaseActivity {
	
	/**
	 * Sends through a PendingIntent rather than startActivity. Any Throwable from building or
	 * sending is only printed, so the caller gets no result either way.
	 */
	public static void launch(Context context,String recordId){
		Intent intent = DialogActivity.buildLaunchIntent(context,EditTrackActivity.class);
		intent.putExtra("id", recordId);
		try {
			PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}

	private TextView tvXd,tvBf;
	private RelativeLayout visitEntry, inspectEntry, remarkEntry;
	private View visitEntryDivider, inspectEntryDivider;
	private String recordId;
	private ImageView close;
	
	public void setId(String id) {
		recordId = id;
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		
		attribute.mActivityLayoutId = R.layout.view_track_float_edit_list;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recordId = getIntent().getStringExtra("id");
		initView();
		initListener();
	}

	private void initView() {
		tvBf = findViewById(R.id.tv_bf);
		visitEntryDivider = findViewById(R.id.bf_);
		tvXd = findViewById(R.id.tv_xd);
		inspectEntryDivider = findViewById(R.id.xd_);
		visitEntry = findViewById(R.id.bf);
		inspectEntry = findViewById(R.id.xd);
		remarkEntry = findViewById(R.id.bz);
		close = findViewById(R.id.close);
		
		tvBf.setText(R.string.track_add_visit);
		tvXd.setText(R.string.track_add_xundian);
		
		// The row and its divider are hidden together so that no stray separator remains. A hidden
		// row keeps its click listener but cannot be tapped.
		if(!FunctionManager.getInstance().isBuy("8")){
			visitEntry.setVisibility(View.GONE);
			visitEntryDivider.setVisibility(View.GONE);
		}
		if(!FunctionManager.getInstance().isBuy("25")){
			inspectEntry.setVisibility(View.GONE);
			inspectEntryDivider.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		visitEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				SystemUtils.addPluginClassName(bundle, AutoAddSignForBaiFangPlugin.class);
				bundle.putBoolean("isNavigation", true);
				// String.valueOf turns a null recordId into the text "null" rather than an absent
				// extra. The visit entry sends data_type "2" and the inspection entry sends "1",
				// and each adds its own auto-sign plugin class to the bundle.
				bundle.putString("record_id", String.valueOf(recordId));
				bundle.putString("data_type", "2");
				FunUtils.launchFillActivity(EditTrackActivity.this, "8", bundle);
				finish();
			}
		});

		inspectEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNavigation", true);
				bundle.putString("record_id", String.valueOf(recordId));
				bundle.putString("data_type", "1");
				SystemUtils.addPluginClassName(bundle, AutoAddSignForStoreSignPlugin.class);
				FunUtils.launchFillActivity(EditTrackActivity.this, "25", bundle);
				finish();
			}
		});

		remarkEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
					// The remark form is started with isNavigation set, so its finish brings
					// TrackRealtimeActivity back to the front.
					RemarkFillActivity.isNavigationLaunch(EditTrackActivity.this,
							String.valueOf(recordId));
					finish();
			}
		});


		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
