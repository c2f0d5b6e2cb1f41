/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: picks among the sizes of the
 * standard 4:3 shape.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public class AspectRatioSelectorsKt {

	public static Function1<Iterable<Resolution>, Resolution> standardRatio(
			final Function1<Iterable<Resolution>, Resolution> selector) {
		return new Function1<Iterable<Resolution>, Resolution>() {

			@Override
			public Resolution invoke(Iterable<Resolution> resolutions) {
				List<Resolution> standard = new ArrayList<Resolution>();
				for (Resolution r : resolutions) {
					float ratio = (float) Math.max(r.width, r.height) / Math.min(r.width, r.height);
					if (Math.abs(ratio - 4f / 3f) <= 0.1f) {
						standard.add(r);
					}
				}
				return selector.invoke(standard);
			}
		};
	}
}
