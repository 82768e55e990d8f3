package com.valdevio.scripts.type;

/** Kind of a geofence (model.GeoFencing). */
public enum FenceType { RADIAL, POLYGON }
