package com.garbenor.waiqing;

import static org.junit.Assert.assertTrue;

import com.garbenor.core.FileLogger;
import com.garbenor.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 21.6, add-on plugins: a file in the cache's xbmods folder that is no APK is logged to the
 * "plugin" log and loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

	// 21.6
	@Test
	public void aFileThatIsNoApkIsLoggedAndSkipped() throws Exception {
		File dir = new File(SystemUtils.getExternalCachePath(WQApplication.getApplication()), "xbmods");
		dir.mkdirs();
		File bad = new File(dir, "bad.apk");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a zip".getBytes(StandardCharsets.UTF_8));
		}
		PluginManager.loadAppPlugin();
		final File log = new File(FileLogger.getFilePath("plugin", System.currentTimeMillis()));
		StartTestSupport.waitFor(() -> log.exists()
				&& new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("apk file error:" + bad.getAbsolutePath()));
	}
}
