/*
 * Holds one active channel: skill, level, total duration, optional locked target, dimension, a
 * deferred cooldown, mana paid and an epoch value. The constructor validates them all and throws
 * on any bad value. Timing is delegated to a ChannelClock built from the start tick and
 * totalTicks, and elapsedTicks and advance just forward to it. Every field is final, so a session
 * never changes after it is built.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.spell.ChannelClock;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** 一段活动引导会话。 */
public final class ChannelSession {
    public final String skillId;
    public final int level;
    public final int totalTicks;
    public final int targetEntityId;
    public final UUID targetUuid;
    public final ResourceKey<Level> dimension;
    public final int deferredCooldown;
    public final float paidMana;
    public final int journeyEpoch;
    private final ChannelClock clock;

    public ChannelSession(String skillId, int level, int totalTicks, int targetEntityId, UUID targetUuid,
            ResourceKey<Level> dimension, int deferredCooldown, float paidMana, int journeyEpoch,
            long startedGameTick) {
        this.skillId = Objects.requireNonNull(skillId);
        this.level = level;
        this.totalTicks = totalTicks;
        this.targetEntityId = targetEntityId;
        this.targetUuid = targetUuid;
        this.dimension = Objects.requireNonNull(dimension);
        this.deferredCooldown = deferredCooldown;
        // Target id and UUID must come together: NO_TARGET requires a null UUID, and any other id
        // requires a UUID. journeyEpoch may be -1 but nothing lower.
        if (skillId.isBlank() || level <= 0 || totalTicks <= 0 || deferredCooldown < 0
                || !Float.isFinite(paidMana) || paidMana < 0f
                || journeyEpoch < -1 || (targetEntityId == CastTargets.NO_TARGET) != (targetUuid == null)) {
            throw new IllegalArgumentException("吟唱会话参数非法");
        }
        this.paidMana = paidMana;
        this.journeyEpoch = journeyEpoch;
        this.clock = new ChannelClock(startedGameTick, totalTicks);
    }

    public int elapsedTicks() {
        return clock.elapsed();
    }

    /**
     * Returns the clock's result unchanged.
     */
    public boolean advance(long gameTick, boolean useGameClock) {
        return clock.advance(gameTick, useGameClock);
    }
}
