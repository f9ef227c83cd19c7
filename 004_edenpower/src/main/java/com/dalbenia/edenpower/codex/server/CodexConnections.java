/*
 * Forwards codex events and damage queries to one Facts and one DamagePolicy installed through
 * bind. Until bind runs, every event method does nothing and both damage queries answer false, so
 * callers need no null checks of their own. Captured and released entity data is copied before it
 * reaches Facts, so the receiver holds its own tag rather than the caller's.
 */
package com.dalbenia.edenpower.codex.server;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** 图鉴组合根的事件视图。 */
public final class CodexConnections {
    private static Facts facts;
    private static DamagePolicy damage;

    private CodexConnections() {
    }

    /**
     * A second call throws even with the same arguments, because the guard tests only facts; null
     * arguments are rejected by requireNonNull.
     */
    public static synchronized void bind(Facts newFacts, DamagePolicy newDamage) {
        if (facts != null) throw new IllegalStateException("图鉴组合不可重复装配");
        facts = Objects.requireNonNull(newFacts);
        damage = Objects.requireNonNull(newDamage);
    }

    /**
     * True only for a non-null player who is in neither creative nor spectator mode.
     */
    public static boolean survival(ServerPlayer player) {
        return player != null && !player.isCreative() && !player.isSpectator();
    }

    public static void ready(ServerPlayer player) {
        if (facts != null) facts.ready(player);
    }

    public static void changed(ServerPlayer player, ResourceLocation mobId) {
        if (facts != null) facts.changed(player, mobId);
    }

    public static void captured(ServerPlayer player, ResourceLocation mobId, CompoundTag data, UUID tamed) {
        if (facts != null) facts.captured(player, mobId, data.copy(), tamed);
    }

    public static void released(ServerPlayer player, ResourceLocation mobId, CompoundTag data, UUID tamed) {
        if (facts != null) facts.released(player, mobId, data.copy(), tamed);
    }

    public static void rulesChanged(MinecraftServer server) {
        if (facts != null) facts.rulesChanged(server);
    }

    /**
     * With no policy bound, both queries return false, so every damage source counts as neither
     * fixed nor settled.
     */
    public static boolean fixedDamage(DamageSource source) {
        return damage != null && damage.fixed(source);
    }

    public static boolean settledDamage(DamageSource source) {
        return damage != null && damage.settled(source);
    }

    public interface Facts {
        void ready(ServerPlayer player);
        void changed(ServerPlayer player, ResourceLocation mobId);
        void captured(ServerPlayer player, ResourceLocation mobId, CompoundTag entityData, UUID entity);
        void released(ServerPlayer player, ResourceLocation mobId, CompoundTag ownerData, UUID entity);
        void rulesChanged(MinecraftServer server);
    }

    public interface DamagePolicy {
        boolean fixed(DamageSource source);
        boolean settled(DamageSource source);
    }
}
