package com.garbenor.waiqing.ui.offline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline data (fun 33): each kind of offline data (OfflineManager's download urls) with when it
 * was last downloaded and a button to download it now; the title button downloads several at
 * once. A kind with its own view (OfflineDataDownloadUICustomProtocol) shows it below its row and
 * may take the button's click.
 */
public class OfflineActivity extends BaseActivity implements OfflineActivityCallback, View.OnClickListener {

	private LinearLayout				mLayoutItems;
	private final Map<String, View>		mMapUrlToView = new HashMap<String, View>();

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.offline_activity;
		ba.mTitleTextStringId = R.string.offline_data;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutItems = (LinearLayout) findViewById(R.id.layoutItems);
		addTextButtonInTitleRight(R.string.offline_download);
		addAndManageEventListener(OfflineManager.Event_Download);
		for (String url : OfflineManager.getInstance().getOfflineDataDownloadUIProviders().keySet()) {
			View v = buildItemView(url);
			mMapUrlToView.put(url, v);
			mLayoutItems.addView(v);
		}
	}

	private View buildItemView(String url) {
		OfflineDataDownloadUIProvider p = OfflineManager.getInstance().getOfflineDataDownloadUIProviders().get(url);
		View v = SystemUtils.inflate(this, R.layout.offline_adapter_data);
		((TextView) v.findViewById(R.id.tvName)).setText(p.getName());
		View bt = v.findViewById(R.id.btUpdate);
		bt.setTag(url);
		bt.setOnClickListener(this);
		if (p instanceof OfflineDataDownloadUICustomProtocol) {
			View custom = ((OfflineDataDownloadUICustomProtocol) p).getCustomView(this, this);
			ViewGroup layoutCustom = (ViewGroup) v.findViewById(R.id.layoutCustom);
			layoutCustom.addView(custom);
			layoutCustom.setTag(custom);
		}
		updateItemView(url, v);
		return v;
	}

	private void updateItemView(String url, View v) {
		OfflineDataDownloadUIProvider p = OfflineManager.getInstance().getOfflineDataDownloadUIProviders().get(url);
		long time = OfflineManager.getInstance().getDownloadDataTime(url);
		TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
		Button bt = (Button) v.findViewById(R.id.btUpdate);
		if (time == 0) {
			tvTime.setText(R.string.offline_not_download);
			bt.setText(R.string.offline_download);
		} else {
			tvTime.setText(getString(R.string.offline_download_time, DateFormatUtils.formatBarsYMdHm(time / 1000)));
			bt.setText(R.string.offline_update);
		}
		if (p instanceof OfflineDataDownloadUICustomProtocol) {
			View custom = (View) v.findViewById(R.id.layoutCustom).getTag();
			((OfflineDataDownloadUICustomProtocol) p).onUpdateView(this, custom);
		}
	}

	/**
	 * The kind's data is downloaded again (e.g. the records of the clients chosen since); its row
	 * shows it when done.
	 */
	@Override
	public void requestUpdateUI(String downloadUrl) {
		pushEvent(OfflineManager.Event_Download, downloadUrl);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btUpdate) {
			String url = (String) v.getTag();
			OfflineDataDownloadUIProvider p = OfflineManager.getInstance().getOfflineDataDownloadUIProviders().get(url);
			if (p instanceof OfflineDataDownloadUICustomProtocol) {
				View custom = (View) mMapUrlToView.get(url).findViewById(R.id.layoutCustom).getTag();
				if (((OfflineDataDownloadUICustomProtocol) p).onUpdateBtnClicked(this, custom)) {
					return;
				}
			}
			pushEvent(OfflineManager.Event_Download, url);
		}
	}

	/**
	 * Offers the kinds the download dialog shows; the chosen ones are downloaded.
	 */
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		final List<String> urls = new ArrayList<String>();
		List<CharSequence> names = new ArrayList<CharSequence>();
		for (Map.Entry<String, OfflineDataDownloadUIProvider> e : OfflineManager.getInstance().getOfflineDataDownloadUIProviders().entrySet()) {
			if (e.getValue().isShowDialogItem()) {
				urls.add(e.getKey());
				names.add(e.getValue().getDialogName());
			}
		}
		final boolean[] checked = new boolean[urls.size()];
		java.util.Arrays.fill(checked, true);
		new AlertDialog.Builder(this)
				.setTitle(R.string.offline_download)
				.setMultiChoiceItems(names.toArray(new CharSequence[names.size()]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								pushEvent(OfflineManager.Event_Download, urls.get(i));
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode(OfflineManager.Event_Download)) {
			String url = (String) event.getParamAtIndex(0);
			View v = mMapUrlToView.get(url);
			if (v != null) {
				updateItemView(url, v);
			}
			if (event.isSuccess()) {
				mToastManager.show(R.string.offline_download_success);
			} else if (event.getFailException() == null) {
				mToastManager.show(R.string.offline_download_fail);
			}
		}
	}
}
