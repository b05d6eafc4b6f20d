package com.garnorio.core.security.type;

/**
 * The layers of an access decision, checked in declaration order: the licensed feature first, then
 * the user's permission.
 */
public enum SecurityLayer {
    FEATURE,
    USER_PERMISSION
}
