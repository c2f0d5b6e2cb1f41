/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: where the camera's log goes.
 */
package io.fotoapparat.log;

public interface Logger {

	void log(String message);

	/** Logs the name of the calling method. */
	void recordMethod();
}
