/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: receives a result, or null
 * when the camera could not give one.
 */
package io.fotoapparat.result;

public interface WhenDoneListener<T> {

	void whenDone(T result);
}
