package com.valdevio.android.fleet.model

/**
 * The snapshot location keeps only the speed; other incoming fields are discarded.
 */
data class Location2(val speed: Double? = null)
