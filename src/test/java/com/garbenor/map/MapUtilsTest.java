package com.garbenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

	@Test
	public void distanceAndEffectiveCoordinates() {
		// one degree of latitude at 30° N is about 110.9 km on the ellipsoid
		assertEquals(110860, MapUtils.calculateLocationDistance(30, 120, 31, 120), 300);
		assertEquals(MapUtils.calculateLocationDistance(30, 120, 30.001, 120.001),
				MapUtils.calculateLocationDistance(new XLatLng(30.001, 120.001), new XLatLng(30, 120)), 0.01);
		assertFalse(MapUtils.isLocationEffective(0, 0));
		assertFalse(MapUtils.isLocationEffective(91, 120));
		assertTrue(MapUtils.isLocationEffective(31.23, 121.47));
	}

	@Test
	public void pointInPolygon() {
		List<XLatLng> square = Arrays.asList(new XLatLng(30, 120), new XLatLng(30, 121),
				new XLatLng(31, 121), new XLatLng(31, 120));
		assertTrue(MapUtils.isPointInPolygon(new XLatLng(30.5, 120.5), square));
		assertFalse(MapUtils.isPointInPolygon(new XLatLng(31.5, 120.5), square));
		assertFalse(MapUtils.isPointInPolygon(new XLatLng(30.5, 120.5), square.subList(0, 2)));
	}

	@Test
	public void gpsToGcj02InChinaOnly() {
		// Beijing: GCJ-02 lies a few hundred metres north-east of WGS-84
		XLatLng gcj = MapUtils.GPS84_To_Gcj02(39.908692, 116.397477);
		assertEquals(0.0014, gcj.latitude - 39.908692, 0.0005);
		assertEquals(0.0062, gcj.longitude - 116.397477, 0.0005);
		// outside China the coordinates stay
		assertEquals(new XLatLng(48.8566, 2.3522), MapUtils.GPS84_To_Gcj02(48.8566, 2.3522));
		XLatLng bd = MapUtils.gcj02_To_Bd09(39.910096, 116.403719);
		assertEquals(0.006, bd.latitude - 39.910096, 0.002);
		assertEquals(0.0065, bd.longitude - 116.403719, 0.002);
	}
}
