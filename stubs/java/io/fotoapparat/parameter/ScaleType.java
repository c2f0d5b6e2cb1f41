/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: how the preview fills its
 * view.
 */
package io.fotoapparat.parameter;

public enum ScaleType {
	CenterCrop, CenterInside
}
