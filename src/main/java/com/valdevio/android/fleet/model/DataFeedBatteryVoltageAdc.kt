/*
 * A parcelable voltage reading with its timestamp; voltage defaults to 0.0, timestamp null.
 */
package com.valdevio.android.fleet.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DataFeedBatteryVoltageAdc(val voltage: Double = 0.0,
                                     val timestamp: String? = null): Parcelable
