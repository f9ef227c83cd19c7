/*
 * Whether shield events take part in a channel's checks: NONE leaves them out, and STANDARD is the
 * builder default.
 */
package com.dalbenia.edenlib.api.damage;

/** 护盾判定参与方式。 */
public enum ShieldTracking {
    NONE,
    STANDARD
}
