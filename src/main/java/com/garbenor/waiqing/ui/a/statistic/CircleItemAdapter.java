/*
 * Renders each CircleItem as a vertical cell with a 56dp circle text over a name text, reusing
 * convertView when given. getColor takes the colour from the item's own hex, then the type map,
 * then a default; selection, read from the base adapter, decides whether the circle is filled. The
 * item is stored as the cell's tag so the one shared click listener can tell which figure was
 * clicked.
 */
package com.garbenor.waiqing.ui.a.statistic;

import android.graphics.drawable.GradientDrawable;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The figures of a statistic header as circles: the count inside a ring of the item's colour (its
 * own, else its type's), the name under it; the chosen one is filled. Types marked "no number"
 * show their name in the circle. A click hands the item (the view's tag) to the click listener.
 */
public class CircleItemAdapter extends SetBaseAdapter<CircleItem>{

	private static final int DefaultColor = 0xFF4A90E2;
	
	private SparseIntArray		mMapTypeToColor = new SparseIntArray();
	private Set<Integer>		mNoNumTypes = new HashSet<Integer>();
	private View.OnClickListener mOnClickListener;
	
	public void addTypeColor(int type, int color){
		mMapTypeToColor.put(type, color);
	}
	
	public void addNoNumType(int type){
		mNoNumTypes.add(type);
	}
	
	public void setOnClickListener(View.OnClickListener listener){
		mOnClickListener = listener;
	}
	
	public int getColor(CircleItem item){
		// An item colour such as "FF0000" becomes "#FF0000" before parsing; a null or empty colour
		// falls back to the type's colour, or DefaultColor for an unmapped type.
		if(item.color != null && item.color.length() > 0){
			return WUtils.safeParseColor("#" + item.color);
		}
		return mMapTypeToColor.get(item.type, DefaultColor);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll;
		TextView tvNum;
		TextView tvName;
		if(convertView == null){
			ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			int padding = WUtils.dipToPixel(6);
			ll.setPadding(0, padding, 0, padding);
			tvNum = new TextView(parent.getContext());
			tvNum.setGravity(Gravity.CENTER);
			tvNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			int size = WUtils.dipToPixel(56);
			ll.addView(tvNum, new LinearLayout.LayoutParams(size, size));
			tvName = new TextView(parent.getContext());
			tvName.setGravity(Gravity.CENTER);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tvName.setPadding(0, WUtils.dipToPixel(4), 0, 0);
			ll.addView(tvName);
			convertView = ll;
		}else{
			ll = (LinearLayout)convertView;
		}
		// The children are found by position, relying on the circle being added first and the name
		// second.
		tvNum = (TextView)ll.getChildAt(0);
		tvName = (TextView)ll.getChildAt(1);
		CircleItem item = (CircleItem)getItem(position);
		int color = getColor(item);
		boolean selected = isSelected(item);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setStroke(WUtils.dipToPixel(2), color);
		// Selected: filled with the colour, with white text; unselected: white inside the coloured
		// ring, with text in the colour.
		circle.setColor(selected ? color : 0xFFFFFFFF);
		tvNum.setBackground(circle);
		tvNum.setTextColor(selected ? 0xFFFFFFFF : color);
		if(mNoNumTypes.contains(item.type)){
			tvNum.setText(item.name);
			// The name text is cleared so a reused cell does not keep a previous item's name.
			tvName.setText(null);
		}else{
			tvNum.setText(String.valueOf(item.num));
			tvName.setText(item.name);
		}
		tvName.setTextColor(0xFF666666);
		ll.setTag(item);
		ll.setOnClickListener(mOnClickListener);
		return convertView;
	}
}
