/*
 * Stand-in for AMap's native map engine (the map renderer device), behind the served
 * com.amap.api.maps.AMap: answers the engine interface (IAMap) from a plain in-memory state.
 * Camera moves are applied (target, zoom, bounds, zoom in/out) and reported to the camera
 * listener; markers, circles, polygons and lines are kept as the SDK's own objects; screen
 * points follow the Web Mercator projection of the view's size at the camera's zoom. The map
 * reports itself loaded once a load listener is set. Nothing is drawn.
 */
package stubs.amap;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.interfaces.IGlOverlayLayer;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;
import com.autonavi.amap.mapcore.interfaces.IAMap;
import com.autonavi.amap.mapcore.interfaces.IProjection;
import com.autonavi.amap.mapcore.interfaces.IUiSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is drawn here. Engine calls not handled below, including every UiSettings call, return
 * false, zero or null, whereas the real AMap renders tiles and overlays.
 */
public class StandInMap {

	private static final double WORLD_PX_AT_20 = 256.0 * (1 << 20);

	private final AMap mAMap;
	private final IGlOverlayLayer mLayer;
	private View mView;
	private LatLng mTarget = new LatLng(39.90923, 116.397428);
	private float mZoom = 10;
	private int mIds;

	public final List<Object> overlays = new ArrayList<Object>();
	public AMap.OnCameraChangeListener cameraListener;
	public AMap.OnMapClickListener clickListener;
	public AMap.OnMarkerClickListener markerClickListener;
	public AMap.OnMapLoadedListener loadedListener;
	private boolean mLoaded;

