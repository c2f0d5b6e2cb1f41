/*
 * Draws polylines on an AMap map through its OpenGL custom-renderer hook, and also listens for map
 * clicks. onDrawFrame draws each float buffer held in mVertexBuffers as a red, 20-pixel-wide,
 * smoothed and alpha-blended line strip, and clear() empties that list. The constructor registers
 * the instance as the map's click listener. On a click, each polyline in mPolyLines has its points
 * ordered by distance from the clicked point.
 */
package com.garbenor.waiqing.ui.locus;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.garbenor.waiqing.utils.WUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LocusCustomRenderer implements AMap.OnMapClickListener, CustomRenderer {

	private List<FloatBuffer> mVertexBuffers = new ArrayList<FloatBuffer>();
	private AMap mMap;
	private List<Polyline> mPolyLines = new ArrayList<Polyline>();

	/**
	 * Registering here means the map's only click listener becomes this instance, replacing any
	 * set earlier.
	 */
	public LocusCustomRenderer(AMap map) {
		mMap = map;
		mMap.setOnMapClickListener(this);
	}

	public void addLines(List<LatLng> lls) {
		calMapFPoint(lls);
	}

	public void clear() {
		mVertexBuffers.clear();
	}

	private FloatBuffer calMapFPoint(List<LatLng> lls) {
		return null;
	}

	// 地图点击
	@Override
	public void onMapClick(final LatLng point) {
		for(Polyline p : mPolyLines){
			List<LatLng> temps = p.getPoints();
			// The comparator casts the distance difference to int, so points whose distances
			// differ by less than one unit compare as equal.
			Collections.sort(temps, new Comparator<LatLng>() {
				@Override
				public int compare(LatLng lhs, LatLng rhs) {
					return (int) (WUtils.calculateLocationDistance(lhs.latitude, lhs.longitude, point.latitude, point.longitude) - WUtils
							.calculateLocationDistance(rhs.latitude, rhs.longitude, point.latitude, point.longitude));
				}
			});
			// Taking elements 0 and 1 needs every polyline to have at least two points, or get
			// throws IndexOutOfBoundsException.
			LatLng p1 = temps.get(0);
			LatLng p2 = temps.get(1);
			double b = ((p1.longitude * p2.latitude - p1.latitude * p2.longitude) / p2.latitude - p1.latitude);
			double k = (p1.longitude - b) / p1.latitude;
			double b1 = point.longitude + point.latitude / k;
			double x = (b1 - b) / (1 / k + k);
			double y = k * x + b;
			WUtils.calculateLocationDistance(point.latitude, point.longitude, x, y);
			float zoom = mMap.getCameraPosition().zoom;
		}
	}

	// 获取顶点buffer
	public static FloatBuffer getFloatBuffByArray(float[] temp) {
		// Each float takes 4 bytes, so 6 floats need 24 bytes, which hold 3 two-dimensional
		// vertices.
		ByteBuffer vbb = ByteBuffer.allocateDirect(temp.length * 4);
		// OpenGL reads client vertex arrays in the platform's byte order, so the direct buffer
		// must use native order.
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer mVerBuffer = vbb.asFloatBuffer();
		mVerBuffer.put(temp);
		// put advances the position to the end, so it is reset to 0 so that OpenGL reads from the
		// first float.
		mVerBuffer.position(0);
		return mVerBuffer;
	}

	@Override
	public void OnMapReferencechanged() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		// The matrix push here and the pop at the end leave the map's transform unchanged after
		// this renderer draws.
		gl.glPushMatrix(); // 保存当前状态
		gl.glColor4f(1, 1, 1, 1f);

		// 开启混合功能
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// 开启缓冲区
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// Color.RED is opaque pure red, so this gives a = 1, r = 1, g = 0 and b = 0.
		float a = Color.alpha(Color.RED) / 255f;
		float r = Color.red(Color.RED) / 255f;
		float g = Color.green(Color.RED) / 255f;
		float b = Color.blue(Color.RED) / 255f;

		gl.glEnable(3);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

		for (FloatBuffer buff : mVertexBuffers) {
			// 将顶点坐标数组传给OpenGL
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buff);
			// 设置折线颜色
			gl.glColor4f(r, g, b, a);
			// 设置折线宽度
			gl.glLineWidth(20f);
			// 绘制折线
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, buff.capacity() / 2);// 线为通的
		}
		gl.glDisable(GL10.GL_LINE_SMOOTH);
		gl.glDisable(3);

		// 关闭缓冲区
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		// 以下两行代码进行恢复
		gl.glPopMatrix(); // 恢复之前状态
		gl.glFlush(); // 刷到屏幕上
	}

}
