package com.garbenor.web.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garbenor.core.XApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class QrCodeActivityTest {

	/**
	 * xb_js_scan: a preview frame holding a code (the camera's NV21 frame: its Y plane, grey
	 * chroma) returns the code's text to the page as "data".
	 */
	@Test
	public void theScannedCodeIsReturned() throws Exception {
		BitMatrix m = new QRCodeWriter().encode("https://h5.example/case?id=7", BarcodeFormat.QR_CODE, 300, 300);
		int w = m.getWidth(), h = m.getHeight();
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				nv21[y * w + x] = (byte) (m.get(x, y) ? 16 : 235);
			}
		}
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);

		ActivityController<QrCodeActivity> c = Robolectric.buildActivity(QrCodeActivity.class).setup();
		QrCodeActivity a = c.get();
		a.process(new Frame(new Resolution(w, h), new byte[w * h * 3 / 2], 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());

		a.process(new Frame(new Resolution(w, h), nv21, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("https://h5.example/case?id=7", shadowOf(a).getResultIntent().getStringExtra("data"));
	}
}
