/*
 * Keeps client-side sets of entities carrying a lit soul lantern mark and of bone hand entities.
 * Level join, leave and unload events feed both sets, and setLantern is also called directly. Each
 * event handler and setLantern return early for server-side levels, and the linked sets keep
 * insertion order for iteration. Callers read only through the unmodifiable views, while clear
 * empties everything.
 */
package com.dalbenia.edenpower.impl.util;

import com.dalbenia.edenpower.impl.server.effects.SoulLanternMark;
import com.dalbenia.edenpower.impl.spellport.BoneHandEntity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Indexes renderable marker-effect entities seen by the local client.
 */
@EventBusSubscriber(modid = "eden_power")
public final class ClientEffectTargets {
    private static final Set<LivingEntity> LANTERNS = new LinkedHashSet<>();
    private static final Set<BoneHandEntity> HANDS = new LinkedHashSet<>();
    /**
     * The views wrap the live sets, so callers see later additions and removals but cannot change
     * the sets themselves.
     */
    private static final Set<LivingEntity> LANTERN_VIEW = Collections.unmodifiableSet(LANTERNS);
    private static final Set<BoneHandEntity> HAND_VIEW = Collections.unmodifiableSet(HANDS);

    private ClientEffectTargets() {
    }

    public static Set<LivingEntity> lanterns() {
        return LANTERN_VIEW;
    }

    public static Set<BoneHandEntity> hands() {
        return HAND_VIEW;
    }

    /**
     * Add or remove a client-side lantern mark. Server-side entities and
     * removed entities are never indexed.
     */
    public static void setLantern(LivingEntity target, boolean lit) {
        if (!target.level().isClientSide()) return;
        // Only a lit mark on an entity that is still present is added. An unlit mark or a removed
        // entity takes it out of the set instead.
        if (lit && !target.isRemoved()) LANTERNS.add(target);
        else LANTERNS.remove(target);
    }

    /**
     * LOWEST priority makes this run after join listeners registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof BoneHandEntity hand) HANDS.add(hand);
        // Every living entity entering a client level has its lantern state re-read, so one that
        // is already marked is indexed as it arrives.
        if (event.getEntity() instanceof LivingEntity target) setLantern(target, SoulLanternMark.isLit(target));
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) return;
        LANTERNS.remove(event.getEntity());
        HANDS.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) return;
        // Entries match by level identity, so entities in any other client level stay indexed.
        LANTERNS.removeIf(entity -> entity.level() == event.getLevel());
        HANDS.removeIf(entity -> entity.level() == event.getLevel());
    }

    /**
     * Empties both sets with no level check.
     */
    public static void clear() {
        LANTERNS.clear();
        HANDS.clear();
    }
}
