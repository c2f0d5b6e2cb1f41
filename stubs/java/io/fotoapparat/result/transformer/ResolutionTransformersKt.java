/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: photo size transformers.
 */
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public class ResolutionTransformersKt {

	/** Both sides multiplied by scaleFactor. */
	public static Function1<Resolution, Resolution> scaled(final float scaleFactor) {
		return new Function1<Resolution, Resolution>() {

			@Override
			public Resolution invoke(Resolution input) {
				return new Resolution(Math.round(input.width * scaleFactor), Math.round(input.height * scaleFactor));
			}
		};
	}
}
