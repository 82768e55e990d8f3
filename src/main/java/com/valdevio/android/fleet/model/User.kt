/*
 * Plain mutable user record whose role, gender and status use types from
 * com.valdevio.scripts.type.
 */
package com.valdevio.android.fleet.model

import com.valdevio.scripts.type.GenderType
import com.valdevio.scripts.type.Role
import com.valdevio.scripts.type.StatusType

/**
 * Only id must be given; every other property is nullable and starts as null. Unlike the trip
 * models, this class is not Parcelable.
 */
data class User(

    var id: String,

    var role: Role? = null,

    var firstName: String? = null,

    var lastName: String? = null,

    var email: String? = null,

    var phone: String? = null,

    var altPhone1: String? = null,

    var altPhone2: String? = null,

    var genderType: GenderType? = null,

    var address: String? = null,

    var dob: String? = null,

    var statusType: StatusType? = null

)
