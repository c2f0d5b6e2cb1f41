package com.garbenor.waiqing.ui.offline;

/**
 * Offline, the store inspection's modules (/patrol/set/modules) are those the server gave last
 * online.
 */
public class StoreGetModuleOfflineHttpProvider extends HttpCacheDataOfflineHttpProvider {
}
