package com.garbenor.waiqing.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A form's file goes up through the app's upload runners (/common/upfile/index and
 * /api/files/upload) and the address each gives back serves the same file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PostFileTest {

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
	public void uploadedFileIsServedBackAtTheReturnedAddress() throws Exception {
		File f = File.createTempFile("form", ".txt");
		byte[] content = "现场照片说明".getBytes("UTF-8");
		Files.write(f.toPath(), content);

		Event e = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFile, "5", f.getAbsolutePath());
		assertTrue(e.isSuccess());
		assertArrayEquals(content, read((String)e.getReturnParamAtIndex(0)));

		Event java = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFileToJava, "visit", f.getAbsolutePath());
		assertTrue(java.isSuccess());
		assertArrayEquals(content, read(java.findReturnParam(JSONObject.class).getString("fileUrl")));
	}

	private static byte[] read(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new URL(url).openStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
