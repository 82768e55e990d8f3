/*
 * A vehicle snapshot whose vin and every section are nullable, defaulting to null.
 */
package com.valdevio.android.fleet.model

data class DataFeedVehicleSnapshot(
    val vin: String? = null,
    val ignition: Ignition? = null,
    val battery: Battery? = null,
    val uart: Uart? = null,
    val location: Location2? = null,
    val alarm: Alarm? = null
)
