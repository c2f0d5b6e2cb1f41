/*
 * Checks that a file round-trips through the OSS upload and download tasks with its UTF-8 content
 * unchanged. The system property "oss.store.dir" is set to a fresh temporary directory before
 * either task runs and is cleared at the end. The upload reports its progress on an Event. The
 * download is an anonymous subclass whose getResult copies the raw HTTP response body into a
 * buffer, so the test compares bytes directly. Both tasks get initKey before getResult.
 */
package com.garbenor.waiqing.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.OSSObject;
import com.garbenor.core.Event;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		// The event has no parameters. It only collects the upload's progress, which must read 100
		// once getResult returns.
		Event event = new Event("upload", new Object[0]);
		UploadObjectTask up = new UploadObjectTask("bucket", "a/att.txt", "text/plain", f.getAbsolutePath(), event);
		up.initKey("id", "key");
		assertNotNull(up.getResult());
		assertEquals(100, event.getProgress());

		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		BaseDownloadObjectTask down = new BaseDownloadObjectTask("bucket", "a/att.txt") {
			@Override
			public OSSObject getResult() throws OSSException {
				// execute() returns the raw response, and the loop copies its whole entity into
				// got in 1024-byte chunks.
				HttpResponse res = execute();
				try {
					InputStream in = res.getEntity().getContent();
					byte[] buf = new byte[1024];
					for (int rc; (rc = in.read(buf)) != -1;) {
						got.write(buf, 0, rc);
					}
				} catch (Exception e) {
					// A read error is wrapped in OSSException, the checked exception getResult
					// declares.
					throw new OSSException(e);
				}
				// The returned object carries only the bucket and key; the content is read from
				// got.
				return new OSSObject(getBucketName(), getObjectKey());
			}
		};
		down.initKey("id", "key");
		down.getResult();
		// Decoding with the charset used for the write makes the comparison exact.
		assertEquals("附件内容", got.toString("UTF-8"));
		System.clearProperty("oss.store.dir");
	}
}
