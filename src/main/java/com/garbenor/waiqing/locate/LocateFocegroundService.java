package com.garbenor.waiqing.locate;

import android.content.Intent;
import android.os.IBinder;

import com.garbenor.compat.FocegroundService;

/**
 * Holds the app in the foreground while locating (API 26 and up).
 */
public class LocateFocegroundService extends FocegroundService {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
