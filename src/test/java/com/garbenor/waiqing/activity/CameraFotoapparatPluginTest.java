package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.baseui.WQUIProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import io.fotoapparat.Fotoapparat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The camera overlay in the screen's own window (the "use_cur_activity_camera"
 * setting): a shot is saved at the screen's camera path and handed to the screen, and the overlay
 * goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class CameraFotoapparatPluginTest {

	/** A screen taking a picture without the preview screen. */
	public static class PictureActivity extends BaseActivity implements WQUIProvider.LaunchCameraPreviewInterface {
		String mChosen;

		@Override
		protected void onPictureChoosed(String path, String key) {
			mChosen = path;
		}

		public boolean onHandleCompress(String path, boolean original) {
			return false;
		}

		public boolean userPreview() {
			return false;
		}
	}

	static List<View> windows(BaseActivity a) {
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@After
	public void tearDown() {
		System.clearProperty(Fotoapparat.PICTURE_PROPERTY);
		StartTestSupport.tearDown();
	}

	@Test
	public void theOverlaysShotGoesToTheScreen() throws Exception {
		StartTestSupport.useStubServer();
		File scene = File.createTempFile("scene", ".png");
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", scene);
		System.setProperty(Fotoapparat.PICTURE_PROPERTY, scene.getPath());
		shadowOf(WQApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SharedPreferenceDefine.setBooleanValue("use_cur_activity_camera", true);

		PictureActivity a = Robolectric.buildActivity(PictureActivity.class).setup().get();
		a.launchCameraPhoto(false);
		List<View> windows = windows(a);
		View overlay = windows.get(windows.size() - 1);
		overlay.findViewById(R.id.capture).performClick();
		StartTestSupport.waitFor(() -> a.mChosen != null);
		assertTrue(new File(a.mChosen).length() > 0);
		assertFalse(windows(a).contains(overlay));
		assertTrue(WUtils.getSinglePlugin(a, CameraFotoapparatPlugin.class) == null);
	}

	// a shot that could not be saved is not handed to the screen
	@Test
	public void aShotNotSavedIsNotHandedToTheScreen() throws Exception {
		StartTestSupport.useStubServer();
		File scene = File.createTempFile("scene", ".png");
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", scene);
		System.setProperty(Fotoapparat.PICTURE_PROPERTY, scene.getPath());
		shadowOf(WQApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SharedPreferenceDefine.setBooleanValue("use_cur_activity_camera", true);

		PictureActivity a = Robolectric.buildActivity(PictureActivity.class).setup().get();
		a.launchCameraPhoto(false);
		List<View> windows = windows(a);
		View overlay = windows.get(windows.size() - 1);
		scene.delete();
		overlay.findViewById(R.id.capture).performClick();
		StartTestSupport.waitFor(() -> !windows(a).contains(overlay));
		assertNull(a.mChosen);
	}
}
