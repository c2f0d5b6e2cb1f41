/*
 * Working replacement for LightCompressor (com.abedelazizshe.lightcompressorlibrary): how a video
 * is compressed. videoBitrateInMbps, when given, replaces the bitrate that the quality works out;
 * with the minimum bitrate check, a source whose bitrate is already low is not compressed. The
 * size values are kept as given: this replacement re-encodes at the source's size.
 */
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public class Configuration {

	public final VideoQuality quality;
	public final boolean isMinBitrateCheckEnabled;
	public final Integer videoBitrateInMbps;
	public final boolean disableAudio;
	public final boolean keepOriginalResolution;
	public final Double videoWidth;
	public final Double videoHeight;

	public Configuration(VideoQuality quality, boolean isMinBitrateCheckEnabled, Integer videoBitrateInMbps,
			boolean disableAudio, boolean keepOriginalResolution, Double videoWidth, Double videoHeight) {
		this.quality = quality;
		this.isMinBitrateCheckEnabled = isMinBitrateCheckEnabled;
		this.videoBitrateInMbps = videoBitrateInMbps;
		this.disableAudio = disableAudio;
		this.keepOriginalResolution = keepOriginalResolution;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}
}
