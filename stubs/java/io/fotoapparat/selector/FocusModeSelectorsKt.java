/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: focus mode selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;
import kotlin.jvm.functions.Function1;

public class FocusModeSelectorsKt {

	public static Function1<Iterable<FocusMode>, FocusMode> fixed() {
		return SelectorsKt.single(FocusMode.Fixed);
	}

	public static Function1<Iterable<FocusMode>, FocusMode> autoFocus() {
		return SelectorsKt.single(FocusMode.Auto);
	}

	public static Function1<Iterable<FocusMode>, FocusMode> continuousFocusPicture() {
		return SelectorsKt.single(FocusMode.ContinuousFocusPicture);
	}
}
