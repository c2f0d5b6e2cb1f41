package com.garbenor.waiqing.ui.clientvisit;

import android.widget.TextView;

import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The title menu's "important" entry of the visit records: its text after the star that marks an
 * important visit.
 */
public class TitleMenuImportantDisplayer implements TitleMenuAdapter.MenuDisplayer{

	@Override
	public void onDisplay(String item, TextView textView) {
		textView.setText(item);
		textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.visit_icon_star_yellow, 0, 0, 0);
		textView.setCompoundDrawablePadding(WUtils.dipToPixel(4));
	}
}
