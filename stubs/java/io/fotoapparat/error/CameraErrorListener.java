/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: told when the camera fails.
 */
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {

	void onError(CameraException e);
}
