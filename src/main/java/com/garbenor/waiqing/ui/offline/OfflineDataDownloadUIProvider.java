package com.garbenor.waiqing.ui.offline;

/**
 * One kind of offline data on the offline data screen, registered under its download url: its
 * name on the screen and in the download dialog, whether the dialog offers it, and the item class
 * whose DownloadFileHanlder stores the downloaded file.
 */
public interface OfflineDataDownloadUIProvider {

	public boolean isShowDialogItem();

	public CharSequence getName();

	public CharSequence getDialogName();

	public Class<?> getDownloadItemClass();
}
