package com.valdevio.android.fleet.model

/**
 * Has no properties, so every incoming battery field is discarded.
 */
class Battery
