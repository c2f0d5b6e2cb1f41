package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter that builds pages the way a list adapter does: getView gets a page view removed
 * earlier to reuse (or null).
 */
public abstract class CommonPagerAdapter extends PagerAdapter {

	private final List<View> mRecycled = new ArrayList<View>();

	protected abstract View getView(View convertView, int position, ViewGroup parent);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View v = getView(convertView, position, container);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);
		mRecycled.add(v);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
