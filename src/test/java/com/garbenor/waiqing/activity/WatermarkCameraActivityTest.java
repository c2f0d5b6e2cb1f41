package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillPhotoLookActivity;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkCameraFillActivityPlugin;
import com.garbenor.waiqing.ui.newphoto.NewPhotoActivity;
import com.garbenor.waiqing.ui.newphoto.NewPhotoFillActivity;
import com.garbenor.waiqing_core.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import io.fotoapparat.Fotoapparat;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * The watermark camera of a photo field: a shot comes back to the form as a
 * watermarked picture beside its unmarked original.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class WatermarkCameraActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// what the camera sees
		File f = File.createTempFile("scene", ".png");
		ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", f);
		System.setProperty(Fotoapparat.PICTURE_PROPERTY, f.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty(Fotoapparat.PICTURE_PROPERTY);
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** The camera opened from the photo field's add cell of the new photo form (fun 114). */
	static Intent sOpened;

	static ActivityController<WatermarkCameraActivity> openCamera(FillActivity f) throws Exception {
		// the company's photo and watermark settings (the stub's: photos not kept in the gallery)
		StartTestSupport.waitFor(() -> !f.isFieldsDataLoading());
		for (FillActivity.GetPhotoInfoPlugin p : f.getPlugins(FillActivity.GetPhotoInfoPlugin.class)) {
			if (p instanceof WatermarkCameraFillActivityPlugin) {
				((WatermarkCameraFillActivityPlugin) p).onGridItemClicked(null, null, 0);
			}
		}
		sOpened = shadowOf(f).getNextStartedActivityForResult().intent;
		assertTrue(StartTestSupport.isOf(sOpened, WatermarkCameraActivity.class));
		ActivityController<WatermarkCameraActivity> c = Robolectric.buildActivity(WatermarkCameraActivity.class, sOpened).setup();
		// the camera asks to be allowed
		StartTestSupport.allow(c.get());
		return c;
	}

	static void shoot(WatermarkCameraActivity cam, int count) throws Exception {
		cam.findViewById(R.id.capture).performClick();
		TextView tvCount = (TextView) cam.findViewById(R.id.tvCount);
		StartTestSupport.waitFor(() -> ("已拍：" + count).equals(tvCount.getText().toString()));
	}

	@Test
	public void aShotComesBackWatermarkedToThePhotoField() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), NewPhotoFillActivity.class).putExtra("fun_id", "114");
		FillActivity f = Robolectric.buildActivity(NewPhotoFillActivity.class, intent).setup().get();
		ActivityController<WatermarkCameraActivity> c = openCamera(f);
		WatermarkCameraActivity cam = c.get();
		shoot(cam, 1);
		cam.findViewById(R.id.back).performClick();
		assertTrue(cam.isFinishing());
		Intent result = shadowOf(cam).getResultIntent();
		@SuppressWarnings("unchecked")
		List<WatermarkPhoto> pics = (ArrayList<WatermarkPhoto>) result.getSerializableExtra("pics");
		WatermarkPhoto p = pics.get(0);
		assertTrue(new File(p.getId()).length() > 0);
		assertTrue(new File(p.originalPhoto).length() > 0);

		shadowOf(f).receiveResult(sOpened, Activity.RESULT_OK, result);
		StartTestSupport.waitFor(() -> PhotoFieldsItem.getPhotos(f.getDataContext("photo")).size() == 1);
		assertEquals(p.getId(), PhotoFieldsItem.getPhotos(f.getDataContext("photo")).get(0));
		c.pause().stop().destroy();
	}

	@Test
	public void fourPuzzleShotsAreMergedAndTheirTextStickerSaved() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), NewPhotoFillActivity.class).putExtra("fun_id", "114");
		FillActivity f = Robolectric.buildActivity(NewPhotoFillActivity.class, intent).setup().get();
		ActivityController<WatermarkCameraActivity> c = openCamera(f);
		WatermarkCameraActivity cam = c.get();
		cam.findViewById(R.id.modeSwitch).performClick();
		for (int i = 1; i <= 4; i++) {
			shoot(cam, i);
		}
		// the fourth shot opens the merged puzzle's preview
		StartTestSupport.waitFor(() -> shadowOf(cam).peekNextStartedActivityForResult() != null);
		Intent preview = shadowOf(cam).getNextStartedActivityForResult().intent;
		WatermarkPhoto puzzle = (WatermarkPhoto) preview.getSerializableExtra("watermark_Puzzle");
		assertTrue(puzzle.isPuzzle);
		assertEquals(4, puzzle.originalPuzzles.size());

		ActivityController<PuzzlePreviewActivity> pc = Robolectric.buildActivity(PuzzlePreviewActivity.class, preview).setup();
		PuzzlePreviewActivity pp = pc.get();
		pp.findViewById(R.id.llEdit).performClick();
		((EditText) pp.findViewById(R.id.edInput)).setText("样品陈列");
		pp.findViewById(R.id.tvDone).performClick();
		pp.findViewById(R.id.tvSave).performClick();
		StartTestSupport.waitFor(() -> pp.isFinishing());
		WatermarkPhoto saved = (WatermarkPhoto) shadowOf(pp).getResultIntent().getSerializableExtra("pics");
		assertTrue(new File(saved.watermarkText).length() > 0);
		assertTrue(new File(saved.getId()).length() > 0);

		// the camera hands the one puzzle photo to the form
		shadowOf(cam).receiveResult(preview, Activity.RESULT_OK, shadowOf(pp).getResultIntent());
		assertTrue(cam.isFinishing());
		@SuppressWarnings("unchecked")
		List<WatermarkPhoto> pics = (ArrayList<WatermarkPhoto>) shadowOf(cam).getResultIntent().getSerializableExtra("pics");
		assertEquals(saved.getId(), pics.get(0).getId());
		pc.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	@Test
	public void aPhotoLookedAtIsDeletedFromTheField() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), NewPhotoFillActivity.class).putExtra("fun_id", "114");
		FillActivity f = Robolectric.buildActivity(NewPhotoFillActivity.class, intent).setup().get();
		ActivityController<WatermarkCameraActivity> c = openCamera(f);
		shoot(c.get(), 1);
		c.get().findViewById(R.id.back).performClick();
		shadowOf(f).receiveResult(sOpened, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		StartTestSupport.waitFor(() -> PhotoFieldsItem.getPhotos(f.getDataContext("photo")).size() == 1);
		c.pause().stop().destroy();

		// the photo's cell opens the viewer on it (its watermark drawn again)
		for (FillActivity.GetPhotoInfoPlugin p : f.getPlugins(FillActivity.GetPhotoInfoPlugin.class)) {
			((WatermarkCameraFillActivityPlugin) p).onGridItemClicked(null, null, 0);
		}
		StartTestSupport.waitFor(() -> shadowOf(f).peekNextStartedActivityForResult() != null);
		Intent look = shadowOf(f).getNextStartedActivityForResult().intent;
		assertTrue(StartTestSupport.isOf(look, FillPhotoLookActivity.class));
		ActivityController<FillPhotoLookActivity> lc = Robolectric.buildActivity(FillPhotoLookActivity.class, look).setup();
		FillPhotoLookActivity l = lc.get();
		l.getBaseScreen().getViewTitleRight().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the last photo gone, the viewer closes with it
		StartTestSupport.waitFor(() -> l.isFinishing());
		shadowOf(f).receiveResult(look, Activity.RESULT_OK, shadowOf(l).getResultIntent());
		assertEquals(0, PhotoFieldsItem.getPhotos(f.getDataContext("photo")).size());
		lc.pause().stop().destroy();
	}

	@Test
	public void twoShotsAreStoredWithTheRecordWhenSubmitted() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), NewPhotoFillActivity.class).putExtra("fun_id", "114");
		FillActivity f = Robolectric.buildActivity(NewPhotoFillActivity.class, intent).setup().get();
		f.setDataContextUpdateUI("photo_type_id", new DataContext("1", "门头照"));
		ActivityController<WatermarkCameraActivity> c = openCamera(f);
		shoot(c.get(), 1);
		shoot(c.get(), 2);
		c.get().findViewById(R.id.back).performClick();
		shadowOf(f).receiveResult(sOpened, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		StartTestSupport.waitFor(() -> PhotoFieldsItem.getPhotos(f.getDataContext("photo")).size() == 2);
		c.pause().stop().destroy();

		final Event[] added = new Event[1];
		AndroidEventManager.getInstance().addEventListenerOnce("/takepictures/record/add", e -> added[0] = e);
		f.getBaseScreen().getViewTitleRight().performClick();
		StartTestSupport.waitFor(() -> f.isFinishing());
		assertTrue(added[0].isSuccess());
		JSONArray pics = new JSONArray(StubServer.get().store().collection("report_takepictures").get(0).get("photo").getAsString());
		assertEquals(2, pics.length());
		for (int i = 0; i < pics.length(); i++) {
			HttpURLConnection file = (HttpURLConnection) new URL(pics.getString(i)).openConnection();
			assertEquals(200, file.getResponseCode());
			assertTrue(file.getContentLength() > 0);
		}
		Intent records = new Intent(WQApplication.getApplication(), NewPhotoActivity.class).putExtra("fun_id", "114");
		ListItemActivity<?> list = StartTestSupport.open(Robolectric.buildActivity(NewPhotoActivity.class, records));
		StartTestSupport.waitFor(() -> list.getSetAdapter().getCount() == 1);
	}
}
