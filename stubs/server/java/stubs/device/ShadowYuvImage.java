/*
 * Stand-in for the phone's YUV-to-JPEG encoder (android.graphics.YuvImage.compressToJpeg), whose native side
 * Robolectric lacks (there it writes nothing and answers false, so a camera preview frame never became a
 * picture): the NV21 frame's rectangle is turned to RGB and written to the stream as a JPEG of the quality asked.
 * Named to Robolectric in src/test/resources/robolectric.properties, so it serves every test and the start command.
 */
package stubs.device;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {

	@RealObject
	private YuvImage mImage;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		byte[] data = mImage.getYuvData();
		int[] strides = mImage.getStrides();
		int uvStart = strides[0] * mImage.getHeight();
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(rect.width(), rect.height(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int lum = (data[y * strides[0] + x] & 0xff) - 16;
				int uv = uvStart + (y >> 1) * strides[1] + (x & ~1);
				int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
				int r = clamp((298 * lum + 409 * v + 128) >> 8);
				int g = clamp((298 * lum - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * lum + 516 * u + 128) >> 8);
				img.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(int c) {
		return Math.max(0, Math.min(255, c));
	}
}
