package com.garbenor.waiqing.locate.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbenor.waiqing.locate.LocateService;

/**
 * Base of the device orientation providers that feed the locate service.
 */
public abstract class OrientationProvider implements SensorEventListener {

	protected SensorManager mSensorManager;
	protected LocateService mLocateService;

	public OrientationProvider(SensorManager sensorManager, LocateService locateService) {
		mSensorManager = sensorManager;
		mLocateService = locateService;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
