package com.valdevio.android.fleet.h.battery

/**
 * The vehicle state parsed from a live frame or an offline log record. Every field defaults to
 * zero or false, so the no-argument constructor works and a value the frame format leaves out
 * keeps its default. timestamp is device time in seconds.
 */
data class VehicleStatus2 (
    var timestamp: Long = 0L,
    var tripId: Long = 0L,
    var speed: Float = 0f,
    var batteryVoltage: Float = 0f,
    var batteryCurrent: Float = 0f,
    var odometer: Float = 0f,
    var batteryVoltageAdc: Float = 0f,
    var xAcceleration: Float = 0f,
    var yAcceleration: Float = 0f,
    var zAcceleration: Float = 0f,
    var wheelRpm: Int = 0,
    var throttle: Int = 0,
    var controllerTemperature: Int = 0,
    var mode: Int = 0,
    var imageCode: Int = 0,
    var speedLimit: Int = 0,
    var currentLimit: Int = 0,
    var underVoltageLimit: Int = 0,
    var overVoltageLimit: Int = 0,
    var zeroThrottleRegenLimit: Int = 0,
    var brakeRegenLimit: Int = 0,
    var pickupControlLimit: Int = 0,
    var isSoftLocked: Boolean = false,
    var isOverloaded: Boolean = false,
    var isOverCurrent: Boolean = false,
    var isReverseOn: Boolean = false,
    var isParkingOn: Boolean = false,
    var isAntiTheftOn: Boolean = false,
    var isEabsOn: Boolean = false,
    var isCharging: Boolean = false,
    var isRegenBrakingOn: Boolean = false,
    var isBrakeOn: Boolean = false,
    var isThrottleOn: Boolean = false,
    var isControllerOn: Boolean = false,
    var isMotorOn: Boolean = false,
    var isHillAssistOn: Boolean = false,
    var isHeadlightOn: Boolean = false,
    var isLeftIndicatorOn: Boolean = false,
    var isRightIndicatorOn: Boolean = false,
    var isVehicleLocked: Boolean = false,
    var isHandleLocked: Boolean = false,
    var isAutoLockEnabled: Boolean = false
)
