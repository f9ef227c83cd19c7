/*
 * Tracks a clamped stack counter and a set of meteors that each follow a target entity and fall
 * onto its head. acceptMeteor stores a meteor from a payload, replacing any meteor with the same
 * id. tick steps each meteor forward one game tick at a time until it reaches the level's current
 * time, and removes it once it lands or its target is gone. The renderer reads meteors() and
 * interpolates between the previous and current positions. A change of level drops meteors but
 * keeps the stack count.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.network.SSixStarGuidingMeteorPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SixStarGuidingClient {
    public static final int MAX_STACKS = 6;
    private static final double FALL_SPEED = 0.24;
    private static int stacks = 0;
    private static final List<Meteor> METEORS = new ArrayList<>();
    private static ClientLevel currentLevel;

    private SixStarGuidingClient() {}

    public static void setStacks(int value) {
        // Out-of-range values are pinned, for example 9 becomes 6 and -1 becomes 0.
        stacks = Mth.clamp(value, 0, MAX_STACKS);
    }

    public static int stacks() { return stacks; }

    public static void acceptMeteor(SSixStarGuidingMeteorPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        bindLevel(level);
        METEORS.removeIf(existing -> existing.id == payload.meteorId());
        // The payload's game time becomes the meteor's clock, so the next tick catches it up from
        // that moment.
        METEORS.add(new Meteor(payload.meteorId(), payload.targetId(), payload.stateGameTime(), payload.start(), payload.delayTicks()));
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Without a level, meteors are dropped but stacks are kept, unlike clear().
            clearMeteors();
            currentLevel = null;
            return;
        }
        bindLevel(level);
        Iterator<Meteor> iterator = METEORS.iterator();
        while (iterator.hasNext()) {
            // advanceTo returns true when the meteor has landed or lost its target.
            if (iterator.next().advanceTo(level, level.getGameTime())) iterator.remove();
        }
    }

    public static List<Meteor> meteors() { return METEORS; }

    /**
     * The full reset, including stacks.
     */
    public static void clear() {
        stacks = 0;
        clearMeteors();
        currentLevel = null;
    }

    public static void clearMeteors() {
        METEORS.clear();
    }

    private static void bindLevel(ClientLevel level) {
        if (currentLevel == level) return;
        clearMeteors();
        currentLevel = level;
    }

    public static final class Meteor {
        final int id;
        final int targetId;
        private final Vec3 start;
        private final int delay;
        /**
         * The previous tick's position, kept so rendering can interpolate toward pos.
         */
        private Vec3 prevPos;
        private Vec3 pos;
        private int age;
        private long stateGameTime;

        Meteor(int id, int targetId, long stateGameTime, Vec3 start, int delay) {
            this.id = id;
            this.targetId = targetId;
            this.stateGameTime = stateGameTime;
            this.start = start;
            this.delay = delay;
            this.prevPos = start;
            this.pos = start;
        }

        public Vec3 renderPos(float partialTick) {
            return prevPos.lerp(pos, partialTick);
        }

        public float spinAge(float partialTick) {
            return age + partialTick;
        }

        /**
         * If the target time is behind, the clock is snapped back without moving the meteor.
         * Otherwise one tickOnce runs per missing tick; for example, a clock 5 ticks behind runs 5
         * steps in one call and stops at the first step that finishes.
         */
        boolean advanceTo(ClientLevel level, long targetGameTime) {
            if (targetGameTime < stateGameTime) stateGameTime = targetGameTime;
            while (stateGameTime < targetGameTime) {
                stateGameTime++;
                if (tickOnce(level)) return true;
            }
            return false;
        }

        // Follows the target and descends onto the top of its bounding box; finishes when the target is gone.
        private boolean tickOnce(ClientLevel level) {
            // Copied first, so interpolation covers this tick even when the meteor finishes during
            // it.
            prevPos = pos;
            Entity entity = level.getEntity(targetId);
            if (!(entity instanceof LivingEntity target) || target.isRemoved() || !target.isAlive()) return true;
            age++;
            // For the first delay ticks the meteor does not move; age only counts ticks with a
            // living target.
            if (age <= delay) return false;
            double elapsed = age - delay;
            double top = targetTop(target);
            // Example: with start.y 80, delay 10 and age 15, elapsed is 5 and y is 80 - 5 × 0.24 =
            // 78.8.
            double y = start.y - elapsed * FALL_SPEED;
            if (y <= top) {
                // Landing clamps the meteor to the top of the target instead of letting it pass
                // below, and ends it.
                pos = new Vec3(target.getX(), top, target.getZ());
                return true;
            }
            // x and z follow the target every tick; only y comes from the start height.
            pos = new Vec3(target.getX(), y, target.getZ());
            return false;
        }

        private static double targetTop(LivingEntity target) {
            // The top is the entity's feet y plus its bounding-box height.
            return target.getY() + target.getBbHeight();
        }
    }
}
