package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import com.garbenor.core.XApplication;
import com.garbenor.map.XCameraPosition;
import com.garbenor.waiqing.SerializableLatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Show a location: the point a field holds opens on the map screen, centred there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class SimpleLocationMapActivityTest {

	@Test
	public void showsThePointOfTheField() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleLocationMapActivity.class);
		intent.putExtra("data", new SerializableLatLng(31.2304, 121.4737, "上海市黄浦区人民大道200号"));
		SimpleLocationMapActivity activity = Robolectric.buildActivity(SimpleLocationMapActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		XCameraPosition camera = activity.getMap().getCameraPosition();
		assertEquals(31.2304, camera.getTarget().latitude, 1e-9);
		assertEquals(121.4737, camera.getTarget().longitude, 1e-9);
		assertEquals(16, camera.getZoom(), 0.01);
		assertEquals(true, activity.isMapLoaded());
	}
}
