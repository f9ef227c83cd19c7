/*
 * Whether a channel's cooldown is reported to clients: not at all, or to the owning player.
 */
package com.dalbenia.edenlib.api.damage;

/** 客户端对账模式；默认由服务端通知拥有者。 */
public enum ClientSyncMode {
    NONE,
    OWNER
}
