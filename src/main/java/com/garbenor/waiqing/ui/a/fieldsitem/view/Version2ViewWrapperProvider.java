/*
 * Each row view is wrapped in a vertical layout that adds a 10 dp gray band above or below it and
 * a 1 px line under it. The defaults are a band on position 0 and a line under every row but the
 * last. A row whose provider implements Version2SperatorProvider or Version2TopItemProvider
 * overrides these defaults. When nothing is needed, the row view is returned unwrapped.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The version 2 look: a gray band above a section's first row (or above a row whose provider asks
 * for one), thin lines between the rows.
 */
public class Version2ViewWrapperProvider implements InfoItemAdapter.ViewWrapperProvider{

	@Override
	public View onWrapView(View view, InfoItem item, int position, InfoItemAdapter adapter) {
		boolean top = position == 0;
		boolean bottomLine = position < adapter.getCount() - 1;
		boolean bottomGray = false;
		InfoItemAdapter.FillItemViewProvider provider = adapter.getInfoItemViewProvider(item);
		if(provider instanceof Version2SperatorProvider){
			Version2SperatorProvider sp = (Version2SperatorProvider)provider;
			// Position 0 gets the default band unless the provider also implements
			// Version2TopItemProvider. isTopGraySeperator adds a band at any position.
			top = sp.isTopGraySeperator() || (top && !(provider instanceof Version2TopItemProvider));
			// isAllSeperator draws the line even under the last row; isBottomLine only keeps it on
			// rows that are not the last.
			bottomLine = sp.isAllSeperator() || (bottomLine && sp.isBottomLine());
			bottomGray = sp.getBottomGraySeperator() == BottomGraySeperatorType.Need;
		}else if(provider instanceof Version2TopItemProvider){
			// Here the provider alone decides the top band, position 0 included.
			top = ((Version2TopItemProvider)provider).hasTopGraySeperator();
		}
		if(!top && !bottomLine && !bottomGray){
			return view;
		}
		LinearLayout layout = new LinearLayout(view.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		if(top){
			layout.addView(buildSeperator(view, WUtils.dipToPixel(10), 0xfff0f0f0));
		}
		layout.addView(view);
		if(bottomLine){
			layout.addView(buildSeperator(view, 1, Color.LTGRAY));
		}
		if(bottomGray){
			layout.addView(buildSeperator(view, WUtils.dipToPixel(10), 0xfff0f0f0));
		}
		// A GONE row hides its whole wrapper, so its bands and lines do not stay on screen. The
		// row's visibility is read only at wrap time.
		if(view.getVisibility() == View.GONE){
			layout.setVisibility(View.GONE);
		}
		return layout;
	}
	
	private View buildSeperator(View view,int height,int color){
		View v = new View(view.getContext());
		v.setBackgroundColor(color);
		// The height is in pixels, so the line is 1 px and the bands are dipToPixel(10).
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return v;
	}
	
	public static enum BottomGraySeperatorType{
		None,
		Need
	}
	
	/**
	 * A row that draws its own top: a gray band is put above it only when it asks for one.
	 */
	public static interface Version2TopItemProvider{
		public boolean hasTopGraySeperator();
	}
	
	public static interface Version2SperatorProvider{
		public BottomGraySeperatorType getBottomGraySeperator();
		
		public boolean isBottomLine();
		
		public boolean isTopGraySeperator();
		
		public boolean isAllSeperator();
	}
}
