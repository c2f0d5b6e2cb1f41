/*
 * Working replacement for AndroidTagView (co.lujun.androidtagview): one tag, a rounded label that
 * can be selected; its clicks go to the container's listener with the tag's position.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here with fixed colours and no cross; the library's TagView extends View and draws
 * itself in the container's colours.
 */
public class TagView extends TextView {

	public interface OnTagClickListener {
		void onTagClick(int position, String text);

		void onTagLongClick(int position, String text);

		void onSelectedTagDrag(int position, String text);

		void onTagCrossClick(int position);
	}

	private final GradientDrawable mBackground = new GradientDrawable();
	private boolean mSelected;

	public TagView(Context context, String text) {
		super(context);
		float d = context.getResources().getDisplayMetrics().density;
		setText(text);
		setGravity(Gravity.CENTER);
		setPadding((int) (10 * d), (int) (5 * d), (int) (10 * d), (int) (5 * d));
		mBackground.setCornerRadius(15 * d);
		mBackground.setStroke((int) d, 0xff3587d9);
		setBackground(mBackground);
		update();
	}

	public boolean getIsViewSelected() {
		return mSelected;
	}

	public void selectView() {
		mSelected = true;
		update();
	}

	public void deselectView() {
		mSelected = false;
		update();
	}

	private void update() {
		mBackground.setColor(mSelected ? 0xff3587d9 : 0xffffffff);
		setTextColor(mSelected ? 0xffffffff : 0xff3587d9);
	}
}
