/*
 * Describes a named geofence as a Room row in table geofence that is also Parcelable, holding a
 * FenceType, circle centre and radius, and polygon vertices.
 */
package com.valdevio.android.fleet.model

import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.android.gms.maps.model.LatLng
import com.valdevio.scripts.type.FenceType

import java.util.ArrayList

import kotlinx.android.parcel.Parcelize

/**
 * geoFenceId is the primary key, stored in column id, so two fences cannot share an id.
 */
@Entity(tableName = "geofence")
@Parcelize
data class GeoFencing(
    @PrimaryKey @ColumnInfo(name = "id") val geoFenceId: String,
    val geoFenceType: FenceType?,
    val circleRadius: Double?,
    val polygonVerticesList: ArrayList<LatLng>?,
    val circleGeoFenceCentre: LatLng?,
    val geoFenceName: String?
): Parcelable
