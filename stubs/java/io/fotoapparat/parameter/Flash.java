/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a flash mode.
 */
package io.fotoapparat.parameter;

public enum Flash {
	Off, On, Auto, Torch
}
