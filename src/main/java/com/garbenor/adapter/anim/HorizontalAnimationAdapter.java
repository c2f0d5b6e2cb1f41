package com.garbenor.adapter.anim;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.adapter.AnimatableAdapter;

/**
 * Shows the wrapped adapter in a horizontal list; the row just added grows in from nothing
 * (scale 0 to 1) the next time it is drawn. A removed row simply goes.
 */
public class HorizontalAnimationAdapter extends AdapterWrapper implements AnimatableAdapter {

	private static final long DURATION = 250;

	private int mAddPosition = -1;

	public HorizontalAnimationAdapter(BaseAdapter wrapped) {
		super(wrapped);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (position == mAddPosition) {
			mAddPosition = -1;
			v.setScaleX(0);
			v.setScaleY(0);
			v.animate().scaleX(1).scaleY(1).setDuration(DURATION).start();
		} else if (v.getScaleX() != 1 && v.animate() != null) {
			v.animate().cancel();
			v.setScaleX(1);
			v.setScaleY(1);
		}
		return v;
	}

	@Override
	public void playAddAnimation(int pos, BaseAdapter adapter) {
		mAddPosition = pos;
		notifyDataSetChanged();
	}

	@Override
	public void playRemoveAnimation(int pos, BaseAdapter adapter) {
		if (mAddPosition >= pos) {
			mAddPosition = -1;
		}
		notifyDataSetChanged();
	}

	@Override
	public void setAnimatableAdapter(AnimatableAdapter adapter) {
	}

	@Override
	public void setAbsListView(AbsListView listView) {
	}
}
