package com.valdevio.android.fleet.helper.geo;

import static com.valdevio.android.fleet.helper.geo.GeoFenceUtil.isInsideCircle;
import static com.valdevio.android.fleet.helper.geo.GeoFenceUtil.isInsidePolygon;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class GeoFenceUtilTest {
    static final double EARTH_RADIUS_METRES = 6371008.8;

    @Test
    public void circleBoundaryIsTheGreatCircleDistanceAndCountsAsInside() {
        LatLng centre = new LatLng(12.97, 77.59);
        // On the radius exactly: a zero radius holds its centre.
        assertTrue(isInsideCircle(centre, centre, 0.0));
        // Along a meridian the distance is R × Δlatitude; the edge sits there to a micrometre.
        double metres = EARTH_RADIUS_METRES * Math.toRadians(0.01);
        LatLng north = new LatLng(12.98, 77.59);
        assertTrue(isInsideCircle(north, centre, metres + 1e-6));
        assertFalse(isInsideCircle(north, centre, metres - 1e-6));
        // At 60° a degree of longitude is half as long (about 55.6 km), and the antimeridian is no edge.
        assertTrue(isInsideCircle(new LatLng(60, 1), new LatLng(60, 0), 56000.0));
        assertFalse(isInsideCircle(new LatLng(60, 1), new LatLng(60, 0), 55000.0));
        assertTrue(isInsideCircle(new LatLng(0, -179.9995), new LatLng(0, 179.9995), 112.0));
        assertFalse(isInsideCircle(null, centre, 100.0));
        assertFalse(isInsideCircle(north, centre, null));
    }

    @Test
    public void concavePolygonExcludesItsNotchAndCountsRaysThroughVertices() {
        // A U: arms at longitude 0–1 and 2–3, joined below latitude 1; the notch lies inside the bounding box.
        List<LatLng> u = Arrays.asList(new LatLng(0, 0), new LatLng(0, 3), new LatLng(3, 3), new LatLng(3, 2),
                new LatLng(1, 2), new LatLng(1, 1), new LatLng(3, 1), new LatLng(3, 0));
        assertFalse(isInsidePolygon(new LatLng(2, 1.5), u));
        assertTrue(isInsidePolygon(new LatLng(2, 0.5), u));
        assertTrue(isInsidePolygon(new LatLng(2, 2.5), u));
        assertTrue(isInsidePolygon(new LatLng(0.5, 1.5), u));
        // A point level with the notch's floor: the ray runs through two vertices and along an edge.
        assertTrue(isInsidePolygon(new LatLng(1, 0.5), u));
        assertFalse(isInsidePolygon(new LatLng(1, 3.5), u));
        assertFalse(isInsidePolygon(new LatLng(4, 0.5), u));
        assertFalse(isInsidePolygon(new LatLng(2, 0.5), u.subList(0, 2)));
    }
}
