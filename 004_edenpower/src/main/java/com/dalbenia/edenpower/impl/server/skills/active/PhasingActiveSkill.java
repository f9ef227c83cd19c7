/*
 * Defines the shifting-shadows skill: a per-level default value table, a prefab, and value lookups
 * that fall back to those defaults. Its teleport step, `tryCast`, reads the distance from the
 * player's charge session in `PhasingCastManager` and finds a landing spot with
 * `PhasingPlacement`. It then posts a NeoForge teleport event, checks everything again after
 * listeners run, and moves the player with ship hooks placed before and after the teleport.
 * Afterimage packets go to nearby players and to the caster. Any rejection that the player should
 * see shows a translated action-bar message and returns false.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.compat.PhasingSable;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.util.PhasingCharge;
import com.dalbenia.edenpower.network.SPhasingAfterimagePayload;
import com.dalbenia.edenpower.network.SSoulSplitPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 移形换影：蓄力后沿视线方向带自身向前瞬移。 */
public final class PhasingActiveSkill implements ActiveSkill {
    public static final String ID = "shifting_shadows";

    /**
     * Built once and wrapped as unmodifiable. The `LinkedHashMap` keeps keys in insertion order,
     * and `requiredValueKeys` exposes this same key set.
     */
    private static final Map<String, ValueSet> DEFAULTS = defaults();

    private static Map<String, ValueSet> defaults() {
        Map<String, ValueSet> values = new LinkedHashMap<>();
        // Six copies of 15 seconds, so every level has the same cooldown.
        values.put("cooldown_seconds", new ValueSet(Collections.nCopies(6, 15.0f), "skill.eden_power.unit.seconds"));
        List<Float> mana = new ArrayList<>(6);
        // Each level's mana comes from `ActiveSkillScaling` with base 50 and a maximum level of 6;
        // each range comes from `PhasingPath.defaultRange`.
        for (int level = 1; level <= 6; level++)
            mana.add(ActiveSkillScaling.manaForLevel(50.0f, level, 6));
        values.put("mana_cost", new ValueSet(mana, "skill.eden_power.unit.mana"));
        List<Float> distances = new ArrayList<>(6);
        for (int level = 1; level <= 6; level++)
            distances.add(PhasingPath.defaultRange(level));
        values.put("range", new ValueSet(distances, "skill.eden_power.unit.blocks"));
        return Collections.unmodifiableMap(values);
    }

    public static SkillPrefab preset() {
        return new SkillPrefab(true, ID, 6, Collections.nCopies(6, 0),
                Enums.SkillType.IMMUTABLE, "", "eden_power:textures/gui/skills/shifting_shadows.png",
                "skill.eden_power.shifting_shadows.displayName",
                "skill.eden_power.shifting_shadows.description", null, DEFAULTS, null,
                new SkillConfiguration(null, null, null, false, false, false));
    }

    /**
     * Uses the catalog's configured value set when both the skill and the key exist, and the
     * default otherwise, with the level first snapped by `PhasingPath.clampLevel`. Negative
     * results become 0, and NaN or infinite results fall back to the default for the same level.
     */
    private float value(String key, int level) {
        SkillView skill = SkillCatalog.get().getISkill(ID);
        ValueSet configured = skill == null ? null : skill.getValueSet(key);
        int snapped = PhasingPath.clampLevel(level);
        float value = (configured != null ? configured : DEFAULTS.get(key)).getValue(snapped);
        return Float.isFinite(value) ? Math.max(0, value) : DEFAULTS.get(key).getValue(snapped);
    }

    @Override @NotNull public String id() { return ID; }
    @Override public int maximumLevel() { return 6; }
    @Override @NotNull public Set<String> requiredValueKeys() { return DEFAULTS.keySet(); }

    @Override public int cooldownTicks(int level) {
        // Caps the cooldown at 86400 seconds before converting at 20 ticks per second, so the
        // default 15 seconds gives 300 ticks.
        float seconds = Math.min(86400.0f, value("cooldown_seconds", level));
        return Math.round(seconds * 20.0f);
    }

