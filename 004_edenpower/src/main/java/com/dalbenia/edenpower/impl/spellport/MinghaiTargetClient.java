/*
 * Keeps warning marks keyed by storm and target UUID, built from received payloads and aged by a
 * client tick counter. receive merges or clears marks, onClientTick advances the counter and
 * prunes expired or invalid marks, and collect draws the live ones through ChannelTargetIndicator.
 * A level change, or logging out, wipes all marks and resets the counter.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.client.render.ChannelTargetIndicator;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 以数据包时间戳维护冥海目标提示，使重复或延迟的数据包不会重置已有预警。 */
public final class MinghaiTargetClient {
    private static final int MAX_MARKS = 128;

    private record Key(UUID storm, UUID target) {
    }

    private record Mark(MinghaiTargetPayload payload, long receivedTick) {
        float age(float partial) {
            // Reads the shared clientTick, so a mark's age stops while the game is paused.
            return MinghaiTargeting.warningAge(clientTick, receivedTick, partial);
        }
    }

    private static final Map<Key, Mark> MARKS = new LinkedHashMap<>();
    private static ClientLevel lastLevel;
    private static long clientTick;

    private static void checkLevel(ClientLevel level) {
        if (lastLevel != level) {
            MARKS.clear();
            clientTick = 0L;
            lastLevel = level;
        }
    }

    /** 合并一次目标同步。 */
    public static void receive(MinghaiTargetPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        checkLevel(level);
        if (level == null || !level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // A negative target id clears every mark of that storm.
        if (payload.targetId() < 0) {
            MARKS.keySet().removeIf(key -> key.storm().equals(payload.storm()));
            return;
        }
        Key key = new Key(payload.storm(), payload.target());
        Mark existing = MARKS.get(key);
        // Equal or older start times are ignored, so a repeated or late packet does not restart a
        // running warning.
        if (existing != null
                && payload.startTime() <= existing.payload().startTime()) {
            return;
        }
        // Removing first moves a refreshed key to the end of the insertion order, so eviction
        // below drops the oldest entry first.
        MARKS.remove(key);
        while (MARKS.size() >= MAX_MARKS) {
            MARKS.remove(MARKS.keySet().iterator().next());
        }
        MARKS.put(key, new Mark(payload, clientTick));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        checkLevel(mc.level);
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        clientTick++;
        MARKS.values().removeIf(mark -> {
            Entity target = mc.level.getEntity(mark.payload().targetId());
            // A target that is not loaded keeps its mark; only an expired warning or a loaded but
            // invalid target removes it.
            return !MinghaiTargeting.warningActive(mark.age(0.0F))
                    || (target != null && !valid(target, mark.payload()));
        });
    }

    private static boolean valid(Entity target, MinghaiTargetPayload mark) {
        return target != null && target.isAlive() && !target.isRemoved()
                && target.getUUID().equals(mark.target());
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** 清除本地提示集合。 */
    public static void clear() {
        MARKS.clear();
        clientTick = 0L;
        lastLevel = null;
    }

    /** 绘制所有当前有效的目标提示。 */
    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        Minecraft mc = Minecraft.getInstance();
        checkLevel(mc.level);
        if (mc.level == null || MARKS.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Mark mark : MARKS.values()) {
            float age = mark.age(partial);
            Entity target = mc.level.getEntity(mark.payload().targetId());
            if (MinghaiTargeting.warningActive(age)
                    && valid(target, mark.payload())) {
                float progress = age / 10.0F;
                // The pulse swings between 0.74 and 1.0.
                float pulse = 0.87F + 0.13F * Mth.sin(age * 0.16F);
                ChannelTargetIndicator.collectTarget(event, queue, target, partial,
                        progress, age, pulse);
            }
        }
    }

    private MinghaiTargetClient() {
    }
}
