/*
 * Ignition section of DataFeedVehicleSnapshot; it declares no fields, so holds no data.
 */
package com.valdevio.android.fleet.model

class Ignition
