package com.garbenor.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.garbenor.common.LookPhotosActivity;

/** Open a file from a form (photo in the viewer with its siblings, video in another app). */
@RunWith(RobolectricTestRunner.class)
public class FileViewClickListenerTest {

	@Test
	public void photoOpensTheViewerAtItsPageAndVideoGoesToAnotherApp() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FileInfo photo = new FileInfo("/sdcard/b.jpg");
		new FileViewClickListener().launchFileInfo(a, photo,
				Arrays.asList(new FileInfo("/sdcard/a.jpg"), photo, new FileInfo("/sdcard/c.jpg")));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(LookPhotosActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<?> pics = (ArrayList<?>) intent.getSerializableExtra("pics");
		assertEquals(3, pics.size());
		assertEquals("/sdcard/b.jpg", intent.getStringExtra("pic"));

		new FileViewClickListener().launchFileInfo(a, new FileInfo("/sdcard/v.mp4", FileType.Type_Video), null);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
	}

	// an attachment kept on the server opens at its address, not as a local file
	@Test
	public void aFileOnTheServerOpensAtItsAddress() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new FileViewClickListener().launchFileInfo(a, new FileInfo("http://files.example/a.pdf", FileType.Type_File), null);
		assertEquals("http://files.example/a.pdf", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
