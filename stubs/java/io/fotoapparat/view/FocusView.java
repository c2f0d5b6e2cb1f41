/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: the layer over the preview
 * that takes taps to focus. The picture the camera stand-in gives has no focus to set, so taps pass
 * to the click listener only.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FocusView extends FrameLayout {

	public FocusView(Context context) {
		this(context, null);
	}

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