    @Override public float manaCost(int level) { return value("mana_cost", level); }
    /**
     * Rounds up, so a safe range of 7.3 reports 8.
     */
    @Override public int targetRange(int level) { return (int) Math.ceil(range(level)); }
    public double range(int level) { return PhasingPath.safeRange(value("range", level)); }
    public double minimumRange() { return PhasingCharge.minimumRange(); }

    @Override public boolean canCast(@NotNull ServerPlayer player, int level) {
        // A dead, removed or spectating player fails silently. Riding, being ridden or sleeping
        // fails with the "unavailable" message, because `fail` runs only when the mount-and-sleep
        // check is false.
        return player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && (!player.isPassenger() && !player.isVehicle() && !player.isSleeping()
                || fail(player, "unavailable"));
    }

    /**
     * Discards the result of `tryCast`.
     */
    @Override public void cast(@NotNull ServerPlayer player, int level) { tryCast(player, null, level); }

    @Override public boolean tryCast(@NotNull ServerPlayer player, @Nullable Entity ignoredEntity, int level) {
        if (!canCast(player, level)) return false;
        ServerLevel level_ = player.serverLevel();
        Vec3 origin = player.position();
        // The distance comes from the charge session, not from the skill level. It is 0 when the
        // player owns no session, and anything under 0.5 ends the cast without a message.
        double distance = PhasingCastManager.castRange(player);
        if (distance < 0.5) return false;
        PhasingPlacement placement = new PhasingPlacement(player);
        PhasingPlacement.Landing landing = placement.find(player.getLookAngle(), distance);
        if (landing == null) return fail(player, "no_landing");

        Vec3 destination = landing.position();
        // Listeners may cancel the event or change its target, so the destination is re-read from
        // the event afterwards.
        EntityTeleportEvent event = new EntityTeleportEvent(player, destination.x, destination.y, destination.z);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return fail(player, "canceled");
        destination = event.getTarget();
        // The placement state is refreshed after the event. The cast then requires the player to
        // still qualify, be in the same level, be at exactly the original position, and have a
        // destination the placement accepts within the charged distance.
        placement.refresh();
        if (!canCast(player, level) || player.serverLevel() != level_ || !origin.equals(player.position())
                || !placement.accepts(destination, distance)) return fail(player, "no_landing");

        // 事件处理后再次确认蓄力会话仍有效且已就绪。
        if (!PhasingCastManager.canTeleport(player)) return fail(player, "canceled");
        // The afterimage is captured before the teleport, so it records the pre-teleport state.
        SPhasingAfterimagePayload afterimage = new SPhasingAfterimagePayload(SSoulSplitPayload.capture(player, 30));
        PhasingSable ships = placement.ships();
        // The ship destination is resolved once and passed to both hooks around
        // `connection.teleport`, which keeps the current yaw and pitch.
        SoulHomecomingSable.Destination shipDestination = ships.destination(destination);
        ships.beforeTeleport(shipDestination);
        player.connection.teleport(destination.x, destination.y, destination.z, player.getYRot(), player.getXRot());
        ships.afterTeleport(shipDestination);
        // Only fallback landings reset fall distance.
        if (landing.fallback()) player.resetFallDistance();
        // `sendToPlayersNear` excludes the player passed in, so the caster gets the afterimage
        // through a separate call. Nearby players are those within 96 blocks of the origin.
        PacketDistributor.sendToPlayersNear(level_, player, origin.x, origin.y, origin.z, 96, afterimage);
        PacketDistributor.sendToPlayer(player, afterimage);
        // Proficiency is awarded only if the player is still alive after the teleport, but the
        // method returns true either way.
        if (player.isAlive()) SpellProgression.awardProficiency(player, ID);
        return true;
    }

    /**
     * Shows the message key skill.eden_power.shifting_shadows.<reason> on the action bar and
     * always returns false, so callers can write `return fail(...)`.
     */
    private static boolean fail(ServerPlayer player, String reason) {
        player.displayClientMessage(Component.translatable("skill.eden_power." + ID + "." + reason), true);
        return false;
    }
}
