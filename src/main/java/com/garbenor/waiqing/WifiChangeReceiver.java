/*
 * Reports Wi-Fi connectivity on each onReceive call: it reads the system's Wi-Fi network state and
 * passes true to WQApplication.notifyAllListener only when that state is CONNECTED.
 */
package com.garbenor.waiqing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbenor.common.NetworkManager;

public class WifiChangeReceiver implements NetworkManager.OnNetworkListener{
	
	@Override
	public void onReceive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// No notification is sent when the system returns no Wi-Fi info.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			boolean isConnected = false;
			// Every other detailed state, such as CONNECTING or SUSPENDED, leaves the flag false.
			switch (info.getDetailedState()) {
				case CONNECTED:
					isConnected = true;
					break;
			}
			WQApplication.notifyAllListener(isConnected);
		}
	}
	
	@Override
	public void onNetworkAvailable() {
		
	}
	
	
	@Override
	public void onNetworkChanged() {
		
	}
	
	public static interface INetworkChangeListener{
		public void onWifiChange(boolean isConnected);
	}

}
