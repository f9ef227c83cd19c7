/*
 * Gates skill-release callbacks so the "soul_split" key fires once per hold: withKey passes other
 * ids straight through and records this one, and tick forgets the record once the key is up or the
 * client level changes.
 */
package com.dalbenia.edenpower.impl.client.active;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * 离体按键输入闸门：同一按键按住期间只触发一次释放，松开或客户端世界切换后复位；
 * 其余技能按键直接放行。
 */
public final class SoulSplitInput {

    private static KeyMapping held;
    private static ClientLevel world;

    /** 每客户端 tick 检查世界切换并在按键松开后清空残留点击。 */
    public static void tick(Minecraft mc) {
        if (world != mc.level) {
            held = null;
            world = mc.level;
        }
        if (held != null && !held.isDown()) {
            // Draining queued clicks stops a press buffered during the hold from triggering a
            // second release.
            while (held.consumeClick()) {
            }
            held = null;
        }
    }

    /** 包装一次被拦截的输入事件的释放临界区。 */
    public static void withKey(KeyMapping key, String id, Runnable release) {
        if (!"soul_split".equals(id)) {
            release.run();
            return;
        }
        if (held == key) {
            return;
        }
        held = key;
        release.run();
    }

    private SoulSplitInput() {}
}
