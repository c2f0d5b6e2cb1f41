/*
 * Draws a square grid over a fixed area given in the constructor. The cell side and line colour
 * come from the shared configuration. The line endpoints are computed whenever the view is sized
 * and then drawn in one batch.
 */
package eu.inmite.android.gridwichterle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import eu.inmite.android.gridwichterle.core.Config;
import eu.inmite.android.gridwichterle.core.Utils;

import java.util.LinkedList;
import java.util.List;

public class DrawView extends View {

	private float[] points;
	private final Paint paint = new Paint();

	/**
	 * Cell side in pixels; it must be positive, since the size callback divides by it.
	 */
	private final int mSquare;

	private final int height;
	private final int width;

	public DrawView(Context context, int height, int width) {
		super(context);
		this.height = height;
		this.width = width;
		final Config c = Config.getInstance();
		paint.setColor(c.getColor());
		mSquare = Utils.getPxFromDpi(getContext(), c.getGridSideSize());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		final List<Float> list = new LinkedList<Float>();
		float y = mSquare;
		int i;
		// Uses the constructor size, not w and h; with height 100 and cell 30, ye is 3 and four
		// horizontal lines land at 30, 60, 90 and 120.
		final int ye = height / mSquare;
		final int xe = width / mSquare;

		for (i = 0; i <= ye; i++) {
			list.add((float) 0);
			list.add(y);
			list.add((float) width);
			list.add(y);
			y += mSquare;
		}

		float x = mSquare;
		for (i = 0; i <= xe; i++) {
			list.add(x);
			list.add((float) 0);
			list.add(x);
			list.add((float) height);
			x += mSquare;
		}

		points = new float[list.size()];
		for (i = 0; i < list.size(); i++) {
			points[i] = list.get(i);
		}

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawLines(points, paint);
	}

}
