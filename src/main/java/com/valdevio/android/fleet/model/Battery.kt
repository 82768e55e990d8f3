package com.valdevio.android.fleet.model

/**
 * Keeps only the state of charge; other incoming battery fields are discarded.
 */
data class Battery(val soc: Long? = null)
