package com.dalbenia.edenpower.impl.client.active;

import com.dalbenia.edenpower.impl.bootstrap.PetClientFeatureLoader;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.animation.MoBendsCompat;
import com.dalbenia.edenpower.impl.client.render.SelectedSpellHudOverlay;
import com.dalbenia.edenpower.impl.client.render.SoulSplitRenderer;
import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.server.skills.active.AerialSlamActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentRay;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkClient;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.network.CActiveSkillInterruptPayload;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client channel, aim target and cast request state for active skills.
 * The server still authorizes casting.
 */
public final class ActiveSkillClient {

    @Nullable private static String channelId;
    private static int channelRemaining;
    private static int channelTotal;
    private static long animationTicks;
    // Set once the local countdown reaches zero; the channel stays active until the server ends it.
    private static boolean channelAwaitingEnd;
    // Increments whenever a spell-cast visual must not continue across its
    // former channelId, even if a replacement cast reuses the same skill.
    private static long channelRevision;
    // Entity targeted by the current channel; 0 for skills with no entity target.
    private static int channelTargetId = 0;
    /** Server-owned lifecycle position for HUD timing; independent of client-only model ticks. */
    private static int channelElapsed;
    private static boolean channelInterrupted;

    // Cache the current aim target once per client tick so the HUD and send paths
    // see the same consistent value.
    @Nullable private static Entity aimTarget;
    private static Object aimTargetWorld;
    @Nullable private static double[] aimTargetOffset;

    private ActiveSkillClient() {
    }

    /** Server starts or refreshes a spell channel. */
    public static void setChannel(String id, int remainingTicks, int totalTicks, int targetEntityId) {
        // Elapsed ticks are derived when the server sends none: remaining 5 of 20 gives 15, and
        // remaining 0 gives the full 20.
        setChannel(id, remainingTicks, totalTicks, targetEntityId,
                remainingTicks > 0 ? totalTicks - remainingTicks : totalTicks, false);
    }

    /** Server update includes the authoritative lifecycle position used by the HUD progress ring. */
    public static void setChannel(String id, int remainingTicks, int totalTicks, int targetEntityId,
                                  int elapsedTicks, boolean interrupted) {
        // End branch. The id is kept in lowercase, but with no remaining ticks and no awaited end,
        // isChanneling is false. The total is clamped to at least 0, and elapsed is clamped to
        // 0..total.
        if (id == null || remainingTicks <= 0) {
            channelId = id == null ? null : id.toLowerCase(Locale.ROOT);
            channelRemaining = 0;
            channelAwaitingEnd = false;
            channelTotal = Math.max(0, totalTicks);
            channelElapsed = Math.max(0, Math.min(channelTotal, elapsedTicks));
            channelInterrupted = interrupted;
            channelTargetId = 0;
            return;
        }
        String nextId = id.toLowerCase(Locale.ROOT);
        // The revision advances for a new channel, a different skill, or a restart of the same
        // skill (remaining grew). A refresh with equal or fewer ticks keeps the running visual.
        // This is checked before channelId is overwritten.
        if (!isChanneling() || !nextId.equals(channelId) || remainingTicks > channelRemaining) {
            channelRevision++;
            SelectedSpellHudOverlay.onCastStarted(nextId);
        }
        channelId = nextId;
        channelRemaining = remainingTicks;
        channelAwaitingEnd = false;
        // The total is never less than the remaining ticks.
        channelTotal = Math.max(remainingTicks, totalTicks);
        channelElapsed = Math.max(0, Math.min(channelTotal, elapsedTicks));
        // A fresh or refreshed channel is never flagged interrupted; only the end branch carries
        // that flag.
        channelInterrupted = false;
        channelTargetId = targetEntityId;
        MoBendsCompat.channelChanged();
    }

    /** Cast or blocking elapsed ticks as authored by the server lifecycle. */
    public static int channelElapsedTicks() { return channelElapsed; }
    public static int channelTotalTicks() { return channelTotal; }
    public static boolean channelInterrupted() { return channelInterrupted; }
    public static boolean channelAwaitingEnd() { return channelAwaitingEnd; }

