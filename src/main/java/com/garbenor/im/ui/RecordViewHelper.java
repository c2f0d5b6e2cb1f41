package com.garbenor.im.ui;

/**
 * The voice recording of a message: its listener learns when a recording starts, ends (with its
 * file) or fails, and is asked before one starts.
 */
public class RecordViewHelper {

	public static interface OnRecordListener{
		public void onRecordStarted();

		public void onRecordEnded(String filePath);

		public void onRecordFailed();

		/** False stops the recording before it starts. */
		public boolean onRecordCheck();
	}
}
