/*
 * Lets the user pick several clients whose purchase records are kept for offline use, reusing the
 * parent activity's client list screen. Before the parent's onCreate runs, extras are written into
 * the launching intent to ask for a multi-select list. The adapter puts a tip row above the
 * parent's list. The OK button stores the selection through OfflineManager and closes the screen
 * with RESULT_OK.
 */
package com.garbenor.waiqing.ui.offline;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing_core.R;

import java.util.Collection;

public class ChooseOfflinePurchaseClientActivity extends CompanyActivity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These extras are written before super.onCreate so they are already on the intent when
		// the parent's creation runs.
		getIntent().putExtra("offline", false);
		getIntent().putExtra("multichoose", true);
		getIntent().putExtra("view_type", 3);
		super.onCreate(savedInstanceState);
		mTextViewTitle.setText(R.string.store_choose_client);
	}
	
	/**
	 * How many clients' purchase records go offline.
	 */
	public static int readChoosePurchaseClientCount() {
		return OfflineManager.getInstance().readChoosePurchaseClientCount();
	}

	/**
	 * The ids (comma separated) of the clients whose purchase records go offline.
	 */
	public static String readChoosePurchaseClient() {
		return OfflineManager.getInstance().readChoosePurchaseClient();
	}

	@Override
	protected boolean addNearbyClientBtn() {
		return false;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		SimpleTextViewAdapter ta = new SimpleTextViewAdapter(this);
		TextView tv = ta.getTextView();
		// The tip is a separate section of its own, padded with dip values converted to pixels for
		// the current screen.
		tv.setText(getString(R.string.offline_choose_client_tip));
		tv.setBackgroundResource(R.drawable.gen_list_withe);
		tv.setPadding(SystemUtils.dipToPixel(this, 20), SystemUtils.dipToPixel(this, 14),
				SystemUtils.dipToPixel(this, 6), SystemUtils.dipToPixel(this, 14));
		sectionAdapter.addSection(ta);
		// The parent's adapter is cast to BaseAdapter to be added as the second section, so the
		// tip row always sits above the clients.
		sectionAdapter.addSection((BaseAdapter)super.onCreateAdapter());
		return sectionAdapter;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOK) {
			Collection<Company> selects = mClientManageAdapter.getFixAllSelectItem();
			// With nothing selected, the tap does nothing: no selection is saved and the activity
			// stays open.
			if (selects.size() > 0) {
				OfflineManager.getInstance().saveChoosePurchaseClient(buildMultiSelectFindResult(selects));
				
				setResult(RESULT_OK);
				finish();
			}
		} else {
			super.onClick(v);
		}
	}
	
}
