/*
 * A parcelable trip location point; coordinates default to 0.0 and timestamp to null.
 */
package com.valdevio.android.fleet.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DataFeedAllTripsLocation(
    val timestamp: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0
) : Parcelable
