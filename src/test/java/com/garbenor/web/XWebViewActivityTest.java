package com.garbenor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garbenor.core.XApplication;
import com.garbenor.jsbridge.BridgePage;
import com.garbenor.waiqing.StartTestSupport;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The H5 container: a page opens with the user's token, and a page's JS-bridge call
 * reaches the native function, whose answer reaches the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class XWebViewActivityTest {

	/** Opened screens, destroyed after each test so their event listeners don't outlive it. */
	static final java.util.List<org.robolectric.android.controller.ActivityController<?>> OPENED = new java.util.ArrayList<>();

	@After
	public void tearDown() {
		for (org.robolectric.android.controller.ActivityController<?> c : OPENED) {
			c.pause().stop().destroy();
		}
		OPENED.clear();
		StartTestSupport.tearDown();
	}

	static XWebViewActivity open(String url) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), XWebViewActivity.class);
		if (url != null) {
			i.putExtra(XWebViewActivity.Extra_Url, url);
		}
		org.robolectric.android.controller.ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class, i).setup();
		OPENED.add(c);
		XWebViewActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static ShadowWebView web(XWebViewActivity a) {
		return shadowOf((android.webkit.WebView) a.mWebView.getView());
	}

	/** A page opens with the user's token in its url and cookies; the case home comes from the config. */
	@Test
	public void pageOpensWithTokenAndCookies() throws Exception {
		String base = StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		String jwt = XApplication.getApplication().getLoginJSON().optString("jwttoken");
		String url = base + "/files/bridge.html?fn=printLog";
		XWebViewActivity a = open(url);
		assertEquals(url + "&wq_token=Bearer+" + jwt, web(a).getLastLoadedUrl());
		String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
		assertTrue(cookies, cookies.contains("wq_token=" + jwt) && cookies.contains("uid=" + XApplication.GetLocalUser())
				&& cookies.contains("com_id=1001"));
		// a relative H5 path opens at the H5 host (waiqing.h5: the stub)
		XWebViewActivity visit = open("/visit/cold");
		assertTrue(web(visit).getLastLoadedUrl(), web(visit).getLastLoadedUrl().startsWith(base + "/wq_web_h5/visit/cold?"));

		XWebViewActivity home = open(null);
		StartTestSupport.waitFor(() -> web(home).getLastLoadedUrl().contains("/files/bridge.html?wq_token="));
	}

	/** The page asks the native side to locate and gets the place; it opens an app screen and closes itself. */
	@Test
	public void bridgeFunctionsAnswerThePage() throws Exception {
		String base = StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		XWebViewActivity a = open(base + "/files/bridge.html");

		BridgePage page = new BridgePage(base, a.mWebView, "xb_zf_start_location", "{}");
		StartTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.9073);
			fix.setLongitude(116.4543);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			return page.answer() != null;
		});
		JSONObject place = new JSONObject(page.answer());
		assertEquals(39.9073, place.getDouble("latitude"), 0.01);
		assertEquals(116.4543, place.getDouble("longitude"), 0.01);

		new BridgePage(base, a.mWebView, "xb_jump_activity", "{\"targetActivityName\":\"com.garbenor.web.record.RecordActivity\"}");
		assertEquals("com.garbenor.web.record.RecordActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// a bought function by its id opens as the home screen opens it
		stubs.server.StubServer.get().store().bought.add("112");
		try {
			assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
			new BridgePage(base, a.mWebView, "xb_jump_activity", "{\"funId\":112}");
			assertEquals("112", shadowOf(a).getNextStartedActivity().getStringExtra("fun_id"));
		} finally {
			stubs.server.StubServer.get().store().bought.clear();
		}
		new BridgePage(base, a.mWebView, "xb_zf_exit", "{}");
		assertTrue(a.isFinishing());
	}

	/** The page's xb_logout ends the session as the app's logout does: the login screen opens. */
	@Test
	public void thePagesLogoutEndsTheSession() throws Exception {
		String base = StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		XWebViewActivity a = open(base + "/files/bridge.html");
		new BridgePage(base, a.mWebView, "xb_logout", "{}");
		assertTrue(!com.garbenor.im.IMKernel.canLogin());
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), com.garbenor.waiqing.activity.LoginActivity.class));
		assertTrue(a.isFinishing());
	}

	/** The page's annotated xb_wq_select_file lets the user pick a file, uploads it and answers its url. */
	@Test
	public void aPickedFileIsUploadedForThePage() throws Exception {
		String base = StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		XWebViewActivity a = open(base + "/files/bridge.html");
		BridgePage page = new BridgePage(base, a.mWebView, "xb_wq_select_file", "{\"fileUsageScenario\":\"case\"}");
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "合同.txt");
		java.nio.file.Files.write(f.toPath(), "合同内容".getBytes("UTF-8"));
		shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
		StartTestSupport.waitFor(() -> page.answer() != null);
		String url = new JSONObject(page.answer()).getJSONArray("files").getJSONObject(0).getString("url");
		java.io.InputStream in = new java.net.URL(url).openStream();
		assertEquals("合同内容", new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}

	/** The page's xb_wq_preview_file downloads the file into the url cache and opens it in a viewer. */
	@Test
	public void aFileIsDownloadedAndPreviewedForThePage() throws Exception {
		String base = StartTestSupport.useStubServer();
		XWebViewActivity a = open(base + "/files/bridge.html");
		new BridgePage(base, a.mWebView, "xb_wq_preview_file", "{\"url\":\"" + base + "/files/bridge.html\"}");
		final Intent[] view = new Intent[1];
		StartTestSupport.waitFor(() -> (view[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
	}

	/** The page's xb_file_open opens a file already stored (here by an earlier screen) with its own type. */
	@Test
	public void aStoredFileOpensWithItsType() throws Exception {
		String base = StartTestSupport.useStubServer();
		// on a phone the public Download folder lies in the external storage that the file provider shares
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory("Download").getParentFile().toPath());
		for (int i = 0; i < 2; i++) {
			XWebViewActivity a = open(base + "/files/bridge.html");
			new BridgePage(base, a.mWebView, "xb_file_open", "{\"url\":\"" + base + "/files/bridge.html\"}");
			final Intent[] view = new Intent[1];
			StartTestSupport.waitFor(() -> (view[0] = shadowOf(a).getNextStartedActivity()) != null);
			assertEquals("text/html", view[0].getType());
		}
	}

	/** A page asking for three photos may pick three from the album. */
	@Test
	public void thePageMayPickSeveralPhotos() throws Exception {
		String base = StartTestSupport.useStubServer();
		XWebViewActivity a = open(base + "/files/bridge.html");
		FileProtocol three = new FileProtocol("2/*");
		three.chooseCount = 3;
		a.chooseFile(three, new com.garbenor.web.data.ParametersInfo());
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("maxchoosecount", 0));
	}

	/** An open page is left alone when another screen's download ends (it answers only its own X5 core download). */
	@Test
	public void anotherScreensDownloadLeavesThePageOpen() throws Exception {
		String base = StartTestSupport.useStubServer();
		XWebViewActivity a = open(base + "/files/bridge.html");
		final boolean[] end = new boolean[1];
		com.garbenor.core.AndroidEventManager.getInstance().pushEvent(com.garbenor.core.EventCode.HTTP_Download,
				base + "/files/none.pdf", new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "none.pdf").getPath())
				.addEventListener(ev -> end[0] = true);
		StartTestSupport.waitFor(() -> end[0]);
		assertTrue(!a.isFinishing());
	}

	/** A page opened with a jump url stays open when another page loads after the jump target (no case home asked). */
	@Test
	public void aPageAfterTheJumpTargetLeavesTheScreenOpen() throws Exception {
		String base = StartTestSupport.useStubServer();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), XWebViewActivity.class)
				.putExtra(XWebViewActivity.Extra_Url, base + "/files/bridge.html").putExtra(XWebViewActivity.Extra_JumpUrl, "/visit/cold");
		org.robolectric.android.controller.ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class, i).setup();
		OPENED.add(c);
		XWebViewActivity a = c.get();
		a.onPageFinished(a.mWebView, base + "/files/bridge.html");
		a.onPageFinished(a.mWebView, base + "/wq_web_h5/visit/cold");
		a.onPageFinished(a.mWebView, base + "/files/bridge.html?page=2");
		assertTrue(!a.isFinishing());
	}

	/** The OCR screen, recreated while the camera app is open, waits for the camera's photo instead of opening it again. */
	@Test
	public void aRecreatedOcrScreenDoesNotOpenTheCameraAgain() throws Exception {
		StartTestSupport.useStubServer();
		Intent ocr = new Intent(RuntimeEnvironment.getApplication(), com.garbenor.web.ocr.OCRActivity2.class).putExtra("data", "{\"type\":\"2\"}");
		org.robolectric.android.controller.ActivityController<com.garbenor.web.ocr.OCRActivity2> c = Robolectric.buildActivity(com.garbenor.web.ocr.OCRActivity2.class, ocr).setup(new android.os.Bundle());
		OPENED.add(c);
		assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
	}

	/** The page's xb_zf_ocr takes a photo, which the server's OCR reads as the page asked (its type); the words return to the page. */
	@Test
	public void aPhotosWordsReturnToThePage() throws Exception {
		String base = StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		com.google.gson.JsonObject words = new com.google.gson.JsonObject();
		words.addProperty("file", "temp.jpg");
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		list.add("发票号码 12345678");
		words.add("words", list);
		stubs.server.StubServer.get().store().add("ocr_words", words);
		XWebViewActivity a = open(base + "/files/bridge.html");
		BridgePage page = new BridgePage(base, a.mWebView, "xb_zf_ocr", "{\"type\":\"2\"}");
		Intent ocr = shadowOf(a).getNextStartedActivity();
		// a photo not taken closes the OCR screen
		org.robolectric.android.controller.ActivityController<com.garbenor.web.ocr.OCRActivity2> cancelled = Robolectric.buildActivity(com.garbenor.web.ocr.OCRActivity2.class, ocr).setup();
		OPENED.add(cancelled);
		shadowOf(cancelled.get()).receiveResult(shadowOf(cancelled.get()).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.get().isFinishing());
		org.robolectric.android.controller.ActivityController<com.garbenor.web.ocr.OCRActivity2> c = Robolectric.buildActivity(com.garbenor.web.ocr.OCRActivity2.class, ocr).setup();
		OPENED.add(c);
		// the camera's photo
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(c.get().getCameraSaveFilePath())) {
			photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		c.get().handleCameraPhotoResult(false);
		StartTestSupport.waitFor(() -> c.get().isFinishing());
		shadowOf(a).receiveResult(ocr, android.app.Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		StartTestSupport.waitFor(() -> page.answer() != null);
		JSONObject read = new JSONObject(page.answer());
		assertEquals("2", read.getString("type"));
		assertEquals("发票号码 12345678", read.getJSONArray("words_result").getJSONObject(0).getString("words"));
	}

	/** The page's file field asks for a video (4/*), which the user picks from the albums; the answers the page gets. */
	static java.util.List<android.net.Uri[]> pickVideo(XWebViewActivity a, android.net.Uri picked) {
		android.webkit.WebView wv = (android.webkit.WebView) a.mWebView.getView();
		java.util.List<android.net.Uri[]> answers = new java.util.ArrayList<>();
		shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, answers::add, new android.webkit.WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"4/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	/** A picked video whose length the player can't read still reaches the page. */
	@Test
	public void aPickedVideoReachesThePage() throws Exception {
		XWebViewActivity a = open(StartTestSupport.useStubServer() + "/files/bridge.html");
		java.io.File clip = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		java.nio.file.Files.write(clip.toPath(), new byte[2048]);
		// the player knows the clip but fails to prepare it (e.g. a codec it lacks)
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(android.net.Uri.fromFile(clip).toString()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, -1));
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, shadow) -> new android.os.Handler(Looper.getMainLooper()).post(() -> shadow.invokeErrorListener(1, -1010)));
		java.util.List<android.net.Uri[]> answers = pickVideo(a, android.net.Uri.fromFile(clip));
		assertEquals(1, answers.size());
		assertEquals(1, answers.get(0).length);
	}

	/** A video picked from Downloads, whose document id is no number, leaves the page open. */
	@Test
	public void aVideoFromDownloadsLeavesThePageOpen() throws Exception {
		XWebViewActivity a = open(StartTestSupport.useStubServer() + "/files/bridge.html");
		// the phone's Downloads documents provider
		android.content.ComponentName downloads = new android.content.ComponentName("com.android.providers.downloads.ui", "DownloadStorageProvider");
		shadowOf(a.getPackageManager()).addProviderIfNotPresent(downloads).authority = "com.android.providers.downloads.documents";
		shadowOf(a.getPackageManager()).addIntentFilterForProvider(downloads, new android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE));
		pickVideo(a, android.net.Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A12"));
		assertTrue(!a.isFinishing());
	}

	/** The record screen (xb_jump_activity) opened to play the file at path. */
	static org.robolectric.android.controller.ActivityController<com.garbenor.web.record.RecordActivity> play(String path) {
		return Robolectric.buildActivity(com.garbenor.web.record.RecordActivity.class,
				new Intent().putExtra(com.garbenor.web.record.RecordActivity.EXTRA_PLAY_RECORD_FILE_PATH, path)).setup();
	}

	/** The record screen closed while it plays a file and its progress ticks closes cleanly. */
	@Test
	public void theRecordScreenClosesWhilePlaying() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("/sdcard/a.amr"),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		// a released player throws, as on a phone
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(
				org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		org.robolectric.android.controller.ActivityController<com.garbenor.web.record.RecordActivity> c = play("/sdcard/a.amr");
		shadowOf(Looper.getMainLooper()).idle();
		// closed while a tick of the progress waits to be shown
		StartTestSupport.waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle() && c.pause().stop().destroy() != null);
	}

	/** The record screen says so when it cannot play the file it was opened for. */
	@Test
	public void theRecordScreenSaysItCannotPlayTheFile() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("/sdcard/b.amr"),
				new java.io.IOException());
		OPENED.add(play("/sdcard/b.amr"));
		assertEquals("文件不存在", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** A record press on the page (xb_start_record_voice) that the screen's pause cuts short records nothing. */
	@Test
	public void aRecordPressCutShortByThePauseRecordsNothing() throws Exception {
		String base = StartTestSupport.useStubServer();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		XWebViewActivity a = open(base + "/files/bridge.html");
		new BridgePage(base, a.mWebView, "xb_start_record_voice", "{}");
		OPENED.get(0).pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, shadowOf(app).getLatestPopupWindow());
		OPENED.get(0).resume();
	}
}