    public static boolean isChanneling() {
        // Active while the countdown runs or while the end reported by the server is still
        // awaited.
        return channelId != null && (channelRemaining > 0 || channelAwaitingEnd);
    }

    public static boolean isSustaining() {
        ActiveSkill definition = channelId == null ? null : ActiveSkillRegistry.get(channelId);
        return isChanneling() && definition != null && definition.sustainedChannel();
    }

    /**
     * Returns 0 outside a channel, even if an ended id is still stored.
     */
    public static int channelTargetId() { return isChanneling() ? channelTargetId : 0; }

    @Nullable
    public static String channelingId() {
        return channelId;
    }

    /** Channel progress from 0 to 1 in whole ticks. */
    public static float channelProgress() {
        if (!isChanneling() || channelTotal <= 0) return 0F;
        // For example, remaining 5 of 20 gives 0.75.
        float progress = 1F - (float) channelRemaining / channelTotal;
        return Math.max(0F, Math.min(1F, progress));
    }

    /**
     * Like {@link #channelProgress()} but interpolated with the partial tick;
     * stays at 1 once the local countdown has finished and the server end is awaited.
     */
    public static float channelAnimationProgress(float partialTick) {
        if (!isChanneling() || channelTotal <= 0) return 0F;
        if (channelAwaitingEnd) return 1F;
        // The partial tick is clamped to 0..1. For example, remaining 5 of 20 at partial 0.5 gives
        // 15.5 / 20 = 0.775.
        float elapsed = (channelTotal - channelRemaining) + Math.max(0F, Math.min(1F, partialTick));
        return Math.min(1F, elapsed / channelTotal);
    }

    public static long animationTicks() { return animationTicks; }

