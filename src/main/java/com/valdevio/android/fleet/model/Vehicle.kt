/*
 * Holds one vehicle's record as nullable, mutable properties for owner, buyer, distributor, model,
 * warranty, invoice and odometer details, and can be passed between Android components as a
 * Parcelable.
 */
package com.valdevio.android.fleet.model

import android.os.Parcelable
import com.valdevio.scripts.type.PassbookTxStatus
import com.valdevio.scripts.type.VehicleStatus
import com.valdevio.scripts.type.WarrantyStatus
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from the constructor properties in declaration order, so
 * each property must be of a type it can write. The three numeric fields default to zero instead
 * of null, so Vehicle() reports 0 for them.
 */
@Parcelize
data class Vehicle(
    var vin: String? = null,
    var status: VehicleStatus? = null,
    var ownerId: String? = null,
    var ownerFirstName: String? = null,
    var ownerLastName: String? = null,
    var ownerEmailId: String? = null,
    var ownerPhoneNo: String? = null,
    var buyerFirstName: String? = null,
    var buyerLastName: String? = null,
    var buyerPhoneNo: String? = null,
    var vehicleId: String? = null,
    var model: Model? = null,
    var distributorName: String? = null,
    var distributorPhoneNo1: String? = null,
    var distributorPhoneNo2: String? = null,
    var distributorAddress: String? = null,
    var followMeHeadlamp: Int? = 0,
    var childSpeedLock: Int? = 0,
    var warrantyStatus: WarrantyStatus? = null,
    var warrantyExpiryTime: String? = null,
    var invoiceStatus: PassbookTxStatus? = null,
    var invoiceCreationDate: String? = null,
    var odoValue: Double? = 0.0
) : Parcelable
