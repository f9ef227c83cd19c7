/*
 * Where a channel check comes from: real damage taken, a shield block, or a manually recorded
 * shield hit.
 */
package com.dalbenia.edenlib.api.damage;

/** 通道判定事件的来源。 */
public enum DamageKind {
    ACTUAL_DAMAGE,
    SHIELD_BLOCK,
    MANUAL_SHIELD
}
