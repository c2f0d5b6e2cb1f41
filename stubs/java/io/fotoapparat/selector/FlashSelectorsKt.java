/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: flash selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public class FlashSelectorsKt {

	public static Function1<Iterable<Flash>, Flash> off() {
		return SelectorsKt.single(Flash.Off);
	}

	public static Function1<Iterable<Flash>, Flash> on() {
		return SelectorsKt.single(Flash.On);
	}

	public static Function1<Iterable<Flash>, Flash> autoFlash() {
		return SelectorsKt.single(Flash.Auto);
	}

	public static Function1<Iterable<Flash>, Flash> torch() {
		return SelectorsKt.single(Flash.Torch);
	}
}
