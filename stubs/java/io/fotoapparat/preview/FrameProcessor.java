/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: receives preview frames, on a
 * background thread.
 */
package io.fotoapparat.preview;

public interface FrameProcessor {

	void process(Frame frame);
}
