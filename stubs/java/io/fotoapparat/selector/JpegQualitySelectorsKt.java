/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: JPEG quality selectors
 * (0 to 100).
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class JpegQualitySelectorsKt {

	public static Function1<Iterable<Integer>, Integer> manualJpegQuality(int quality) {
		return SelectorsKt.single(quality);
	}
}
