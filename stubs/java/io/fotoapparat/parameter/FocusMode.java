/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a focus mode.
 */
package io.fotoapparat.parameter;

public enum FocusMode {
	Fixed, Auto, ContinuousFocusPicture
}
