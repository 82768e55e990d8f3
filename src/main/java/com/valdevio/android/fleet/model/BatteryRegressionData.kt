/*
 * A versioned list of regression points; dataPoints stays null until assigned.
 */
package com.valdevio.android.fleet.model

data class BatteryRegressionData(
    var version: Int = 0,
    var dataPoints: ArrayList<BatteryRegressionDataPoint>? = null
)
