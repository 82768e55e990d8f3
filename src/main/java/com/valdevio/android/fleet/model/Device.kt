/*
 * Carries one device's identity, type, status, pin, firmware versions and linked vehicle as a
 * Parcelable value for passing between Android components.
 */
package com.valdevio.android.fleet.model

import android.os.Parcelable

import com.valdevio.scripts.type.DeviceStatus
import com.valdevio.scripts.type.DeviceType
import com.valdevio.scripts.type.DeviceUpdateStatus

import kotlinx.android.parcel.Parcelize

/**
 * All properties are nullable vars with defaults, so Device() builds an empty instance; both
 * boolean flags start as false.
 */
@Parcelize
data class Device(
    var id: String? = null,
    var macId: String? = null,
    var deviceId: String? = null,
    var deviceType: DeviceType? = null,
    var status: DeviceStatus? = null,
    var key: String? = null,
    var isPinResetRequired: Boolean? = false,
    var vehicle: Vehicle? = null,
    var firmware: String?=null,
    var expectedFirmware: String?=null,
    var deviceUpdateStatus: DeviceUpdateStatus?=null,
    var odoResetRequired: Boolean?=false,
    var pin: String?=null,
) : Parcelable
