/*
 * Wraps the system WifiManager in a single lazily created instance. startScan requests a fresh
 * scan, and getMainRssi turns the latest scan results into a short text of the strongest access
 * points.
 */
package com.garbenor.waiqing.locate.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garbenor.core.XApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiUtil {
	private WifiManager mWifiManager;
	private static WifiUtil sInstance;
	
	private WifiUtil(){
		mWifiManager = (WifiManager) XApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
	}
	
	public static WifiUtil getInstance(){
		if(sInstance == null){
			sInstance = new WifiUtil();
		}
		return sInstance;
	}

    public void startScan(){
        mWifiManager.startScan();
    }
	

    /**
     * 获取前三个强度wifi信号
     */
	public String getMainRssi() {
		// Disabled Wi-Fi, an exception from getScanResults or null results all give an empty
		// string.
		if(!mWifiManager.isWifiEnabled()) {
			return "";
		}
		List<ScanResult> scans = null;
		try {
			scans = mWifiManager.getScanResults();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		StringBuilder sb = new StringBuilder();

		// Negating compareSignalLevel sorts the list strongest first, and it sorts the returned
		// list in place. For example, levels -40, -70, -55 and -80 give {"a":-40,"c":-55,"b":-70}
		// with real BSSIDs in place of a, b and c, and an empty list gives {}.
		Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult lhs, ScanResult rhs) {
				return -WifiManager.compareSignalLevel(lhs.level, rhs.level);
			}
		};

		if (scans != null) {
			Collections.sort(scans, comparator);
			sb.append("{");
			int count = 3;
			if (scans.size() < 3) {
				count = scans.size();
			}
			for (int i = 0; i < count; i++) {
				sb.append("\"" + scans.get(i).BSSID + "\"");
				sb.append(":");
				sb.append(scans.get(i).level);
				if (i != count - 1) {
					sb.append(",");
				}
			}
			sb.append("}");
		}
		return sb.toString();
	}
}
