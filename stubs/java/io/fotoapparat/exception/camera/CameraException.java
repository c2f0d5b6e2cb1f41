/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a camera failure.
 */
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {

	public CameraException(String message) {
		super(message);
	}

	public CameraException(String message, Throwable cause) {
		super(message, cause);
	}
}
