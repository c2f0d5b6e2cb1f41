package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoKalmanFilterTest {

	private static Location fix(double lat, double lng, float acc, long time) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(acc);
		l.setTime(time);
		return l;
	}

	@Test
	public void weighsFixesByAccuracyAndTime() {
		GeoKalmanFilter f = new GeoKalmanFilter(3);
		Location first = f.getProcessedLocation(fix(30, 120, 10, 1000));
		assertEquals(30, first.getLatitude(), 1e-9);
		assertEquals(10, first.getAccuracy(), 1e-3);

		// a poor fix at the same time moves the estimate only a little: K = 100 / (100 + 10000)
		Location second = f.getProcessedLocation(fix(30.01, 120, 100, 1000));
		assertEquals(30 + 0.01 * 100 / 10100.0, second.getLatitude(), 1e-7);
		assertTrue(second.getAccuracy() < 10);

		// time passing adds uncertainty, so a later fix counts for more
		GeoKalmanFilter g = new GeoKalmanFilter(3);
		g.getProcessedLocation(fix(30, 120, 10, 1000));
		Location later = g.getProcessedLocation(fix(30.01, 120, 100, 1000 + 600000));
		assertTrue(later.getLatitude() - 30 > second.getLatitude() - 30);
		assertEquals(1000 + 600000, later.getTime());
	}
}
