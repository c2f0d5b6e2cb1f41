/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: selectors pick one of the
 * values a camera offers, or null when none suits.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class SelectorsKt {

	/** The value of the first selector that finds one. */
	@SafeVarargs
	public static <T> Function1<Iterable<T>, T> firstAvailable(final Function1<Iterable<T>, T>... selectors) {
		return new Function1<Iterable<T>, T>() {

			@Override
			public T invoke(Iterable<T> available) {
				for (Function1<Iterable<T>, T> selector : selectors) {
					T value = selector.invoke(available);
					if (value != null) {
						return value;
					}
				}
				return null;
			}
		};
	}

	static <T> Function1<Iterable<T>, T> single(final T wanted) {
		return new Function1<Iterable<T>, T>() {

			@Override
			public T invoke(Iterable<T> available) {
				for (T value : available) {
					if (value.equals(wanted)) {
						return value;
					}
				}
				return null;
			}
		};
	}
}
