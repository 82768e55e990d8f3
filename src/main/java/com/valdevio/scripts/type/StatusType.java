package com.valdevio.scripts.type;

/** A user's account status (model.User). */
public enum StatusType { ACTIVE, INACTIVE }
