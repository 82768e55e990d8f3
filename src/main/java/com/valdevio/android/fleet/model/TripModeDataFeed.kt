/*
 * Parcelable set of three per-mode Double values, each zero by default, carried in TripDataFeed's
 * mode field.
 */
package com.valdevio.android.fleet.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TripModeDataFeed(

    var ECONOMY: Double = 0.0,

    var RIDE: Double = 0.0,

    var SPORT: Double = 0.0

) : Parcelable
