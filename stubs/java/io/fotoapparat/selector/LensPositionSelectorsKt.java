/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: camera selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.LensPosition;
import kotlin.jvm.functions.Function1;

public class LensPositionSelectorsKt {

	public static Function1<Iterable<LensPosition>, LensPosition> back() {
		return SelectorsKt.single(LensPosition.Back);
	}

	public static Function1<Iterable<LensPosition>, LensPosition> front() {
		return SelectorsKt.single(LensPosition.Front);
	}
}
