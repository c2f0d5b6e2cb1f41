/*
 * Shows offline purchase records by reusing the client purchase records screen, with an "offline"
 * flag on the intent, the search bar hidden and an "add" title button. The list has two sections:
 * a tip row on top, then the inherited record adapter with its arrows turned off. Each onResume
 * rewrites the tip with the number of chosen purchase clients. In offline mode the title button
 * opens the client chooser with the current choice. An OK result refreshes the list if the
 * client-order data is downloaded, and otherwise finishes this screen with OK.
 */
package com.garbenor.waiqing.ui.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class LookOfflineClientPurchaseRecordActivity extends ClientPurchaseRecordsActivity{

	private SimpleTextViewAdapter mTextAdapter;
	
	private int RequestCode_ChooseClient = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already on the intent during the parent's
		// setup.
		getIntent().putExtra("offline", true);
		super.onCreate(savedInstanceState);
		findViewById(R.id.viewSearchBar).setVisibility(View.GONE);
		addTextButtonInTitleRight(R.string.add);
		mTextViewTitle.setText(R.string.offline_purchase_record);
		registerPlugin(new SimpleHttpParamActivityPlugin("is_all","1"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Depends on onCreateAdapter having run first, because that is where mTextAdapter is
		// assigned.
		mTextAdapter.getTextView().setText(
				getString(R.string.offline_clientpurchase_tip, OfflineManager.getInstance().readChoosePurchaseClientCount()));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		SimpleTextViewAdapter ta = new SimpleTextViewAdapter(this);
		TextView tv = ta.getTextView();
		tv.setBackgroundResource(R.drawable.gen_list_withe);
		tv.setPadding(SystemUtils.dipToPixel(this, 8),
				SystemUtils.dipToPixel(this, 14),
				SystemUtils.dipToPixel(this, 10),
				SystemUtils.dipToPixel(this, 14));
		sa.addSection(ta);
		// Kept so onResume can update this row's text on every return to the screen.
		mTextAdapter = ta;
		
		mAdapter = new PurchaseRecordAdapter();
		// Records here are not opened (see onItemClick), so no arrow is drawn.
		mAdapter.mShowArrow = false;
		sa.addSection(mAdapter);
		
		return sa;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		if(WUtils.isOfflineMode(this)){
			Bundle b = new Bundle();
			b.putSerializable("data", OfflineManager.getInstance().readChoosePurchaseClientResult());
			SystemUtils.launchActivityForResult(this, ChooseOfflinePurchaseClientActivity.class, b, RequestCode_ChooseClient);
		}
	}
	
	/**
	 * Left empty, so tapping a record does nothing on this screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Left empty, so no dialog is shown from this screen for missing downloads.
	 */
	@Override
	protected void showNoDownloadDialog() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_ChooseClient && resultCode == RESULT_OK){
			// Without downloaded client-order data there is nothing to refresh, so the result goes
			// back to the caller instead.
			if(OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downclientorder")){
				startRefresh();
			}else{
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
