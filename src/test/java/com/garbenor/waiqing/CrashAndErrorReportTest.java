package com.garbenor.waiqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garbenor.core.FileLogger;
import com.garbenor.core.SPKeys;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crash dumps and business error logs reach the dump service (its stand-in
 * keeps each upload under bughelper/TYPE/).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAndErrorReportTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private static File[] uploads(String type) {
		File[] f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bughelper/" + type)
				.listFiles((d, n) -> n.endsWith(".json"));
		return f == null ? new File[0] : f;
	}

	/** A start of the process after a crash: the crash upload manager checks the dump. */
	private static void startWithCrash(String dump) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File crash = new File(SystemUtils.getExternalPath(app) + "/crash/"
				+ app.getString(com.garbenor.library.R.string.app_name) + "_crash.log");
		crash.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(crash)) {
			w.write(dump);
		}
		startProcess(CrashUploadManager.class);
	}

	/**
	 * The manager as a new process makes it when WQApplication loads it (the sandbox keeps the
	 * one an earlier test's start made, with that run's state).
	 */
	private static void startProcess(Class<?> manager) throws Exception {
		Constructor<?> c = manager.getDeclaredConstructor();
		c.setAccessible(true);
		c.newInstance();
	}

	private static Callable<Boolean> infoLogHas(final String text) {
		return () -> {
			File f = new File(FileLogger.getFilePath("info", System.currentTimeMillis()));
			return f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text);
		};
	}

	@Test
	public void aCrashIsUploadedOncePerSignature() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		startWithCrash("time=100\r\njava.lang.NullPointerException\r\n\tat a.B.c(B.java:1)\r\n");
		StartTestSupport.waitFor(() -> uploads("crash").length == 1);
		// the report names the user and the company
		JSONObject params = new JSONObject(new String(Files.readAllBytes(uploads("crash")[0].toPath()), "UTF-8"));
		assertEquals("10001", params.getString("uid"));
		assertEquals("1001", params.getString("com_id"));
		// the same crash at another time is not sent again
		startWithCrash("time=200\r\njava.lang.NullPointerException\r\n\tat a.B.c(B.java:1)\r\n");
		StartTestSupport.waitFor(infoLogHas("相同崩溃已上传"));
		assertEquals(1, uploads("crash").length);
		startWithCrash("time=300\r\njava.lang.IllegalStateException\r\n\tat a.B.d(B.java:2)\r\n");
		StartTestSupport.waitFor(() -> uploads("crash").length == 2);
	}

	@Test
	public void errorsOfALoggerAreSentInOneBatchThenCoolDown() throws Exception {
		startProcess(ErrorLogReportManager.class);
		SharedPreferenceDefine.setStringValue(SPKeys.UPLOAD_DUMP_FILE_PROJECT_ID, "p1");
		FileLogger.getInstance("sync").error("first");
		FileLogger.getInstance("sync").error("second");
		final File log = new File(FileLogger.getFilePath("sync", System.currentTimeMillis()));
		StartTestSupport.waitFor(() -> log.length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		StartTestSupport.waitFor(() -> uploads("error").length == 1);
		String params = new String(Files.readAllBytes(uploads("error")[0].toPath()), "UTF-8");
		assertTrue(params, params.contains("\"error_loggers\":\"sync\"") && params.contains("sync: second"));
		// within the hour the logger's errors are not sent again
		FileLogger.getInstance("sync").error("third");
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertEquals(1, uploads("error").length);
	}
}
