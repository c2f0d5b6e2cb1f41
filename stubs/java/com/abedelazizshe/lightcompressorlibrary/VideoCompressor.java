/*
 * Working replacement for LightCompressor (com.abedelazizshe.lightcompressorlibrary), handing on
 * to what the platform offers: each video is decoded and re-encoded as H.264 (MediaExtractor,
 * MediaCodec through a Surface, MediaMuxer) at the bitrate that the configuration works out, with
 * its audio track copied as it is. The frame size stays the source's (the platform codecs do not
 * scale); a source already at or below the minimum bitrate is reported as a failure naming the
 * bitrate, as LightCompressor does. Videos are compressed one after another on a background thread.
 */
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.view.Surface;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoCompressor {

	/** Sources at or below 2 Mbps are not compressed while the minimum bitrate check is on. */
	private static final int MIN_BITRATE = 2000000;
	private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
	private static final long TIMEOUT_US = 10000;

	private static volatile boolean sCancelled;

	/**
	 * isStreamable is not read in this stub; LightCompressor, when it is true, rewrites the output
	 * so that its index comes before the media data for streaming.
	 */
	public static void start(final Context context, final List<Uri> uris, final boolean isStreamable,
			final StorageConfiguration storageConfiguration, final Configuration configuration,
			final CompressionListener listener) {
		sCancelled = false;
		final List<Uri> videos = new ArrayList<Uri>(uris);
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < videos.size(); i++) {
					if (sCancelled) {
						listener.onCancelled(i);
						continue;
					}
					// saveAt is taken as a plain folder path here and isExternal is not read; in
					// LightCompressor, isExternal set to true saves into the shared storage folder
					// named by saveAt.
					File out = new File(storageConfiguration.saveAt, storageConfiguration.fileName);
					listener.onStart(i);
					try {
						compress(context, videos.get(i), out, configuration, listener, i);
						if (sCancelled) {
							out.delete();
							listener.onCancelled(i);
						} else {
							listener.onSuccess(i, out.length(), out.getAbsolutePath());
						}
					} catch (LowBitrateException e) {
						listener.onFailure(i, e.getMessage());
					} catch (Exception e) {
						out.delete();
						listener.onFailure(i, e.toString());
					}
				}
			}
		}, "VideoCompressor").start();
	}

	public static void cancel() {
		sCancelled = true;
	}

	private static void compress(Context context, Uri uri, File out, Configuration config,
			CompressionListener listener, int index) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		int sourceBitrate;
		int rotation;
		long durationUs;
		try {
			retriever.setDataSource(context, uri);
			sourceBitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
			rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			durationUs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
		} finally {
			retriever.release();
		}
		if (config.isMinBitrateCheckEnabled && sourceBitrate <= MIN_BITRATE) {
			throw new LowBitrateException("The provided bitrate is smaller than what is needed for compression "
					+ "try to set isMinBitRateEnabled to false");
		}
		int bitrate = config.videoBitrateInMbps != null ? config.videoBitrateInMbps * 1000000
				: Math.round(sourceBitrate * config.quality.mBitrateShare);

		File dir = out.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		muxer.setOrientationHint(rotation);
		MediaExtractor videoExtractor = new MediaExtractor();
		MediaExtractor audioExtractor = new MediaExtractor();
		MediaCodec decoder = null;
		MediaCodec encoder = null;
		Surface surface = null;
		try {
			videoExtractor.setDataSource(context, uri, null);
			int videoTrack = findTrack(videoExtractor, "video/");
			if (videoTrack < 0) {
				throw new IllegalArgumentException("no video track");
			}
			videoExtractor.selectTrack(videoTrack);
			MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);
			int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
			int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

			MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_AVC, width, height);
			outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
			encoder = MediaCodec.createEncoderByType(MIME_AVC);
			encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			surface = encoder.createInputSurface();
			encoder.start();
			decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
			decoder.configure(inputFormat, surface, null, 0);
			decoder.start();

			int audioTrack = -1;
			int muxerAudioTrack = -1;
			if (!config.disableAudio) {
				audioExtractor.setDataSource(context, uri, null);
				audioTrack = findTrack(audioExtractor, "audio/");
				if (audioTrack >= 0) {
					audioExtractor.selectTrack(audioTrack);
					muxerAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
				}
			}
			int muxerVideoTrack = transcode(videoExtractor, decoder, encoder, muxer, durationUs, listener, index);
			if (muxerAudioTrack >= 0 && muxerVideoTrack >= 0 && !sCancelled) {
				copy(audioExtractor, muxer, muxerAudioTrack);
			}
			muxer.stop();
		} finally {
			release(decoder);
			release(encoder);
			if (surface != null) {
				surface.release();
			}
			videoExtractor.release();
			audioExtractor.release();
			muxer.release();
		}
	}

	/** Returns the muxer's video track; the muxer is started once the encoder gives its format. */
	private static int transcode(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer,
			long durationUs, CompressionListener listener, int index) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean inputDone = false;
		boolean decoderDone = false;
		int muxerTrack = -1;
		while (!sCancelled) {
			if (!inputDone) {
				int in = decoder.dequeueInputBuffer(TIMEOUT_US);
				if (in >= 0) {
					int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
					if (size < 0) {
						decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
						extractor.advance();
					}
				}
			}
			if (!decoderDone) {
				int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
				if (out >= 0) {
					boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					decoder.releaseOutputBuffer(out, info.size > 0);
					if (info.size > 0 && durationUs > 0) {
						listener.onProgress(index, Math.min(100f, info.presentationTimeUs * 100f / durationUs));
					}
					if (eos) {
						encoder.signalEndOfInputStream();
						decoderDone = true;
					}
				}
			}
			int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
			if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				muxerTrack = muxer.addTrack(encoder.getOutputFormat());
				muxer.start();
			} else if (out >= 0) {
				ByteBuffer data = encoder.getOutputBuffer(out);
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerTrack >= 0) {
					muxer.writeSampleData(muxerTrack, data, info);
				}
				encoder.releaseOutputBuffer(out, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
		return muxerTrack;
	}

	private static void copy(MediaExtractor extractor, MediaMuxer muxer, int muxerTrack) {
		ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (!sCancelled) {
			int size = extractor.readSampleData(buffer, 0);
			if (size < 0) {
				break;
			}
			info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
			muxer.writeSampleData(muxerTrack, buffer, info);
			extractor.advance();
		}
	}

	private static int findTrack(MediaExtractor extractor, String mimePrefix) {
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith(mimePrefix)) {
				return i;
			}
		}
		return -1;
	}

	private static void release(MediaCodec codec) {
		if (codec != null) {
			try {
				codec.stop();
			} catch (IllegalStateException e) {
				// not started
			}
			codec.release();
		}
	}

	private static int parseInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static class LowBitrateException extends Exception {

		LowBitrateException(String message) {
			super(message);
		}
	}
}
