/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: picture size selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public class ResolutionSelectorsKt {

	public static Function1<Iterable<Resolution>, Resolution> highestResolution() {
		return new Function1<Iterable<Resolution>, Resolution>() {

			@Override
			public Resolution invoke(Iterable<Resolution> resolutions) {
				Resolution best = null;
				for (Resolution r : resolutions) {
					if (best == null || r.getArea() > best.getArea()) {
						best = r;
					}
				}
				return best;
			}
		};
	}
}
