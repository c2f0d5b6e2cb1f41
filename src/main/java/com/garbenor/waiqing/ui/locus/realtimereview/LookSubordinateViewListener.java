/*
 * Callback raised when the stop button on the progress overlay is clicked.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.widget.Button;

public interface LookSubordinateViewListener {

	public void onStopButtonClick(Button v);
}
