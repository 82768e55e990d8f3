/*
 * Mutable holder pairing a battery ADC voltage with timestamp values, all defaulting to zero.
 */
package com.valdevio.android.fleet.h.battery

data class BatteryAdcParameters (
    var timestamp: Long = 0L,
    var isTimeStampTrue: Long = 0L,
    var batteryAdcVoltage: Float = 0f
)
