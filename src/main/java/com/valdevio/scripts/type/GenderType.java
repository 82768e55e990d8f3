package com.valdevio.scripts.type;

/** A user's gender (model.User). */
public enum GenderType { MALE, FEMALE }
