package com.garbenor.waiqing.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.StartTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Video compression before upload (LightCompressor through its replacement): a file
 * that is no video is refused at once; a video already at a low bitrate goes up as it is, with no
 * compressed copy left behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class VideoCompressorTest {

	static class Listener implements VideoCompressor.CompressListener {
		final List<String> mEvents = new ArrayList<String>();
		public void onStart() { mEvents.add("start"); }
		public void onSuccess(String outputPath, long size) { mEvents.add("success " + outputPath + " " + size); }
		public void onFailure(String error) { mEvents.add("failure " + error); }
		public void onProgress(float percent) {}
		public void onCancelled() { mEvents.add("cancelled"); }
	}

	@Test
	public void aNonVideoIsRefusedAndALowBitrateVideoGoesAsItIs() throws Exception {
		File dir = Files.createTempDirectory("video").toFile();
		File note = new File(dir, "note.txt");
		Files.write(note.toPath(), "不是视频".getBytes("UTF-8"));
		Listener l = new Listener();
		VideoCompressor.compressVideo(RuntimeEnvironment.getApplication(), note.getPath(), l);
		assertEquals("[failure Not a supported video format]", l.mEvents.toString());

		File clip = new File(dir, "clip.mp4");
		Files.write(clip.toPath(), new byte[2048]);
		// what the platform's retriever reads of the clip: 1 Mbps
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_BITRATE, "1000000");
		Listener v = new Listener();
		VideoCompressor.compressVideo(RuntimeEnvironment.getApplication(), clip.getPath(), v);
		StartTestSupport.waitFor(() -> v.mEvents.size() == 2);
		assertEquals("[start, success " + clip.getPath() + " 2048]", v.mEvents.toString());
		assertEquals(1, dir.list((d, n) -> n.startsWith("clip")).length);
	}
}
