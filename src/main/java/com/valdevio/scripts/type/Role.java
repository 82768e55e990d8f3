package com.valdevio.scripts.type;

/** A user's role (model.User). */
public enum Role { OWNER, ADMIN }
