/*
 * Working replacement for AndroidTagView (co.lujun.androidtagview): lays its tags out in rows,
 * wrapping to a new row when one is full, and reports their clicks by position.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays tags out left to right and wraps to a new row when the next tag would pass the width, with
 * a fixed 8 dp gap scaled by display density. The AttributeSet only reaches ViewGroup here, unlike
 * the library's layout, which reads its own styled attributes for spacing, colors and tag looks.
 */
public class TagContainerLayout extends ViewGroup {

	private TagView.OnTagClickListener mOnTagClickListener;
	private final int mSpacing;

	public TagContainerLayout(Context context) {
		this(context, null);
	}

	public TagContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	public void addTag(String text) {
		final TagView tag = new TagView(getContext(), text);
		tag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnTagClickListener != null) {
					mOnTagClickListener.onTagClick(indexOfChild(tag), tag.getText().toString());
				}
			}
		});
		tag.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mOnTagClickListener != null) {
					mOnTagClickListener.onTagLongClick(indexOfChild(tag), tag.getText().toString());
				}
				return true;
			}
		});
		addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public TagView getTagView(int position) {
		return (TagView) getChildAt(position);
	}

	public void selectTagView(int position) {
		TagView tag = getTagView(position);
		if (tag != null) {
			tag.selectView();
		}
	}

	public void setOnTagClickListener(TagView.OnTagClickListener listener) {
		mOnTagClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, rowHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			if (bounded && x > 0 && x + w > maxWidth) {
				height += rowHeight + mSpacing;
				x = 0;
				rowHeight = 0;
			}
			x += w + mSpacing;
			width = Math.max(width, x - mSpacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		height += rowHeight;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
