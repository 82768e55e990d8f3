/*
 * Decides whether a point lies in a circular fence, by haversine great-circle distance on a sphere
 * of mean Earth radius, or in a polygon, by counting how often a ray running toward larger
 * longitudes crosses its edges. Both methods are static and keep no state, and a null point, null
 * fence part or polygon of fewer than three vertices gives false.
 */
package com.valdevio.android.fleet.helper.geo;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Fence tests on the globe: great-circle distance for circles, ray casting over latitude and
 * longitude for polygons. A point on the radius counts as inside; a missing fence part as outside.
 */
public class GeoFenceUtil {
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    public static boolean isInsideCircle(LatLng point, LatLng centre, Double radiusMetres) {
        if (point == null || centre == null || radiusMetres == null) return false;
        double lat1 = Math.toRadians(point.latitude), lat2 = Math.toRadians(centre.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(centre.longitude - point.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The min(1, …) keeps asin inside its domain if rounding lifts a just above 1. Squared
        // sines also take the short way round: points at 179.9995 and -179.9995 differ by
        // -359.999°, yet sin²(-179.9995°) equals sin²(0.0005°).
        double distance = 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
        return distance <= radiusMetres;
    }

    public static boolean isInsidePolygon(LatLng point, List<LatLng> vertices) {
        if (point == null || vertices == null || vertices.size() < 3) return false;
        boolean inside = false;
        // j trails i and starts at the last vertex, so every edge, the closing one included, is
        // tested exactly once.
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            LatLng a = vertices.get(i), b = vertices.get(j);
            // The strict > makes the latitude band half-open, so a vertex level with the point
            // counts for only one of its two edges. A straddling edge never has equal end
            // latitudes, so the division is safe. The crossing counts only when the edge's
            // interpolated longitude lies east of the point.
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
