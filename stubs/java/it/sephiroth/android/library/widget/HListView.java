/*
 * Working replacement for HListView (it.sephiroth.android.library.widget): the horizontal list
 * that layouts name.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
