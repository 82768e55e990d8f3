/*
 * One point pairing voltage with soc and dte; all default to zero.
 */
package com.valdevio.android.fleet.model

data class BatteryRegressionDataPoint(
    var voltage: Double = 0.0,
    var soc: Double = 0.0,
    var dte: Double = 0.0
)
