/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: settings changed while the
 * camera runs.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public class UpdateConfiguration {

	public final Function1<Iterable<Flash>, Flash> flashMode;

	private UpdateConfiguration(Builder b) {
		flashMode = b.mFlash;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private Function1<Iterable<Flash>, Flash> mFlash;

		public Builder flash(Function1<Iterable<Flash>, Flash> selector) {
			mFlash = selector;
			return this;
		}

		public UpdateConfiguration build() {
			return new UpdateConfiguration(this);
		}
	}
}
