package com.garbenor.waiqing.ui.offline;

import android.view.View;

import com.garbenor.core.BaseActivity;

/**
 * An OfflineDataDownloadUIProvider that shows its own view on the offline data screen.
 * onUpdateBtnClicked returns true when it took the update click itself (no download then).
 */
public interface OfflineDataDownloadUICustomProtocol {

	public View getCustomView(BaseActivity activity, OfflineActivityCallback callback);

	public void onUpdateView(BaseActivity activity, View contentView);

	public boolean onUpdateBtnClicked(BaseActivity activity, View contentView);
}
