package com.garbenor.waiqing.ui.a.fieldsitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Pick a location on the map: the map opens on the field's point; moved, the address
 * of its centre is asked (the server's reverse geocoding) and chosen, and the screen returns it with
 * the point.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ChooseLocationActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void theMapCentresAddressIsReturnedWithItsPoint() throws Exception {
		// the user drags the map from the field's point to the client's door
		DataContext picked = pick(39.9834, 116.3162);
		assertTrue(picked.showString, picked.showString.endsWith("中关村大街1号"));
		SerializableLatLng p = (SerializableLatLng) picked.object;
		assertEquals(39.9834, p.getLat(), 1e-6);
		assertEquals(116.3162, p.getLng(), 1e-6);
		// a point away from any known address is named by its district (not by a client 2 km off)
		assertEquals("天津市和平区", pick(39.1171, 117.1952).showString);
	}

	static DataContext pick(double lat, double lng) throws Exception {
		DataContext in = new DataContext("");
		in.object = new SerializableLatLng(lat - 0.0034, lng - 0.0062);
		ActivityController<ChooseLocationActivity> c = Robolectric.buildActivity(ChooseLocationActivity.class,
				new Intent(WQApplication.getApplication(), ChooseLocationActivity.class).putExtra("data", in)).setup();
		ChooseLocationActivity a = c.get();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		a.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		StartTestSupport.waitFor(() -> lv.getAdapter().getItem(0) != null);
		a.getBaseScreen().getViewTitleRight().performClick();
		DataContext picked = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		c.pause().stop().destroy();
		return picked;
	}
}
