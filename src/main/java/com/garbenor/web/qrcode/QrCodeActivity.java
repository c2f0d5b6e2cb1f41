package com.garbenor.web.qrcode;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.web.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

/**
 * Scans a code for a page (xb_js_scan): the back camera's preview under the scan mask; each preview
 * frame is decoded (QR and the other formats zxing reads) until one holds a code, whose text is
 * returned as the result's "data". Closing the screen returns no data.
 */
public class QrCodeActivity extends BaseActivity implements FrameProcessor{

	private Fotoapparat mFotoapparat;
	private MultiFormatReader mReader;
	private boolean mDecoded;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.qr_code_notification;
		ba.mAddBackButton = true;
		ba.mActivityLayoutId = R.layout.web_activity_qrcode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraView cameraView = (CameraView)findViewById(R.id.camera);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		mReader = new MultiFormatReader();
		mReader.setHints(hints);
		mFotoapparat = Fotoapparat.with(this)
				.into(cameraView)
				.lensPosition(LensPositionSelectorsKt.back())
				.frameProcessor(this)
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mFotoapparat.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mFotoapparat.stop();
	}

	@Override
	public void process(Frame frame) {
		if(mDecoded){
			return;
		}
		final String text = decode(frame);
		if(text != null){
			mDecoded = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent data = new Intent();
					data.putExtra("data", text);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
	}

	/**
	 * The text of the code in the frame (its luminance is the NV21 frame's Y plane), or null.
	 */
	private synchronized String decode(Frame frame){
		int width = frame.getSize().width;
		int height = frame.getSize().height;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getImage(), width, height,
				0, 0, width, height, false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		} finally {
			mReader.reset();
		}
	}
}
