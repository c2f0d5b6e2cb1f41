/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: which camera.
 */
package io.fotoapparat.parameter;

public enum LensPosition {
	Back, Front
}
