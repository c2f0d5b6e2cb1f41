/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: ISO selectors.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class SensorSensitivitySelectorsKt {

	public static Function1<Iterable<Integer>, Integer> highestSensorSensitivity() {
		return new Function1<Iterable<Integer>, Integer>() {

			@Override
			public Integer invoke(Iterable<Integer> values) {
				Integer best = null;
				for (Integer v : values) {
					if (best == null || v > best) {
						best = v;
					}
				}
				return best;
			}
		};
	}
}
