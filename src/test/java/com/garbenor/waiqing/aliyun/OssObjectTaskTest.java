package com.garbenor.waiqing.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.OSSObject;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.waiqing.Constant;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.http.PostFileRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19.6: an attachment goes to OSS (through its stand-in) and comes back the same. */
@RunWith(RobolectricTestRunner.class)
public class OssObjectTaskTest {

	// 19.6
	@Test
	public void uploadedFileIsStoredUnderItsKeyAndDownloadsTheSame() throws Exception {
		File dir = Files.createTempDirectory("oss").toFile();
		System.setProperty("oss.store.dir", dir.getAbsolutePath());
		File f = File.createTempFile("att", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("附件内容".getBytes("UTF-8"));
		out.close();

		Event event = new Event("upload", new Object[0]);
		UploadObjectTask up = new UploadObjectTask("bucket", "a/att.txt", "text/plain", f.getAbsolutePath(), event);
		up.initKey("id", "key");
		assertNotNull(up.getResult());
		assertEquals(100, event.getProgress());

		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		BaseDownloadObjectTask down = new BaseDownloadObjectTask("bucket", "a/att.txt") {
			@Override
			public OSSObject getResult() throws OSSException {
				HttpResponse res = execute();
				try {
					InputStream in = res.getEntity().getContent();
					byte[] buf = new byte[1024];
					for (int rc; (rc = in.read(buf)) != -1;) {
						got.write(buf, 0, rc);
					}
				} catch (Exception e) {
					throw new OSSException(e);
				}
				return new OSSObject(getBucketName(), getObjectKey());
			}
		};
		down.initKey("id", "key");
		down.getResult();
		assertEquals("附件内容", got.toString("UTF-8"));
		System.clearProperty("oss.store.dir");
	}

	// 19.6: a form's attachment ("6") goes up by the app's upload event (its object named by
	// /api/fileSpace/allocateUploadSpace) and comes down by that object name into the gallery
	@Test
	public void anAttachmentGoesUpToOssAndComesDownByItsObjectName() throws Exception {
		File dir = Files.createTempDirectory("oss").toFile();
		System.setProperty("oss.store.dir", dir.getAbsolutePath());
		try {
			StartTestSupport.useStubServer();
			assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
			File f = File.createTempFile("report", ".txt");
			Files.write(f.toPath(), "附件内容".getBytes("UTF-8"));
			Event up = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFile, Constant.UploadType_Attachment, f.getAbsolutePath());
			assertTrue(up.getFailMessage(), up.isSuccess());
			String objectName = ((PostFileRunner.FileInfoProvider) up.getReturnParamAtIndex(2)).objetName();
			assertTrue(objectName, objectName.endsWith("/" + f.getName()));
			assertEquals("附件内容", new String(Files.readAllBytes(new File(dir, objectName).toPath()), "UTF-8"));

			Event down = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_DownloadForObjectName, objectName, f.getAbsolutePath() + ".down");
			assertTrue(down.getFailMessage(), down.isSuccess());
			ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
			try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, null, null, null)) {
				assertTrue(c.moveToLast());
				InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
				assertEquals("附件内容", new String(in.readAllBytes(), "UTF-8"));
			}
		} finally {
			System.clearProperty("oss.store.dir");
			StartTestSupport.tearDown();
		}
	}
}
