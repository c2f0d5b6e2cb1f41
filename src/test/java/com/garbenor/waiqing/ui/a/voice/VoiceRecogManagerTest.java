package com.garbenor.waiqing.ui.a.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Voice input into a form field (iFlytek dictation through its stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class VoiceRecogManagerTest {

	@After
	public void tearDown() {
		System.clearProperty("stubs.speech.text");
	}

	@Test
	public void spokenWordsReachTheListenerAsTextAndMergeAtTheCursor() {
		System.setProperty("stubs.speech.text", "今天拜访");
		final List<String> events = new ArrayList<String>();
		final StringBuilder text = new StringBuilder();
		VoiceRecogManager.getInstance().requestRecog(new SimpleListener() {
			@Override
			public void onVoiceRecogStart() {
				events.add("start");
			}

			@Override
			public void onResult(RecognizerResult result, boolean isLast) {
				text.append(VoiceRecogManager.getInstance().parseIatResult(result.getResultString()));
				events.add("result");
			}

			@Override
			public void onEndOfSpeech() {
				events.add("end");
			}
		});
		ShadowLooper.idleMainLooper();
		assertEquals("[start, result, end]", events.toString());
		assertEquals("今天拜访", text.toString());

		// Partial results repeat the whole sentence: each replaces the last at the cursor.
		VoiceRecogSimpleTextBuilder builder = new VoiceRecogSimpleTextBuilder(2);
		String s = builder.onBuildText("客户张三", "今天");
		assertEquals("客户今天张三", s);
		assertEquals("客户今天拜访张三", builder.onBuildText(s, "今天拜访"));
		assertEquals("客户今天", new VoiceRecogSimpleTextBuilder(-1).onBuildText("客户", "今天"));
	}

	@Test
	public void noSpeechEndsWithAnErrorAndAStopReachesTheListener() {
		final List<String> events = new ArrayList<String>();
		SimpleListener l = new SimpleListener() {
			@Override
			public void onError(SpeechError error) {
				events.add("error");
			}

			@Override
			public void onVoiceRecogStop() {
				events.add("stop");
			}
		};
		VoiceRecogManager.getInstance().requestRecog(l);
		ShadowLooper.idleMainLooper();
		VoiceRecogManager.getInstance().stopRecog();
		assertTrue(events.toString(), events.contains("error"));
		assertEquals("stop", events.get(events.size() - 1));
	}

	private static class SimpleListener implements VoiceRecogManager.VoiceRecogSDKListener {
		public void onBeginOfSpeech() {}
		public void onVoiceRecogStart() {}
		public void onVoiceRecogStartFail(VoiceRecogManager.StartFailReason reason) {}
		public void onVoiceRecogStop() {}
		public void onVolumeChanged(int volume, byte[] data) {}
		public void onResult(RecognizerResult result, boolean isLast) {}
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}
		public void onError(SpeechError error) {}
		public void onEndOfSpeech() {}
	}
}
