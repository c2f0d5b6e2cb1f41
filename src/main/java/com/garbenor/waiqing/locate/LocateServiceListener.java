/*
 * Declares callbacks that announce the locate service's creation, its destruction, and the start
 * of locating at a given time.
 */
package com.garbenor.waiqing.locate;

import android.app.Service;

import com.garbenor.core.module.AppBaseListener;

public interface LocateServiceListener extends AppBaseListener{

	void onLocateServiceCreated(Service service);

	void onLocateServiceDestroyed(Service service);

	void onLocateStarted(Service service,long time);
}