    /** Advances when the current spell-cast visual lifecycle must reset. */
    public static long channelRevision() { return channelRevision; }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        boolean paused = minecraft.isPaused();
        tickTimers(paused);
        if (!paused) {
            updateAimTarget();
            MoBendsCompat.tick();
        }
    }

    /** Paused levels do not advance continuous visuals or public cooldown readiness. */
    static void tickTimers(boolean paused) {
        // While paused, cooldowns, the channel countdown and the animation counter all freeze.
        if (paused) return;
        // Visual tick counter for channel animations.
        animationTicks++;
        SpellCooldowns.tick(false);
        if (channelRemaining > 0) {
            channelRemaining--;
            // A countdown reaching zero does not end the channel locally; it switches to awaiting
            // the server.
            if (channelRemaining <= 0) {
                channelRemaining = 0;
                // Keep the channel active until the server reports its end.
                channelAwaitingEnd = true;
            }
        }
    }

    public static void clear() {
        PhasingChargeClient.clear();
        MoBendsCompat.clear();
        animationTicks = 0L;
        // The revision advances even though the channel is cleared, so any running cast visual
        // resets.
        channelRevision++;
        SpellCooldowns.clear();
        channelId = null;
        channelRemaining = 0;
        channelTotal = 0;
        channelAwaitingEnd = false;
        channelElapsed = 0;
        channelInterrupted = false;
        channelTargetId = 0;
        aimTarget = null;
        aimTargetWorld = null;
        aimTargetOffset = null;
    }

    // ---- Aim target: used for cast-state decisions (hasAimTarget, isTargetOutOfRange) ----

    @Nullable
    public static Entity getAimTarget() { return aimTarget; }

    /** Eye-to-target offset captured at the same instant as {@link #aimTarget}; null when absent. */
    @Nullable
    public static double[] getAimTargetOffset() {
        // Returns a copy, so callers cannot alter the cached offset.
        return aimTargetOffset == null ? null : aimTargetOffset.clone();
    }

    public static boolean hasAimTarget() { return aimTarget != null && aimTarget.isAlive(); }

    /** Raycasts for a target the skill accepts within its range and stores it as the aim target. */
    public static boolean hasValidTarget(ActiveSkill definition, int level) {
        Minecraft minecraft = Minecraft.getInstance();
        if (definition == null || minecraft.player == null) return false;
        Entity target = ActiveSkillTargetingHelper.raycastTarget(minecraft.player,
                ActiveSkillTargetingHelper.rangeOrDefault(definition.targetRange(level)),
                candidate -> definition.acceptsCastTarget(minecraft.player, candidate));
        if (target == null) return false;
        // On success the filtered target replaces the aim target. On a miss the previous aim
        // target is left as is, and isTargetOutOfRange then inspects it.
        setAimTarget(minecraft, target);
        return true;
    }

    /** True when there IS an aim target but it is beyond the skill's range.
     *  Used to show the distinct "too far" hint on a dud press instead of the generic "no target". */
    public static boolean isTargetOutOfRange(ActiveSkill definition, int level) {
        Entity target = aimTarget;
        if (definition == null || target == null || !target.isAlive()) return false;
        // Checks whatever aim target was stored last. This may come from the broad unfiltered scan
        // or from an earlier filtered check.
        return !isWithinRange(target, ActiveSkillTargetingHelper.rangeOrDefault(definition.targetRange(level)));
    }

    /** Range check from the local player; false without a player. */
    private static boolean isWithinRange(Entity target, double range) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;
        return ActiveSkillTargetingHelper.isWithinRange(minecraft.player, target, range);
    }

    private static void updateAimTarget() {
        // Scan with the largest range of all targeted skills.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            aimTarget = null;
            aimTargetWorld = null;
            aimTargetOffset = null;
            return;
        }
        // Evict stale targets during world or dimension transitions before scanning the new level.
        if (aimTargetWorld != minecraft.level) {
            aimTargetWorld = minecraft.level;
            aimTarget = null;
        }
        double range = maxTargetingRange();
        // Broad scan without any skill's acceptance filter.
        Entity found = ActiveSkillTargetingHelper.raycastTarget(minecraft.player, range);
        setAimTarget(minecraft, found);
    }

    private static void setAimTarget(Minecraft minecraft, @Nullable Entity found) {
        aimTarget = found;
        if (found == null) {
            aimTargetOffset = null;
        } else {
            // Requires a local player. The offset runs from the eye to the target's bounding box
            // center.
            Vec3 eye = minecraft.player.getEyePosition();
            Vec3 center = found.getBoundingBox().getCenter();
            aimTargetOffset = new double[] {center.x - eye.x, center.y - eye.y, center.z - eye.z};
        }
    }

    /** Maximum range over all targeted skills, or 32 when none declares one. */
    private static double maxTargetingRange() {
        double maxRange = 0;
        for (ActiveSkill skill : ActiveSkillRegistry.all()) {
            if (skill.targeting() != ActiveSkillTargeting.TARGETED) {
                continue;
            }
            // Use per-skill declared ranges at the known level, at least level 1.
            int level = Math.max(1, ClientCache.getSkillLevel(skill.id()));
            maxRange = Math.max(maxRange, ActiveSkillTargetingHelper.rangeOrDefault(skill.targetRange(level)));
        }
        // 32 blocks when no targeted skill yields a positive range.
        return maxRange > 0 ? maxRange : 32.0;
    }

    /** The targeted spell whose reticle owns the shared aim lifecycle, if any. */
    @Nullable
    public static ActiveSkill reticleSkill() {
        // A running channel owns the reticle ahead of the wheel selection.
        String id = isChanneling() ? channelId : SpellWheelLoadout.selectedSkill();
        if (id == null || id.isBlank()) return null;
        id = id.toLowerCase(Locale.ROOT);
        ActiveSkill definition = ActiveSkillRegistry.get(id);
        if (definition == null || !definition.usesAimAssist()) return null;
        // Unlearned or disabled skills show no reticle.
        if (ClientCache.getSkillLevel(id) <= 0 || !ClientCache.isSkillEnabled(id)) return null;
        return definition;
    }

    /**
     * HUD helper: for evaluating whether the weapon reticle should recolor.
     * Channeling takes precedence; otherwise the selected targeted skill applies.
     */
    public static boolean isTargetInCurrentSkillRange() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;
        double activeRange = currentReticleRange();
        return activeRange > 0 && isTargetInCurrentSkillRange(activeRange);
    }

    /** Range of the shared reticle owner, using the same selection precedence as the HUD. */
    public static double currentReticleRange() {
        ActiveSkill definition = reticleSkill();
        if (definition == null) return 0.0D;
        int level = Math.max(1, ClientCache.getSkillLevel(definition.id()));
        // Solar torrent uses its own beam range rather than the declared target range.
        return definition instanceof SolarTorrentActiveSkill solar
                ? solar.range(level)
                : ActiveSkillTargetingHelper.rangeOrDefault(definition.targetRange(level));
    }

    /** Whether the reticle skill would currently hit a target within the given range. */
    public static boolean isTargetInCurrentSkillRange(double range) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || range <= 0) return false;
        ActiveSkill definition = reticleSkill();
        if (definition == null) return false;
        if (definition instanceof SolarTorrentActiveSkill solarTorrent) {
            int level = Math.max(1, ClientCache.getSkillLevel(solarTorrent.id()));
            float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
            return SolarTorrentRay.canHitTarget(
                    minecraft.player, solarTorrent.range(level), partialTick);
        }
        // Optional-lock skills raycast again with their filter and let the skill pick. A pick of
        // the player itself does not count as a hit.
        if (definition.locksOptionalTarget()) {
            Entity high = ActiveSkillTargetingHelper.raycastTarget(minecraft.player, range,
                    candidate -> definition.acceptsCastTarget(minecraft.player, candidate));
            Entity chosen = definition.selectCastTarget(minecraft.player, high);
            return chosen != null && chosen != minecraft.player;
        }
        if (definition.targeting() == ActiveSkillTargeting.FREE) {
            int level = Math.max(1, ClientCache.getSkillLevel(definition.id()));
            float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
            return definition.freeAim(minecraft.player, level, partialTick).target() != null;
        }
        Entity target = aimTarget;
        if (target == null || !target.isAlive()) return false;
        // The aerial slam also needs an accepted target, and it never reports in range while the
        // player is underwater.
        if (definition instanceof AerialSlamActiveSkill
                && (!definition.acceptsAimTarget(minecraft.player, target) || minecraft.player.isUnderWater())) {
            return false;
        }
        return ActiveSkillTargetingHelper.isWithinRange(minecraft.player, target, range);
    }

    /**
     * Casts the spell assigned to a visible HUD slot.
     * Empty or unregistered slots do nothing.
     */
    public static void tryCastSlot(int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || minecraft.screen != null || minecraft.isPaused()
                || SpellWheelClient.isActive()
                || PetClientFeatureLoader.active()) return;
        String id = slotSkillForCasting(slot);
        if (id.isEmpty()) return;
        // Recall takes precedence over shadow lurk and over interrupting a channel.
        if (tryRecall(minecraft, id)) return;
        // While attached, any slot press sends a shadow lurk cast with no target.
        if (ShadowLurkClient.isAttachedPlayer(minecraft.player)) {
            sendCastRequest(minecraft, "shadow_lurk", 0);
            return;
        }
        if (isChanneling()) {
            // A slot press during a channel is an explicit cancellation,
            // not a replacement cast or a cooldown query.
            PacketDistributor.sendToServer(CActiveSkillInterruptPayload.INSTANCE);
            return;
        }
        // Refreshes the aim target, which may be up to a tick old, before the cast decision.
        updateAimTarget();
        tryCastSelected(minecraft, id);
    }

    /**
     * Resolves a wheel slot into a key-activation decision.
     * Invalid entries are ignored instead of falling through to another skill, so assigning one
     * to a hotkey can never unexpectedly change what the key does.
     */
    static String slotSkillForCasting(int slot) {
        String id = SpellWheelLoadout.skillAt(slot);
        // Unregistered ids resolve to empty, so the press does nothing.
        return id.isEmpty() || ActiveSkillRegistry.get(id) == null ? "" : id;
    }

    /** Casts via the main skill key: the selected skill, else the first ready equipped skill. */
    public static void tryCast() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        if (SpellWheelClient.isActive()) return; // the wheel takes over input

        if (tryRecall(minecraft, SpellWheelLoadout.selectedSkill())) return;
        if (ShadowLurkClient.isAttachedPlayer(minecraft.player)) {
            sendCastRequest(minecraft, "shadow_lurk", 0);
            return;
        }
        // With no filled slot, neither an interrupt nor a cast is sent.
        if (SpellWheelLoadout.filledCount() == 0) return;
        if (isChanneling()) {
            PacketDistributor.sendToServer(CActiveSkillInterruptPayload.INSTANCE);
            return;
        }
        // Refresh the aim target before casting.
        updateAimTarget();
        // The fallback search runs only when the selected skill is empty, not equipped,
        // unregistered, unlearned or disabled.
        if (tryCastSelected(minecraft)) return;

        // Selected skill not handled: cast the first ready, in-range equipped skill.
        // Otherwise report the shortest cooldown or a missing/out-of-range target.
        String chosen = null;
        String cooling = null;
        // Starts at MAX_VALUE so the first cooling skill is always recorded; later ones replace it
        // only when strictly shorter.
        int coolingRemaining = Integer.MAX_VALUE;
        boolean hasTargetedSkill = false;
        boolean outOfRangeTarget = false;
        // Registry order, not wheel order, decides which ready skill is cast.
        for (ActiveSkill skill : equippedSkillsForCasting()) {
            String id = skill.id().toLowerCase(Locale.ROOT);
            int skillLevel = ClientCache.getSkillLevel(id);
            if (skillLevel <= 0) continue;
            if (!ClientCache.isSkillEnabled(id)) continue;
            int remaining = SpellCooldowns.getRemainingTicks(id);
            if (remaining > 0) {
                if (remaining < coolingRemaining) {
                    coolingRemaining = remaining;
                    cooling = id;
                }
                continue;
            }
            if (skill.targeting() == ActiveSkillTargeting.TARGETED) {
                hasTargetedSkill = true;
                // A miss leaves the aim target from the broad scan or from an earlier skill in
                // this loop.
                if (!hasValidTarget(skill, skillLevel)) {
                    if (isTargetOutOfRange(skill, skillLevel)) outOfRangeTarget = true;
                    continue; // no valid target for this targeted skill
                }
            }
            chosen = id;
            break;
        }
        if (chosen != null) {
            ActiveSkill chosenDef = ActiveSkillRegistry.get(chosen);
            int targetId = 0;
            // For a targeted pick, the aim target was just set by hasValidTarget for this skill,
            // because the loop breaks right after.
            if (chosenDef != null && chosenDef.targeting() == ActiveSkillTargeting.TARGETED && aimTarget != null) {
                targetId = aimTarget.getId();
            }
            sendCastRequest(minecraft, chosen, targetId);
            return;
        }
        // Hint priority: too far, then no target, then the shortest cooldown.
        if (outOfRangeTarget) {
            minecraft.player.displayClientMessage(Component.translatable("gui.eden_power.active_skill.target_too_far")
                    .withStyle(ChatFormatting.RED), true);
        } else if (hasTargetedSkill && !hasAimTarget()) {
            minecraft.player.displayClientMessage(Component.translatable("gui.eden_power.active_skill.no_target")
                    .withStyle(ChatFormatting.RED), true);
        } else if (cooling != null) {
            SpellCooldowns.showCooldownHint(cooling);
        }
    }

    /** Tries the currently selected skill; true if the press was handled (cast, cooldown or target hint). */
    private static boolean tryCastSelected(Minecraft minecraft) {
        return tryCastSelected(minecraft, SpellWheelLoadout.selectedSkill());
    }

    private static boolean tryCastSelected(Minecraft minecraft, String selectedId) {
        // The selected skill must still be in the wheel loadout.
        if (selectedId.isEmpty()
                || SpellWheelLoadout.indexOf(selectedId) < 0) return false;
        ActiveSkill def = ActiveSkillRegistry.get(selectedId);
        if (def == null) return false;
        int skillLevel = ClientCache.getSkillLevel(selectedId);
        if (skillLevel <= 0) return false;
        if (!ClientCache.isSkillEnabled(selectedId)) return false;
        int remaining = SpellCooldowns.getRemainingTicks(selectedId);
        if (remaining > 0) {
            SpellCooldowns.showCooldownHint(selectedId);
            return true; // handled (don't fall through to other skills)
        }
        if (def.targeting() == ActiveSkillTargeting.TARGETED && !hasValidTarget(def, skillLevel)) {
            minecraft.player.displayClientMessage(Component.translatable(isTargetOutOfRange(def, skillLevel)
                    ? "gui.eden_power.active_skill.target_too_far"
                    : "gui.eden_power.active_skill.no_target")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        int targetId = 0;
        if (def.targeting() == ActiveSkillTargeting.TARGETED && aimTarget != null) {
            targetId = aimTarget.getId();
        }
        sendCastRequest(minecraft, selectedId, targetId);
        return true;
    }

    private static boolean tryRecall(Minecraft minecraft, String id) {
        // A recall is sent with target 0 and without the yaw, offset and charge fields of a normal
        // cast.
        if (!SoulSplitRenderer.canRecall(id)) return false;
        PacketDistributor.sendToServer(new CActiveSkillCastPayload(id, 0));
        return true;
    }

    private static void sendCastRequest(Minecraft minecraft, String id, int targetId) {
        // Requests are dropped without any message while the phasing charge is busy.
        if (minecraft.player == null || PhasingChargeClient.busy()) return;
        ActiveSkill idleRay = ActiveSkillRegistry.get(id);
        // Optional-lock skills replace the caller's target with a fresh filtered raycast at a
        // level of at least 1; no hit sends 0.
        if (idleRay != null && idleRay.locksOptionalTarget()) {
            int reviewedLevel = Math.max(1, ClientCache.getSkillLevel(id));
            Entity high = ActiveSkillTargetingHelper.raycastTarget(minecraft.player,
                    ActiveSkillTargetingHelper.rangeOrDefault(idleRay.targetRange(reviewedLevel)),
                    candidate -> idleRay.acceptsCastTarget(minecraft.player, candidate));
            targetId = high == null ? 0 : high.getId();
        }
        // Only shifting shadows starts a phasing charge and carries its token; other skills send
        // 0.
        int chargeToken = "shifting_shadows".equals(id) ? PhasingChargeClient.begin(minecraft) : 0;
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        // Prepare the local cast visual before sending the request.
        SoulSplitRenderer.prepareCast(id, partialTick);
        PacketDistributor.sendToServer(new CActiveSkillCastPayload(id, targetId,
                MoBendsCompat.bodyYaw(minecraft.player, partialTick),
                MoBendsCompat.offset(minecraft.player, partialTick), chargeToken));
    }

    /** Registered skills that are in the bounded wheel loadout, in registry order. */
    static List<ActiveSkill> equippedSkillsForCasting() {
        // Loadout ids are matched against lowercased registry ids, and the result keeps registry
        // order.
        List<String> loadout = SpellWheelLoadout.boundedSkills();
        if (loadout.isEmpty()) return List.of();
        return ActiveSkillRegistry.all().stream()
                .filter(skill -> loadout.contains(skill.id().toLowerCase(Locale.ROOT)))
                .toList();
    }
}
