/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: frame-rate selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FpsRange;
import kotlin.jvm.functions.Function1;

public class PreviewFpsRangeSelectorsKt {

	/** A fixed range at exactly fps. */
	public static Function1<Iterable<FpsRange>, FpsRange> exactFixedFps(final float fps) {
		return new Function1<Iterable<FpsRange>, FpsRange>() {

			@Override
			public FpsRange invoke(Iterable<FpsRange> ranges) {
				for (FpsRange range : ranges) {
					if (range.isFixed() && range.min == Math.round(fps * 1000)) {
						return range;
					}
				}
				return null;
			}
		};
	}

	/** The narrowest range that holds fps. */
	public static Function1<Iterable<FpsRange>, FpsRange> containsFps(final float fps) {
		return new Function1<Iterable<FpsRange>, FpsRange>() {

			@Override
			public FpsRange invoke(Iterable<FpsRange> ranges) {
				int wanted = Math.round(fps * 1000);
				FpsRange best = null;
				for (FpsRange range : ranges) {
					if (range.min <= wanted && wanted <= range.max
							&& (best == null || range.max - range.min < best.max - best.min)) {
						best = range;
					}
				}
				return best;
			}
		};
	}

	/** The range reaching the highest rate. */
	public static Function1<Iterable<FpsRange>, FpsRange> highestFps() {
		return new Function1<Iterable<FpsRange>, FpsRange>() {

			@Override
			public FpsRange invoke(Iterable<FpsRange> ranges) {
				FpsRange best = null;
				for (FpsRange range : ranges) {
					if (best == null || range.max > best.max || (range.max == best.max && range.min > best.min)) {
						best = range;
					}
				}
				return best;
			}
		};
	}
}
