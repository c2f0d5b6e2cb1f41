/*
 * Decides whether a coordinate lies inside any of a set of boundary polygons, using even-odd ray
 * casting. The rings are parsed once from ChinaBoundaryData.RAW_RINGS on first use, under
 * double-checked locking, and cached in a volatile field. isInChina then tests the point against
 * each ring and stops at the first hit.
 */
package com.garbenor.waiqing.locate.strategy;

import java.lang.reflect.Array;

/**
 * 判定经纬度是否落在中国境内。
 *
 * <p>实现：射线法（奇偶规则，右射线）判定点是否在多边形内部。多边形数据固化在
 * {@link ChinaBoundaryData}。
 */
public final class ChinaTerritory {

    private ChinaTerritory() {
    }

    /** 各环 [k][0]=lng [k][1]=lat，延迟解析一次并缓存。 */
    private static volatile double[][][] sRings;

    /**
     * 经纬度是否在中国境内（落在任一环内即为境内）。
     */
    public static boolean isInChina(double lat, double lng) {
        double[][][] rings = rings();
        for (double[][] ring : rings) {
            // The argument order swaps here: isInChina takes lat first, while pointInRing takes
            // lng first to match the ring layout.
            if (pointInRing(lng, lat, ring)) { // ring 为 [k][0]=lng [k][1]=lat
                return true;
            }
        }
        return false;
    }

    /**
     * 射线法点在多边形内判定。
     *
     * @param pLng  待测点经度
     * @param pLat  待测点纬度
     * @param ring  多边形环，[k][0]=lng [k][1]=lat
     * @return true=点在多边形内
     */
    private static boolean pointInRing(double pLng, double pLat, double[][] ring) {
        boolean inside = false;
        int n = ring.length;
        // j trails i, so the first edge joins the last vertex to the first and the ring closes
        // without repeating its start point.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring[i][0], yi = ring[i][1];
            double xj = ring[j][0], yj = ring[j][1];
            // The y test short-circuits before the division, so horizontal edges never divide by
            // zero. Example: square (0,0),(10,0),(10,10),(0,10) and point (5,5): edge
            // (10,0)-(10,10) crosses at x=10 > 5, edge (0,10)-(0,0) at x=0 does not count, so
            // there is one crossing and the point is inside.
            boolean crosses = (yi > pLat) != (yj > pLat)
                    && pLng < ((xj - xi) * (pLat - yi) / (yj - yi) + xi);
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** 懒解析多边形数据（首次调用时从 {@link ChinaBoundaryData} 构建，之后复用）。 */
    private static double[][][] rings() {
        double[][][] r = sRings;
        if (r == null) {
            synchronized (ChinaTerritory.class) {
                r = sRings;
                if (r == null) {
                    r = parse(ChinaBoundaryData.RAW_RINGS);
                    // Assigned only after parsing finishes, so the volatile write publishes a
                    // complete array, and the second null check inside the lock stops two threads
                    // from both parsing.
                    sRings = r;
                }
            }
        }
        return r;
    }

    /** 将 {@code "lng,lat;lng,lat;..."} 序列解析为各环的 {@code double[][]}（[k][0]=lng,[k][1]=lat）。 */
    private static double[][][] parse(String[] raw) {
        double[][][] rings = new double[raw.length][][];
        for (int i = 0; i < raw.length; i++) {
            // split drops trailing empty strings, so a trailing semicolon adds no vertex; a pair
            // without a comma makes substring throw.
            String[] pairs = raw[i].split(";");
            double[][] ring = (double[][]) Array.newInstance(double.class, pairs.length, 2);
            for (int k = 0; k < pairs.length; k++) {
                String pair = pairs[k];
                int comma = pair.indexOf(',');
                ring[k][0] = Double.parseDouble(pair.substring(0, comma));
                ring[k][1] = Double.parseDouble(pair.substring(comma + 1));
            }
            rings[i] = ring;
        }
        return rings;
    }
}
