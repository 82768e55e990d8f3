package com.valdevio.android.fleet.model

/**
 * Has no properties, so the snapshot location keeps no coordinates at all.
 */
class Location2