	public StandInMap() {
		mLayer = (IGlOverlayLayer) proxy(IGlOverlayLayer.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return defaultValue(m.getReturnType());
			}
		});
		IAMap engine = (IAMap) proxy(IAMap.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				return onEngineCall(m.getName(), a, m.getReturnType());
			}
		});
		try {
			Constructor<AMap> c = AMap.class.getDeclaredConstructor(IAMap.class);
			c.setAccessible(true);
			mAMap = c.newInstance(engine);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public AMap getAMap() {
		return mAMap;
	}

	public void setView(View view) {
		mView = view;
	}

	private int width() {
		// When no view is set, or the view has not been laid out, a 1080 by 1920 screen is assumed
		// for projection and fitting.
		return mView == null || mView.getWidth() == 0 ? 1080 : mView.getWidth();
	}

	private int height() {
		return mView == null || mView.getHeight() == 0 ? 1920 : mView.getHeight();
	}

	private static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(StandInMap.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	private static Object defaultValue(Class<?> t) {
		if (t == boolean.class) return false;
		if (t == int.class) return 0;
		if (t == long.class) return 0L;
		if (t == float.class) return 0f;
		if (t == double.class) return 0d;
		if (t == short.class) return (short) 0;
		if (t == byte.class) return (byte) 0;
		if (t == char.class) return (char) 0;
		return null;
	}

	private String nextId(String kind) {
		return kind + (++mIds);
	}

	private Object onEngineCall(String name, Object[] a, Class<?> ret) throws Exception {
		if ("addMarker".equals(name)) {
			Marker m = new Marker(mLayer, (MarkerOptions) a[0], nextId("Marker"));
			overlays.add(m);
			return m;
		} else if ("addCircle".equals(name)) {
			Circle c = new Circle(mLayer, (CircleOptions) a[0], nextId("Circle"));
			overlays.add(c);
			return c;
		} else if ("addPolygon".equals(name)) {
			Polygon p = new Polygon(mLayer, (PolygonOptions) a[0], nextId("Polygon"));
			overlays.add(p);
			return p;
		} else if ("addPolyline".equals(name)) {
			Polyline l = new Polyline(mLayer, (PolylineOptions) a[0], nextId("Polyline"));
			overlays.add(l);
			return l;
		} else if ("clear".equals(name)) {
			overlays.clear();
			return null;
		} else if (name.equals("moveCamera") || name.startsWith("animateCamera")) {
			// Animated moves take effect at once and any callback argument is ignored, so a
			// CancelableCallback's onFinish is never called, unlike in the real AMap.
			applyCamera((CameraUpdate) a[0]);
			return null;
		} else if ("getCameraPosition".equals(name)) {
			// Tilt and bearing are always 0 here, while the real AMap keeps the values that a
			// camera update sets.
			return new CameraPosition(mTarget, mZoom, 0, 0);
		} else if ("getAMapUiSettings".equals(name)) {
			return new UiSettings((IUiSettings) proxy(IUiSettings.class, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] args) {
					return defaultValue(m.getReturnType());
				}
			}));
		} else if ("getAMapProjection".equals(name)) {
			return new Projection((IProjection) proxy(IProjection.class, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] args) {
					return onProjectionCall(m.getName(), args, m.getReturnType());
				}
			}));
		} else if ("getScalePerPixel".equals(name)) {
			return (float) metresPerPixel();
		} else if ("setOnCameraChangeListener".equals(name)) {
			cameraListener = (AMap.OnCameraChangeListener) a[0];
			return null;
		} else if ("setOnMapClickListener".equals(name)) {
			clickListener = (AMap.OnMapClickListener) a[0];
			return null;
		} else if ("setOnMarkerClickListener".equals(name)) {
			markerClickListener = (AMap.OnMarkerClickListener) a[0];
			return null;
		} else if ("setOnMaploadedListener".equals(name)) {
			loadedListener = (AMap.OnMapLoadedListener) a[0];
			// The load callback is posted as soon as a listener is set, not after the first frame
			// is rendered as in the real AMap.
			if (loadedListener != null) {
				// the map is ready as soon as it is asked for
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						mLoaded = true;
						if (loadedListener != null) {
							loadedListener.onMapLoaded();
						}
					}
				});
			}
			return null;
		} else if ("isMaploaded".equals(name)) {
			return mLoaded;
		}
		return defaultValue(ret);
	}

	private void applyCamera(CameraUpdate update) {
		AbstractCameraUpdateMessage m = update.getCameraUpdateFactoryDelegate();
		String type = String.valueOf(m.nowType);
		if (m.bounds != null) {
			LatLngBounds b = m.bounds;
			mTarget = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
					(b.southwest.longitude + b.northeast.longitude) / 2);
			mZoom = zoomToFit(b);
		} else if (m.cameraPosition != null) {
			mTarget = m.cameraPosition.target;
			if (!Float.isNaN(m.cameraPosition.zoom)) {
				mZoom = m.cameraPosition.zoom;
			}
		} else if (m.geoPoint != null) {
			mTarget = fromWorld(m.geoPoint.x / WORLD_PX_AT_20, m.geoPoint.y / WORLD_PX_AT_20);
		} else if (type.startsWith("zoomBy") || type.startsWith("zoomIn") || type.startsWith("zoomOut")) {
			mZoom = clampZoom(mZoom + m.amount);
		} else if (!Float.isNaN(m.zoom)) {
			mZoom = clampZoom(m.zoom);
		}
		final CameraPosition position = new CameraPosition(mTarget, mZoom, 0, 0);
		if (cameraListener != null) {
			cameraListener.onCameraChange(position);
			cameraListener.onCameraChangeFinish(position);
		}
	}

	private static float clampZoom(float z) {
		return Math.max(3, Math.min(20, z));
	}

	private float zoomToFit(LatLngBounds b) {
		double[] sw = toWorld(b.southwest);
		double[] ne = toWorld(b.northeast);
		double dx = Math.abs(ne[0] - sw[0]) * 256;
		double dy = Math.abs(sw[1] - ne[1]) * 256;
		double z = 20;
		if (dx > 0 || dy > 0) {
			z = Math.min(Math.log(width() / Math.max(dx, 1e-9)) / Math.log(2), Math.log(height() / Math.max(dy, 1e-9)) / Math.log(2));
		}
		return clampZoom((float) Math.floor(z));
	}

	/** Web Mercator, in world units 0..1. */
	private static double[] toWorld(LatLng ll) {
		double x = (ll.longitude + 180) / 360;
		double sin = Math.sin(Math.toRadians(ll.latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return new double[] { x, y };
	}

	private static LatLng fromWorld(double x, double y) {
		double lng = x * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new LatLng(lat, lng);
	}

	private double scale() {
		return 256 * Math.pow(2, mZoom);
	}

	private double metresPerPixel() {
		return 156543.03392 * Math.cos(Math.toRadians(mTarget.latitude)) / Math.pow(2, mZoom);
	}

	private Point toScreen(LatLng ll) {
		double[] c = toWorld(mTarget);
		double[] p = toWorld(ll);
		return new Point((int) Math.round(width() / 2.0 + (p[0] - c[0]) * scale()),
				(int) Math.round(height() / 2.0 + (p[1] - c[1]) * scale()));
	}

	private LatLng fromScreen(Point pt) {
		double[] c = toWorld(mTarget);
		return fromWorld(c[0] + (pt.x - width() / 2.0) / scale(), c[1] + (pt.y - height() / 2.0) / scale());
	}

	private Object onProjectionCall(String name, Object[] a, Class<?> ret) {
		if ("toScreenLocation".equals(name)) {
			return toScreen((LatLng) a[0]);
		} else if ("fromScreenLocation".equals(name)) {
			return fromScreen((Point) a[0]);
		} else if ("getVisibleRegion".equals(name)) {
			LatLng nearLeft = fromScreen(new Point(0, height()));
			LatLng nearRight = fromScreen(new Point(width(), height()));
			LatLng farLeft = fromScreen(new Point(0, 0));
			LatLng farRight = fromScreen(new Point(width(), 0));
			return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
		}
		return defaultValue(ret);
	}
}
