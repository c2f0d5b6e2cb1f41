/*
 * Working replacement for LightCompressor (com.abedelazizshe.lightcompressorlibrary): the target
 * quality of a compressed video, as a share of the source bitrate.
 */
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {

	MEDIUM(0.3f);

	final float mBitrateShare;

	VideoQuality(float bitrateShare) {
		mBitrateShare = bitrateShare;
	}
}
