package com.garbenor.waiqing;

import static org.junit.Assert.assertEquals;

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
 * Add-on plugins: a file in the cache's xbmods folder that is no APK, and an APK of a
 * package outside the app's (made here with the build's aapt), are logged to the "plugin" log and
 * load nothing; the files after a refused one are still looked at.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

	@Test
	public void aFileThatIsNoApkAndAnotherPackagesApkAreLoggedAndSkipped() throws Exception {
		File dir = new File(SystemUtils.getExternalCachePath(WQApplication.getApplication()), "xbmods");
		dir.mkdirs();
		File bad = new File(dir, "bad.apk");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a zip".getBytes(StandardCharsets.UTF_8));
		}
		File manifest = new File(dir.getParentFile(), "AndroidManifest.xml");
		Files.write(manifest.toPath(), "<manifest package=\"org.other.mod\"/>".getBytes(StandardCharsets.UTF_8));
		File other = new File(dir, "other.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", other.getPath())
				.inheritIO().start();
		assertEquals(0, aapt.waitFor());
		PluginManager.loadAppPlugin();
		final File log = new File(FileLogger.getFilePath("plugin", System.currentTimeMillis()));
		StartTestSupport.waitFor(() -> {
			String text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
			return text.contains("apk file error:" + bad.getAbsolutePath()) && text.contains("pkgName Error:org.other.mod");
		});
	}
}
