/*
 * Server-side logic for a skill that keeps a few return points per player and takes the player
 * back to one of them through a short channel followed by a rift. Slot 0 holds the last death
 * point, slot 1 the current spawn and slot 2 the last departure, while further slots are filled
 * through record; how many slots exist depends on the active skill level. beginChannel stores a
 * ChannelWorld snapshot, tickChannel checks it every tick, and finishChannel turns it into an
 * OpenRift at the channel spot; stepping into that rift runs teleport, which moves the player with
 * a shared vehicle, nearby pets and owned horses, then applies the slot cooldown and, for the
 * death point, a short invincibility. Other players who step into an open rift ask its owner for
 * access through clickable chat commands, and decideRiftAccess applies the owner's answer.
 * Transient data sits in one RuntimeState whose maps are keyed by player UUID, and sync pushes
 * slots, cooldowns and damage timers to the client after each change.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.bootstrap.RecentDamageComposition;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.journey.JourneySafetyService;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingCastManager;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.SoulHomecomingChannelRules;
import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftAccess;
import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftEntry;
import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftTiming;
import com.dalbenia.edenpower.network.SSoulHomecomingChannelPayload;
import com.dalbenia.edenpower.network.SSoulHomecomingPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Event handlers are static and subscribe directly, while the instance overrides are the
 * SkillBehavior hooks called with the player's level of this skill.
 */
public class SoulHomecomingEffect extends SkillBehavior {

    public static final String SKILL_ID = "soul_homecoming";
    /**
     * Upper bound on a point name in UTF-16 chars, applied by cleanName before trimming.
     */
    public static final int MAX_NAME_LENGTH = 24;

    public static final String POINTS_VALUE = "points";
    public static final String INVINCIBLE_VALUE = "invincible_seconds";
    public static final String COOLDOWN_VALUE = "cooldown_seconds";

    /**
     * Base and per-level cooldown in seconds, combined in cooldownTicks; level 1 waits 300 s and
     * level 9 waits 300 - 8 * 30 = 60 s.
     */
    public static final int COOLDOWN_SECONDS_BASE = 300;
    public static final int COOLDOWN_SECONDS_PER_LEVEL = 30;

    /**
     * forgetUnusedAnchor scans slots 0 to 8 with a literal 9, so it has to match this count.
     */
    public static final int MAX_POINTS = 9;
    public static final int MAX_LEVEL = 9;
    /**
     * Integer arithmetic gives 500 / 20 = 25 ticks between the start of a channel and the moment
     * it may finish.
     */
    public static final int CHANNEL_TICKS = 20 * 25 / 20;
    /**
     * 200 ticks, 10 seconds at 20 ticks per second, during which a new channel is refused after
     * one was broken off.
     */
    public static final int CHANNEL_INTERRUPT_COOLDOWN_TICKS = 20 * 10;
    public static final int DAMAGE_COOLDOWN_TICKS = 200;

    /**
     * Players within this many blocks of the rift anchor receive the channel stage packets.
     */
    private static final double CHANNEL_BROADCAST_RADIUS = 64.0;
    /**
     * Pets and horses are searched in the player's bounding box grown by these radii before
     * travel.
     */
    private static final double PET_FOLLOW_RADIUS = 32.0;
    private static final double MOUNT_FOLLOW_RADIUS = 32.0;

    /**
     * Per-player maps for invincibility, interrupt cooldowns, active channels and open rifts;
     * entries are keyed by UUID and tickGuestRifts reads other owners' rifts from the same
     * instance.
     */
    private static final class RuntimeState {
        /**
         * Game tick at which death-point invincibility ends, compared with the player's level
         * time.
         */
        final Map<UUID, Long> invincibleUntil = new HashMap<>();
        final Map<UUID, Long> channelInterruptUntil = new HashMap<>();
        /**
         * Players whose invincible window also clears fire and harmful effects every tick; the
         * window ends with invincibleUntil.
         */
        final Set<UUID> cleansingWindows = new HashSet<>();
        /**
         * Last spawn hash sent to the client, so onPlayerTick only resyncs when the spawn actually
         * moves.
         */
        final Map<UUID, Long> spawnSignature = new HashMap<>();
        final Map<UUID, ChannelWorld> activeChannels = new HashMap<>();
        final Map<UUID, OpenRift> openRifts = new HashMap<>();
        /**
         * Highest cast id accepted per player; beginChannel rejects any id not strictly above it.
         */
        final Map<UUID, Long> lastCastIds = new HashMap<>();
        /**
         * Overworld tick of each player's last rift trip, which stops a second trip in the same
         * tick.
         */
        final Map<UUID, Long> lastRiftTravel = new HashMap<>();

        /**
         * Rift accesses are closed before the maps are emptied, since dropping the map entries
         * alone would leave them open.
         */
        void clear() {
            openRifts.values().forEach(OpenRift::close);
            invincibleUntil.clear();
            channelInterruptUntil.clear();
            cleansingWindows.clear();
            spawnSignature.clear();
            activeChannels.clear();
            openRifts.clear();
            lastCastIds.clear();
            lastRiftTravel.clear();
        }
    }

    /**
     * The factory builds the state on first use and clear runs when the scope is reset.
     */
    private static final RuntimeScope.Key<RuntimeState> RUNTIME =
            new RuntimeScope.Key<>(RuntimeState::new, RuntimeState::clear);

    /**
     * state creates the runtime when needed and is used wherever entries are written; peek may
     * return null and its callers check for that, so read-only paths do not create state.
     */
    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }

    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }

    private static RuntimeState peek(MinecraftServer server) {
        return SpellRuntime.peek(server, RUNTIME);
    }

    /**
     * Snapshot taken when a channel starts: where and when it began, the slot, the health and
     * absorption the player must keep, whether the client already asked to finish, and the target
     * point; the movement baseline, journey witness and frame are passed to the helpers that judge
     * later ticks.
     */
    private record ChannelWorld(
            ServerLevel level, double x, double y, double z, long startTick, int slot,
            float health, float absorption, boolean requested, float yaw, long castId,
            SoulHomecomingPoint target, SoulHomecomingChannelRules.Movement movement,
            JourneySafetyService.Witness journeyWitness, SoulHomecomingSable.Frame frame
    ) {}

    /**
     * Per-guest progress at one rift: the entry tracker, whether the guest is approved and
     * standing ready to travel, and a journey witness taken when the owner approved.
     */
    private static final class Visitor {
        final SoulHomecomingRiftEntry.Tracker tracker;
        boolean waitingToTravel;
        JourneySafetyService.Witness journeyApproval;

        Visitor(SoulHomecomingRiftEntry.Tracker tracker) {
            this.tracker = tracker;
        }
    }

    /**
     * A finished channel waiting to be entered: the original channel snapshot, the entry geometry
     * and timing, the access list for guests and the visitors currently tracked.
     */
    private record OpenRift(
            ChannelWorld channel,
            SoulHomecomingRiftEntry entry,
            SoulHomecomingRiftAccess access,
            Map<UUID, Visitor> visitors
    ) {
        /**
         * Called once the rift is consumed, released or its owner is gone, so the access and
         * visitor list stop being used.
         */
        void close() {
            access.close();
            visitors.clear();
        }
    }

    /**
     * Maps the player's bounding box through the channel frame, so rift entry is tested in the
     * same coordinates the rift was placed in.
     */
    private static AABB entryBounds(ChannelWorld world, ServerPlayer player) {
        return SoulHomecomingSable.entryBounds(world.level(), world.frame(), player.getBoundingBox());
    }

    /**
     * A rift stays usable only while every condition holds; any failure makes callers release it.
     */
    private static boolean riftValid(ServerPlayer owner, OpenRift rift) {
        ChannelWorld world = rift.channel();
        // Identity comparison, so a reference to a rift that was replaced or removed no longer
        // counts.
        return state(owner).openRifts.get(owner.getUUID()) == rift
                && owner.server.getPlayerList().getPlayer(owner.getUUID()) == owner
                && owner.isAlive()
                && !owner.isSpectator()
                && owner.serverLevel() == world.level()
                && world.slot() >= 0
                && world.slot() < capacity(owner)
                && !rift.entry().expired(world.level().getGameTime())
                && (world.frame() == null || SoulHomecomingSable.framePose(world.level(), world.frame(), -1F) != null);
    }

    /**
     * The channel holds only while the player stays in place, alive, unhurt and free of the
     * recent-damage timer.
     */
    private static boolean insideChannel(ServerPlayer player, ChannelWorld world) {
        Vec3 relative = SoulHomecomingSable.channelPosition(player, world.frame());
        return relative != null && player.isAlive()
                && !player.isSpectator()
                && player.serverLevel() == world.level()
                && player.getHealth() >= world.health() - 0.01F
                && player.getAbsorptionAmount() >= world.absorption() - 0.01F
                && damageCooldownRemaining(player) == 0L
                && world.movement().inside(
                relative.x, relative.y, relative.z,
                SoulHomecomingChannelRules.calmWater(player), SoulHomecomingChannelRules.ride(player),
                player.level().getGameTime());
    }

    /**
     * state is used here, so the call creates the runtime if it is missing.
     */
    public static boolean isChanneling(ServerPlayer player) {
        return player != null && state(player).activeChannels.containsKey(player.getUUID());
    }

    /**
     * Runs for every player each tick: first their own open rift, then rifts of others they might
     * be visiting, then their active channel.
     */
    @SubscribeEvent
    public static void tickChannel(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        OpenRift rift = state(player).openRifts.get(player.getUUID());
        if (rift != null) {
            ChannelWorld world = rift.channel();
            long now = world.level().getGameTime();
            // Releasing sends the cancel stage and closes access, so the rift disappears for
            // everyone.
            if (!riftValid(player, rift)) {
                releaseRift(player);
            } else if (rift.entry().enter(entryBounds(world, player), now)) {
                teleport(player, world.slot());
            } else if (rift.entry().ready(now)
                    && (now == rift.entry().readyAt() || now % 20L == 0L)) {
                // Once ready, the stage 4 packet is sent on the ready tick and then every 20 ticks
                // so late arrivals still see the rift; the chat hint is shown only once.
                broadcastChannel(player, 4, world);
                PacketDistributor.sendToPlayer(player, channelPayload(player, 4, world));
                if (now == rift.entry().readyAt()) {
                    player.displayClientMessage(Component.translatable(
                            "message.eden_power.soul_homecoming.rift_ready"), true);
                }
            }
        }
        // A player can own a rift and visit others' rifts in the same tick.
        tickGuestRifts(player);

        ChannelWorld world = state(player).activeChannels.get(player.getUUID());
        if (world == null) return;
        // Leaving the spot, taking damage or losing the slot to a lower capacity breaks the
        // channel and starts the interrupt cooldown.
        if (!insideChannel(player, world) || world.slot() >= capacity(player)) {
            endChannel(player);
        } else if (world.requested()
                && world.level().getGameTime() - world.startTick() >= CHANNEL_TICKS) {
            // The client asked to finish early; once 25 ticks have passed the tick completes it
            // with the stored slot and cast id.
            finishChannel(player, world.slot(), world.castId());
        } else if (world.level().getGameTime() - world.startTick() >= 65L) {
            endChannel(player);
        }
    }

    /**
     * Treats the ticking player as a possible guest at every rift owned by someone else.
     */
    private static void tickGuestRifts(ServerPlayer guest) {
        RuntimeState runtime = state(guest);
        if (runtime.openRifts.isEmpty()) return;
        // Iterates a copy because releaseRift and the owner-offline branch remove entries while
        // looping.
        for (OpenRift rift : List.copyOf(runtime.openRifts.values())) {
            ServerPlayer owner = guest.server.getPlayerList().getPlayer(rift.access().owner());
            // A player's own rift is handled in tickChannel, not here.
            if (owner == guest) {
                continue;
            }
            // Owner is offline, so the rift is dropped without the release packets that need a
            // live owner.
            if (owner == null) {
                runtime.openRifts.remove(rift.access().owner(), rift);
                rift.close();
                continue;
            }
            if (!riftValid(owner, rift)) {
                releaseRift(owner);
                continue;
            }
            // A guest who is dead, spectating or in another level is dropped from tracking and
            // must be seen again before entering.
            if (!guest.isAlive() || guest.isSpectator()
                    || guest.serverLevel() != rift.channel().level()) {
                rift.visitors().remove(guest.getUUID());
                continue;
            }
            // Guests that accompanies reports as travelling with the owner are not tracked here.
            if (SoulHomecomingTravel.accompanies(guest, owner)) {
                rift.visitors().remove(guest.getUUID());
                continue;
            }
            Visitor visit = rift.visitors().get(guest.getUUID());
            // The first sighting only seeds the tracker from the current bounds; crossing is
            // judged from the next tick, so standing in the rift already does not count as
            // entering.
            if (visit == null) {
                rift.visitors().put(guest.getUUID(),
                        new Visitor(rift.entry().tracker(entryBounds(rift.channel(), guest))));
                continue;
            }
            long now = rift.channel().level().getGameTime();
            boolean entered = rift.entry().enter(visit.tracker, entryBounds(rift.channel(), guest), now);
            boolean inside = rift.entry().touches(entryBounds(rift.channel(), guest));
            // Stepping out cancels readiness, so an approved guest must walk in again to travel.
            if (!inside) visit.waitingToTravel = false;
            // Crossings before the rift is ready still update the tracker but trigger nothing.
            if (!rift.entry().ready(now)) continue;
            if (entered) {
                // The owner is messaged only when request reports a new request; the guest's
                // approval state is then read back, so a guest approved earlier travels on entry.
                if (rift.access().request(guest.getUUID(), guest.getGameProfile().getName())) {
                    sendAccessRequest(owner, guest, rift);
                }
                if (rift.access().state(guest.getUUID())
                        == SoulHomecomingRiftAccess.State.APPROVED) {
                    visit.waitingToTravel = true;
                }
            }
            // An approved guest who is still standing in the rift also travels, not just one
            // crossing this tick.
            if (visit.waitingToTravel && (entered || inside)) {
                // After a successful trip the guest has left this level, so the remaining rifts
                // are not checked.
                if (teleportGuest(owner, rift.access().instanceId(), guest.getUUID(), entered)) return;
            }
        }
    }

    /**
     * Tells the owner who asked, offers allow and deny as click-to-run commands carrying owner,
     * rift instance and applicant ids, and tells the guest the request went out.
     */
    private static void sendAccessRequest(
            ServerPlayer owner, ServerPlayer guest, OpenRift rift
    ) {
        owner.sendSystemMessage(Component.translatable(
                "message.eden_power.soul_homecoming.access.request", guest.getDisplayName()));
        // The instance id ties the click to this rift, so a click after it closed or was replaced
        // is rejected in decideRiftAccess.
        String command = "/edenpower rift " + owner.getUUID() + " "
                + rift.access().instanceId() + " " + guest.getUUID();
        owner.sendSystemMessage(Component.empty()
                .append(Component.translatable("message.eden_power.soul_homecoming.access.allow")
                        .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        command + " allow"))))
                .append("　")
                .append(Component.translatable("message.eden_power.soul_homecoming.access.deny")
                        .withStyle(style -> style.withColor(ChatFormatting.RED)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        command + " deny")))));
        guest.sendSystemMessage(Component.translatable(
                "message.eden_power.soul_homecoming.access.sent", owner.getDisplayName()));
        // The extra reminder is sent only when takeReminder returns true.
        if (rift.access().takeReminder()) {
            owner.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access.reminder"));
        }
    }

    /**
     * Applies the owner's allow or deny and returns 1 on success or 0 after sending the matching
     * error message; each check below fails with its own message key.
     */
    public static int decideRiftAccess(
            ServerPlayer executor, UUID ownerId, UUID instanceId, UUID applicantId, String action
    ) {
        // Only the rift owner may decide, even with a valid command line.
        if (!executor.getUUID().equals(ownerId)) {
            executor.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access.not_owner"));
            return 0;
        }
        OpenRift rift = state(executor).openRifts.get(ownerId);
        // No rift, or a different instance id, means the clicked request belongs to a rift that no
        // longer exists.
        if (rift == null || !rift.access().instanceId().equals(instanceId)) {
            executor.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access.closed"));
            return 0;
        }
        if (!riftValid(executor, rift)) {
            releaseRift(executor);
            executor.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access.closed"));
            return 0;
        }
        // Decisions are refused until the rift is ready.
        if (!rift.entry().ready(rift.channel().level().getGameTime())) {
            executor.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access.invalid"));
            return 0;
        }
        SoulHomecomingRiftAccess.Result result = rift.access()
                .decide(executor.getUUID(), ownerId, instanceId, applicantId, action);
        // Any result other than approve or deny is reported as processed or invalid and changes
        // nothing here.
        if (result != SoulHomecomingRiftAccess.Result.APPROVED
                && result != SoulHomecomingRiftAccess.Result.DENIED) {
            String key = result == SoulHomecomingRiftAccess.Result.PROCESSED
                    ? "processed" : "invalid";
            executor.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access." + key));
            return 0;
        }
        boolean allow = result == SoulHomecomingRiftAccess.Result.APPROVED;
        ServerPlayer guest = executor.server.getPlayerList().getPlayer(applicantId);
        // An offline applicant is shown by the name stored in the access list.
        Component guestName = guest == null
                ? Component.literal(rift.access().name(applicantId)) : guest.getDisplayName();
        executor.sendSystemMessage(Component.translatable(
                "message.eden_power.soul_homecoming.access." + (allow ? "allowed_owner" : "denied_owner"),
                guestName));
        if (guest != null) {
            Visitor approvedVisit = rift.visitors().get(applicantId);
            // The journey approval is captured only on allow, for a tracked visitor, and only
            // while the channel's owner witness still matches the owner.
            if (allow && approvedVisit != null
                    && rift.channel().journeyWitness().matches(executor)) {
                approvedVisit.journeyApproval = JourneySafetyService.witness(guest);
            }
            guest.sendSystemMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access." + (allow ? "allowed_guest" : "denied_guest"),
                    executor.getDisplayName()));
            // An applicant already standing in the rift travels at once instead of having to step
            // out and back in; crossedNow is false, so teleportGuest checks that they still touch
            // the rift.
            if (allow && guest.isAlive() && !guest.isSpectator()
                    && guest.serverLevel() == rift.channel().level()
                    && rift.entry().touches(entryBounds(rift.channel(), guest))) {
                Visitor visit = rift.visitors().computeIfAbsent(applicantId,
                        id -> new Visitor(rift.entry().tracker(entryBounds(rift.channel(), guest))));
                visit.waitingToTravel = true;
                teleportGuest(executor, instanceId, applicantId, false);
            }
        }
        return 1;
    }

    /**
     * Removes the player as a visitor from every open rift; peek avoids creating state for this
     * cleanup.
     */
    private static void clearGuestTracking(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        if (runtime == null) return;
        for (OpenRift rift : runtime.openRifts.values()) {
            rift.visitors().remove(player.getUUID());
        }
    }

    /**
     * Logout, death and dimension change all drop the player's channel, own rift and visits
     * without an interrupt cooldown.
     */
    @SubscribeEvent
    public static void cleanupLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseChannel(player);
            releaseRift(player);
            clearGuestTracking(player);
            // Only logout forgets the cast id and last trip tick, so a relogging client may start
            // again from low cast ids.
            state(player).lastCastIds.remove(player.getUUID());
            state(player).lastRiftTravel.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void cleanupDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseChannel(player);
            releaseRift(player);
            clearGuestTracking(player);
        }
    }

    @SubscribeEvent
    public static void cleanupDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseChannel(player);
            releaseRift(player);
            clearGuestTracking(player);
        }
    }

    /**
     * The persistent per-player store of points and cooldowns, held as a player data attachment.
     */
    public static SoulHomecomingBox box(ServerPlayer player) {
        return player.getData(SoulHomecomingBox.Registration.DATA);
    }

    public static int capacityOfLevel(int level) {
        return SoulHomecomingBox.capacityOfLevel(level);
    }

    /**
     * Capacity is zero for a null player or, through capacityOfLevel, for whatever level the skill
     * service reports.
     */
    public static int capacity(ServerPlayer player) {
        if (player == null) return 0;
        return capacityOfLevel(SkillStateService.get().getActiveSkillLevel(player, SKILL_ID));
    }

    /**
     * Death-point invincibility: 20 ticks at level 1 plus 10 per extra level, so level 9 gives 100
     * ticks; levels above 9 keep growing.
     */
    public static int invincibleTicks(int level) {
        if (level <= 0) return 0;
        return 20 + (level - 1) * 10;
    }

    /**
     * Levels above MAX_LEVEL are treated as 9; level 1 gives 300 s or 6000 ticks, level 5 gives
     * 180 s or 3600 ticks.
     */
    public static int cooldownTicks(int level) {
        if (level <= 0) return 0;
        int seconds = COOLDOWN_SECONDS_BASE - (Math.min(level, MAX_LEVEL) - 1)
                * COOLDOWN_SECONDS_PER_LEVEL;
        if (seconds < 0) seconds = 0;
        return seconds * 20;
    }

    /**
     * Returns null for a null player or a slot outside capacity, so callers can use the result as
     * an availability test.
     */
    public static SoulHomecomingPoint point(ServerPlayer player, int index) {
        if (player == null || index < 0 || index >= capacity(player)) return null;
        // Slot 0 is the death point, 1 the spawn point, 2 the last departure.
        return switch (index) {
            case 0 -> box(player).get(index);
            case 1 -> spawnPoint(player);
            case 2 -> box(player).lastTeleport();
            default -> box(player).get(index);
        };
    }

    /**
     * Uses the player's set respawn block when its level is loaded, else the overworld shared
     * spawn; both are centred on the block by adding 0.5 to x and z and take the player's current
     * facing.
     */
    private static SoulHomecomingPoint spawnPoint(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        ResourceKey<Level> dimension = rawRespawnDimension(player);
        BlockPos pos = player.getRespawnPosition();
        // A respawn dimension that cannot be loaded falls through to the shared spawn.
        if (dimension != null && pos != null) {
            ServerLevel level = player.server.getLevel(dimension);
            if (level != null) {
                return SoulHomecomingSable.respawn(player,
                        new SoulHomecomingPoint(level.dimension().location(), pos.getX() + 0.5,
                        pos.getY(), pos.getZ() + 0.5, player.getYRot(), player.getXRot(), ""));
            }
        }
        // The shared spawn is returned as is, while the respawn block first passes through
        // SoulHomecomingSable.respawn.
        BlockPos shared = overworld.getSharedSpawnPos();
        return new SoulHomecomingPoint(overworld.dimension().location(),
                shared.getX() + 0.5, shared.getY(), shared.getZ() + 0.5,
                player.getYRot(), player.getXRot(), "");
    }

    @SuppressWarnings("deprecation")
    private static ResourceKey<Level> rawRespawnDimension(ServerPlayer player) {
        return player.getRespawnDimension();
    }

    /**
     * Folds respawn dimension, respawn block, overworld id and shared spawn into one value; a
     * change in any of them changes the hash so syncSpawnIfChanged resends slot 1.
     */
    private static long spawnSignature(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        BlockPos shared = overworld.getSharedSpawnPos();
        BlockPos pos = player.getRespawnPosition();
        ResourceKey<Level> dimension = rawRespawnDimension(player);
        // A fixed non-zero seed and the usual multiply-by-31 mix; missing dimension or position
        // contribute 0.
        long hash = 1125899906842597L;
        hash = 31L * hash + (dimension == null ? 0L : dimension.location().hashCode());
        hash = 31L * hash + (pos == null ? 0L : pos.asLong());
        hash = 31L * hash + overworld.dimension().location().hashCode();
        hash = 31L * hash + shared.asLong();
        return hash;
    }

    /**
     * Called every skill tick; it only sends when the stored signature is missing or differs, and
     * sync stores the new one.
     */
    private static void syncSpawnIfChanged(ServerPlayer player) {
        long signature = spawnSignature(player);
        UUID id = player.getUUID();
        RuntimeState runtime = state(player);
        Long previous = runtime.spawnSignature.get(id);
        if (previous == null || previous != signature) sync(player);
    }

    /**
     * The deadline is compared with the time of the player's current level; no entry means not
     * invincible.
     */
    public static boolean isInvincible(ServerPlayer player) {
        if (player == null) return false;
        RuntimeState runtime = peek(player);
        Long until = runtime == null ? null : runtime.invincibleUntil.get(player.getUUID());
        return until != null && player.level().getGameTime() < until;
    }

    /**
     * Cleansing applies only while the invincible window is still open.
     */
    private static boolean isCleansing(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        return runtime != null && isInvincible(player) && runtime.cleansingWindows.contains(player.getUUID());
    }

    /**
     * Any of the interaction events below ends both invincibility and cleansing at once.
     */
    public static void endInvincibility(ServerPlayer player) {
        if (player == null) return;
        RuntimeState runtime = peek(player);
        if (runtime != null) {
            runtime.invincibleUntil.remove(player.getUUID());
            runtime.cleansingWindows.remove(player.getUUID());
        }
    }

    /**
     * True while the interrupt deadline is still ahead of the current game time.
     */
    public static boolean isChannelInterrupted(ServerPlayer player) {
        if (player == null) return false;
        RuntimeState runtime = peek(player);
        Long until = runtime == null ? null : runtime.channelInterruptUntil.get(player.getUUID());
        return until != null && player.level().getGameTime() < until;
    }

    /**
     * Remaining interrupt ticks, never negative; used for the client packet and the cooldown
     * message.
     */
    public static long channelInterruptRemaining(ServerPlayer player) {
        if (player == null) return 0L;
        RuntimeState runtime = peek(player);
        Long until = runtime == null ? null : runtime.channelInterruptUntil.get(player.getUUID());
        if (until == null) return 0L;
        long remaining = until - player.level().getGameTime();
        return remaining > 0 ? remaining : 0L;
    }

    private static void startChannelInterruptCooldown(ServerPlayer player) {
        if (player == null) return;
        state(player).channelInterruptUntil.put(player.getUUID(),
                player.level().getGameTime() + CHANNEL_INTERRUPT_COOLDOWN_TICKS);
    }

    /**
     * The damage timer lives in RecentDamageComposition; a non-zero value blocks and breaks
     * channels.
     */
    public static long damageCooldownRemaining(ServerPlayer player) {
        return RecentDamageComposition.remainingTicks(player);
    }

    /**
     * Damage during a channel breaks it with the interrupt cooldown; otherwise skill holders are
     * resynced so the client shows the new damage timer.
     */
    public static void onRecentDamageRecorded(ServerPlayer player) {
        boolean channeling = isChanneling(player);
        if (channeling) {
            endChannel(player);
        } else if (capacity(player) > 0) {
            sync(player);
        }
    }

    private static void showChannelInterruptMessage(ServerPlayer player) {
        player.displayClientMessage(Component.translatable(
                "message.eden_power.soul_homecoming.channel_cooldown",
                formatCooldown(channelInterruptRemaining(player))), true);
    }

    /**
     * Clears every map of the server runtime and closes every open rift, not just invincibility.
     */
    public static void clearAllInvincibility(MinecraftServer server) {
        RuntimeState runtime = peek(server);
        if (runtime != null) runtime.clear();
    }

    /**
     * Builds one payload per call: an entry for each slot below capacity that has a point, with
     * remaining and total cooldown, plus the interrupt and damage timers.
     */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        SoulHomecomingBox box = box(player);
        long now = player.level().getGameTime();
        int capacity = capacity(player);
        List<SSoulHomecomingPayload.Entry> entries = new ArrayList<>();
        // Slots without a point, such as an empty death slot, are left out rather than sent as
        // blanks.
        for (int i = 0; i < capacity; i++) {
            SoulHomecomingPoint point = point(player, i);
            if (point == null) continue;
            entries.add(new SSoulHomecomingPayload.Entry(
                    i, SoulHomecomingSable.display(player.server, point),
                    clampTicks(box.cooldownRemaining(i, now)),
                    clampTicks(box.cooldownTotal(i))));
        }
        PacketDistributor.sendToPlayer(player, new SSoulHomecomingPayload(capacity,
                List.copyOf(entries),
                clampTicks(channelInterruptRemaining(player)),
                clampTicks(damageCooldownRemaining(player))));
        // Recording the signature here keeps syncSpawnIfChanged from resending on the next tick.
        state(player).spawnSignature.put(player.getUUID(), spawnSignature(player));
        JourneySafetyService.checkHome(player);
    }

    private static void unavailableTarget(ServerPlayer player) {
        player.displayClientMessage(Component.translatable(
                "message.eden_power.soul_homecoming.target_unavailable"), true);
    }

    /**
     * Lets go of a point's anchor only when nothing else still points at it, so shared anchors
     * stay alive.
     */
    private static void forgetUnusedAnchor(ServerPlayer player, SoulHomecomingPoint candidate) {
        // Only points with an anchor and a zero anchor Y offset are considered; all others return
        // at once.
        if (candidate == null || candidate.sableAnchor() == null
                || candidate.anchorYOffset() != 0.0D) return;
        UUID anchor = candidate.sableAnchor();
        SoulHomecomingBox records = box(player);
        // Slot 2 is read from lastTeleport because that slot is not stored through get.
        for (int slot = 0; slot < 9; slot++) {
            SoulHomecomingPoint stored = slot == 2
                    ? records.lastTeleport() : records.get(slot);
            if (stored != null && anchor.equals(stored.sableAnchor())) return;
        }
        // The active channel and the open rift also keep their target's anchor alive.
        ChannelWorld active = state(player).activeChannels.get(player.getUUID());
        if (active != null && anchor.equals(active.target().sableAnchor())) return;
        OpenRift open = state(player).openRifts.get(player.getUUID());
        if (open != null && anchor.equals(open.channel().target().sableAnchor())) return;
        SoulHomecomingSable.forget(player.server, candidate);
    }

    /**
     * Narrows tick counts for the packet: anything at or below zero becomes 0 and values beyond
     * the int range become Integer.MAX_VALUE.
     */
    private static int clampTicks(long ticks) {
        if (ticks <= 0) return 0;
        return (int) Math.min(Integer.MAX_VALUE, ticks);
    }

    /**
     * Rounds up to whole seconds and shows m:ss from one minute on; 1201 ticks gives 61 s, shown
     * as 1:01, 19 ticks shows 1s and 0 or negative shows 0s.
     */
    public static String formatCooldown(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        if (seconds >= 60L) {
            return (seconds / 60L) + ":" + String.format("%02d", seconds % 60L);
        }
        return seconds + "s";
    }

    /**
     * Only levels with capacity record deaths; the previous death point is looked up first so its
     * anchor can be released.
     */
    @Override
    public void onPlayerDeath(
            LivingDeathEvent event, ServerPlayer player, int lvl, SkillView skill
    ) {
        if (capacityOfLevel(lvl) <= 0) return;
        SoulHomecomingPoint old = box(player).get(0);
        SoulHomecomingPoint point = SoulHomecomingSable.capture(player);
        // The new point is stored before forgetUnusedAnchor runs, otherwise slot 0 would still
        // reference the old anchor and keep it.
        box(player).recordDeath(point);
        forgetUnusedAnchor(player, old);
        sync(player);
    }

    @Override
    public void onIncomingDamage(
            LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill
    ) {
        // While invincible, every incoming damage event is cancelled.
        if (isInvincible(player)) event.setCanceled(true);
    }

    @Override
    public void onEffectApplicable(
            MobEffectEvent.Applicable event, ServerPlayer player, int lvl, SkillView skill
    ) {
        // While invincible, only effects in the HARMFUL category are blocked; neutral and
        // beneficial effects still apply.
        if (!isInvincible(player)) return;
        if (isHarmful(event.getEffectInstance())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Each tick checks for spawn changes, then during a cleansing window puts out fire and strips
     * harmful effects again.
     */
    @Override
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {
        syncSpawnIfChanged(player);
        if (!isCleansing(player)) return;
        player.clearFire();
        clearHarmfulEffects(player);
    }

    /**
     * Attacking, clicking blocks, using items or entities, tossing and crafting each end
     * invincibility early.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) endInvincibility(player);
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) endInvincibility(player);
    }

    /**
     * Logout clears this player's timers and channel; the rift itself is released by the static
     * cleanupLogout handler.
     */
    @Override
    public void onPlayerLogout(
            PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer player, int lvl, SkillView skill
    ) {
        RuntimeState runtime = peek(player);
        if (runtime != null) {
            runtime.invincibleUntil.remove(player.getUUID());
            runtime.cleansingWindows.remove(player.getUUID());
        }
        releaseChannel(player);
        state(player).channelInterruptUntil.remove(player.getUUID());
        state(player).spawnSignature.remove(player.getUUID());
    }

    /**
     * Starts a channel toward a slot and returns false if any check fails; cast ids must rise,
     * then damage, interrupt, slot, cooldown and target checks follow.
     */
    public static boolean beginChannel(ServerPlayer player, int index, long castId) {
        if (player == null || !player.isAlive() || player.isSpectator()
                || ActiveSkillManager.get().isChanneling(player)
                || PhasingCastManager.isPending(player)) return false;
        // The cast id is recorded before the later checks, so a rejected cast id cannot be reused;
        // repeated or older ids are dropped.
        if (castId <= state(player).lastCastIds.getOrDefault(player.getUUID(), 0L)) return false;
        state(player).lastCastIds.put(player.getUUID(), castId);
        long damageRemaining = damageCooldownRemaining(player);
        if (damageRemaining > 0L) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.recent_damage",
                    formatCooldown(damageRemaining)), true);
            // Sync is sent so the client learns the damage timer that caused the refusal.
            sync(player);
            return false;
        }
        if (isChannelInterrupted(player)) {
            showChannelInterruptMessage(player);
            return false;
        }
        if (index < 0 || index >= capacity(player)) return false;
        SoulHomecomingPoint point = point(player, index);
        if (point == null) return false;
        // A slot on cooldown is refused silently here; the message is shown on travel.
        if (box(player).isOnCooldown(index, player.level().getGameTime())) return false;
        // The target must resolve now; an unresolvable point shows the target unavailable message.
        if (SoulHomecomingSable.resolve(player.server, point, true) == null) {
            unavailableTarget(player);
            return false;
        }
        ChannelWorld previous = state(player).activeChannels.get(player.getUUID());
        // Asking for the slot already being channelled leaves that channel running rather than
        // restarting it.
        if (previous != null && previous.slot() == index) return false;
        // Another slot's channel is replaced without an interrupt cooldown, and any open rift is
        // closed, so a player has at most one of either.
        replaceChannel(player);
        releaseRift(player);
        SoulHomecomingChannelRules.stopLowSpeed(player);
        SoulHomecomingPreload.begin(player, point);
        // Position, health, absorption and facing are captured now; insideChannel and the rift
        // placement compare later ticks with them.
        ChannelWorld world = new ChannelWorld(
                player.serverLevel(), player.getX(), player.getY(), player.getZ(),
                player.level().getGameTime(), index, player.getHealth(),
                player.getAbsorptionAmount(), false, player.getYRot(), castId, point,
                new SoulHomecomingChannelRules.Movement(
                        player.getX(), player.getY(), player.getZ(), player.level().getGameTime(),
                        SoulHomecomingChannelRules.ride(player)),
                JourneySafetyService.witness(player), SoulHomecomingSable.frame(player));
        state(player).activeChannels.put(player.getUUID(), world);
        broadcastChannel(player, 0, world);
        PacketDistributor.sendToPlayer(player, channelPayload(player, 0, world));
        return true;
    }

    /**
     * Stores remaining ticks rather than deadlines so restoreCombat can re-base them on the clock
     * at restore time.
     */
    public record CombatSnapshot(long invincibleTicks, long interruptTicks) {}

    /**
     * Invincibility is reported as the ticks left before its deadline, never below 0.
     */
    public static CombatSnapshot snapshotCombat(ServerPlayer player) {
        long now = player.level().getGameTime();
        RuntimeState runtime = peek(player);
        return new CombatSnapshot(Math.max(0L, runtime == null ? 0L
                : runtime.invincibleUntil.getOrDefault(player.getUUID(), 0L) - now),
                channelInterruptRemaining(player));
    }

    /**
     * Drops any channel and rift, then sets invincibility and interrupt timers to the snapshot's
     * remaining ticks from now; zero values leave them cleared.
     */
    public static void restoreCombat(ServerPlayer player, CombatSnapshot snapshot) {
        releaseChannel(player);
        releaseRift(player);
        long now = player.level().getGameTime();
        RuntimeState runtime = state(player);
        runtime.invincibleUntil.remove(player.getUUID());
        runtime.channelInterruptUntil.remove(player.getUUID());
        if (snapshot.invincibleTicks() > 0L) {
            runtime.invincibleUntil.put(player.getUUID(), now + snapshot.invincibleTicks());
        }
        if (snapshot.interruptTicks() > 0L) {
            runtime.channelInterruptUntil.put(player.getUUID(), now + snapshot.interruptTicks());
        }
        sync(player);
    }

    /**
     * Breaks a running channel with the interrupt cooldown; without a channel it does nothing, so
     * no cooldown is started.
     */
    public static void endChannel(ServerPlayer player) {
        if (player == null) return;
        boolean wasChanneling = state(player).activeChannels.containsKey(player.getUUID());
        if (!wasChanneling) return;
        releaseChannel(player);
        if (wasChanneling) {
            startChannelInterruptCooldown(player);
            sync(player);
        }
    }

    /**
     * Ends the channel with stage 1 and no cooldown; endChannel and the cleanup handlers both go
     * through here.
     */
    private static void releaseChannel(ServerPlayer player) {
        if (player == null) return;
        SoulHomecomingPreload.release(player);
        stopChannelBroadcast(player);
    }

    /**
     * Stage 4 packets carry the ticks left until the rift is ready, at least 1; every other stage
     * carries the 25-tick channel length.
     */
    private static SSoulHomecomingChannelPayload channelPayload(
            ServerPlayer player, int stage, ChannelWorld world
    ) {
        OpenRift rift = stage == 4 ? state(player).openRifts.get(player.getUUID()) : null;
        int duration = rift == null ? CHANNEL_TICKS
                : Math.max(1, rift.entry().remaining(world.level().getGameTime()));
        return new SSoulHomecomingChannelPayload(player.getId(), stage,
                world.level().dimension().location(), world.x(), world.y(), world.z(),
                world.yaw(), duration, world.castId(), world.frame());
    }

    /**
     * The cast id must match the running channel so a stale stop cannot cancel a newer cast.
     */
    public static void stopChannelRequest(ServerPlayer player, long castId, boolean reselecting) {
        ChannelWorld channel = state(player).activeChannels.get(player.getUUID());
        if (channel == null || channel.castId() != castId) return;
        // Reselecting swaps the channel out without penalty; a plain stop counts as an
        // interruption.
        if (reselecting) replaceChannel(player);
        else endChannel(player);
    }

    /**
     * Removes the channel and sends stage 5 without the interrupt cooldown.
     */
    private static void replaceChannel(ServerPlayer player) {
        ChannelWorld previous = state(player).activeChannels.remove(player.getUUID());
        if (previous == null) return;
        SoulHomecomingPreload.release(player);
        broadcastChannel(player, 5, previous);
        PacketDistributor.sendToPlayer(player, channelPayload(player, 5, previous));
        forgetUnusedAnchor(player, previous.target());
    }

    /**
     * Closes the player's own rift, sends stage 5 and releases the target's anchor if nothing else
     * uses it.
     */
    private static void releaseRift(ServerPlayer player) {
        OpenRift rift = state(player).openRifts.remove(player.getUUID());
        if (rift == null) return;
        rift.close();
        SoulHomecomingPreload.release(player);
        broadcastChannel(player, 5, rift.channel());
        PacketDistributor.sendToPlayer(player, channelPayload(player, 5, rift.channel()));
        forgetUnusedAnchor(player, rift.channel().target());
    }

    /**
     * Called by the client to finish a channel and also by tickChannel; a true result means a rift
     * was opened.
     */
    public static boolean finishChannel(ServerPlayer player, int index, long castId) {
        if (player == null) return false;
        ChannelWorld channel = state(player).activeChannels.get(player.getUUID());
        if (channel == null || channel.slot() != index || channel.castId() != castId) return false;
        if (!insideChannel(player, channel) || index >= capacity(player)) {
            endChannel(player);
            return false;
        }
        // An early request is remembered by storing a copy with requested set, and tickChannel
        // finishes it after 25 ticks.
        if (channel.level().getGameTime() - channel.startTick() < CHANNEL_TICKS) {
            state(player).activeChannels.put(player.getUUID(), new ChannelWorld(
                    channel.level(), channel.x(), channel.y(), channel.z(), channel.startTick(),
                    channel.slot(), channel.health(), channel.absorption(), true,
                    channel.yaw(), channel.castId(), channel.target(), channel.movement(),
                    channel.journeyWitness(), channel.frame()));
            return false;
        }
        // A slot that went on cooldown during the channel ends it quietly, without an interrupt
        // cooldown.
        if (box(player).isOnCooldown(index, player.level().getGameTime())) {
            releaseChannel(player);
            return false;
        }
        // The channel entry is removed before the rift is stored, so a player never has both at
        // once.
        state(player).activeChannels.remove(player.getUUID());
        long now = channel.level().getGameTime();
        // The ready tick comes from SoulHomecomingRiftTiming using the channel start and the
        // current tick.
        long readyAt = SoulHomecomingRiftTiming.readyAt(channel.startTick(), now);
        // The rift sits at the channel start position and facing, and its entry is seeded from the
        // player's current bounds.
        state(player).openRifts.put(player.getUUID(), new OpenRift(channel,
                new SoulHomecomingRiftEntry(new Vec3(channel.x(), channel.y(), channel.z()),
                        channel.yaw(), readyAt, entryBounds(channel, player)),
                new SoulHomecomingRiftAccess(player.getUUID()), new HashMap<>()));
        SoulHomecomingPreload.begin(player, channel.target());
        // When the rift is already ready, stage 4 and the hint go out now; otherwise tickChannel
        // sends them on the ready tick.
        if (now >= readyAt) {
            broadcastChannel(player, 4, channel);
            PacketDistributor.sendToPlayer(player, channelPayload(player, 4, channel));
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.rift_ready"), true);
        }
        return true;
    }

    /**
     * Centres the broadcast on the frame's current anchor when one resolves, else on the stored
     * channel position, so viewers near a moving frame still receive it.
     */
    private static void broadcastChannel(ServerPlayer player, int stage, ChannelWorld world) {
        if (player == null || world == null) return;
        SoulHomecomingSable.FramePose pose = SoulHomecomingSable.framePose(world.level(), world.frame(), -1F);
        Vec3 anchor = pose == null ? new Vec3(world.x(), world.y(), world.z()) : pose.anchor();
        PacketDistributor.sendToPlayersNear(world.level(), player, anchor.x, anchor.y, anchor.z,
                CHANNEL_BROADCAST_RADIUS, channelPayload(player, stage, world));
    }

    /**
     * Removes the active channel and sends stage 1 to nearby players and the owner.
     */
    private static void stopChannelBroadcast(ServerPlayer player) {
        if (player == null) return;
        ChannelWorld world = state(player).activeChannels.remove(player.getUUID());
        if (world == null) return;
        broadcastChannel(player, 1, world);
        PacketDistributor.sendToPlayer(player, channelPayload(player, 1, world));
        forgetUnusedAnchor(player, world.target());
    }

    /**
     * Owner arrival: stage 2 at the channel spot, then stage 3 at the player's new position.
     */
    private static void completeChannelVisuals(ServerPlayer player, ChannelWorld world) {
        SoulHomecomingPreload.release(player);
        state(player).activeChannels.remove(player.getUUID());
        broadcastChannel(player, 2, world);
        PacketDistributor.sendToPlayer(player, channelPayload(player, 2, world));
        completeArrivalVisuals(player, world);
    }

    /**
     * Stage 3 is built from where the player is now and sent both to players near the arrival and
     * to the player.
     */
    private static void completeArrivalVisuals(ServerPlayer player, ChannelWorld world) {
        SSoulHomecomingChannelPayload arrival = new SSoulHomecomingChannelPayload(player.getId(), 3,
                player.level().dimension().location(), player.getX(), player.getY(),
                player.getZ(), player.getYRot(), CHANNEL_TICKS, world.castId());
        PacketDistributor.sendToPlayersNear(player.serverLevel(), player, player.getX(),
                player.getY(), player.getZ(), CHANNEL_BROADCAST_RADIUS, arrival);
        PacketDistributor.sendToPlayer(player, arrival);
    }

    /**
     * Guest travel re-reads every condition at call time, because it can run from a tick or a
     * command after state changed.
     */
    private static boolean teleportGuest(
            ServerPlayer owner, UUID instanceId, UUID applicantId, boolean crossedNow
    ) {
        // The owner reference is refreshed so an instance that relogged or was replaced is not
        // used.
        owner = owner.server.getPlayerList().getPlayer(owner.getUUID());
        if (owner == null) return false;
        OpenRift rift = state(owner).openRifts.get(owner.getUUID());
        // The rift must still be the same instance, valid, ready and hold approval for this
        // applicant.
        if (rift == null || !rift.access().instanceId().equals(instanceId)
                || !riftValid(owner, rift)
                || !rift.entry().ready(rift.channel().level().getGameTime())
                || rift.access().state(applicantId)
                != SoulHomecomingRiftAccess.State.APPROVED) return false;
        ServerPlayer guest = owner.server.getPlayerList().getPlayer(applicantId);
        // Unless the guest crossed just now, they must still touch the rift.
        if (guest == null || !guest.isAlive() || guest.isSpectator()
                || guest.isRemoved() || guest.serverLevel() != rift.channel().level()
                || (!crossedNow && !rift.entry().touches(entryBounds(rift.channel(), guest)))) return false;
        Visitor visit = rift.visitors().get(applicantId);
        // The guest must be armed to travel and must not be riding along with the owner.
        if (visit == null || !visit.waitingToTravel
                || SoulHomecomingTravel.accompanies(guest, owner)) return false;
        return teleport(guest, owner, rift);
    }

    /**
     * Owner path from tickChannel: requires the rift for that slot to be ready.
     */
    private static boolean teleport(ServerPlayer player, int index) {
        OpenRift rift = state(player).openRifts.get(player.getUUID());
        return rift != null && rift.channel().slot() == index
                && rift.entry().ready(rift.channel().level().getGameTime())
                && teleport(player, player, rift);
    }

    enum TravelResult { CANCELLED, REQUESTED, REDIRECTED }

    /**
     * Not accepted gives CANCELLED; accepted and at the requested spot gives REQUESTED; accepted
     * elsewhere gives REDIRECTED.
     */
    static TravelResult travelResult(boolean accepted, boolean reachedRequestedDestination) {
        if (!accepted) return TravelResult.CANCELLED;
        return reachedRequestedDestination ? TravelResult.REQUESTED : TravelResult.REDIRECTED;
    }

    /**
     * Moves the player, and owner or guest alike, through the rift; owner trips consume the rift
     * and start the slot cooldown, guest trips only log the departure.
     */
    private static boolean teleport(ServerPlayer player, ServerPlayer owner, OpenRift rift) {
        ChannelWorld channel = rift.channel();
        int index = channel.slot();
        boolean ownerTravel = player.getUUID().equals(owner.getUUID());
        // An owner's rift that became invalid or not ready is released even when a guest triggered
        // the call.
        if (!riftValid(owner, rift) || !rift.entry().ready(channel.level().getGameTime())) {
            releaseRift(owner);
            return false;
        }
        if (!player.isAlive() || player.isSpectator() || player.isRemoved()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player
                || player.serverLevel() != channel.level()) return false;
        // The overworld clock is used so the stamp stays comparable wherever the player lands.
        long travelTick = player.server.overworld().getGameTime();
        RuntimeState runtime = state(player);
        if (runtime.lastRiftTravel.getOrDefault(player.getUUID(),
                Long.MIN_VALUE) == travelTick) return false;
        // Guests need approval on every attempt; the owner needs none.
        if (!ownerTravel && rift.access().state(player.getUUID())
                != SoulHomecomingRiftAccess.State.APPROVED) return false;

        SoulHomecomingBox box = box(player);
        SoulHomecomingSable.Destination destination = SoulHomecomingSable.resolve(
                player.server, channel.target(), true);
        // An unresolvable target ends the owner's rift for everyone.
        if (destination == null) {
            unavailableTarget(player);
            releaseRift(owner);
            return false;
        }
        SoulHomecomingPoint point = destination.point();
        long now = player.level().getGameTime();
        // The cooldown is checked again because it may have started after the rift opened.
        if (ownerTravel && box.isOnCooldown(index, now)) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.on_cooldown",
                    formatCooldown(box.cooldownRemaining(index, now))), true);
            releaseRift(player);
            return false;
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, point.dimension());
        ServerLevel target = player.server.getLevel(dimension);
        // A missing target level releases the rift on owner trips; a guest trip only fails.
        if (target == null) {
            if (ownerTravel) releaseRift(owner);
            return false;
        }
        int level = SkillStateService.get().getActiveSkillLevel(player, SKILL_ID);
        boolean deathPoint = index == 0;
        ServerLevel origin = player.serverLevel();
        Entity ridden = player.getVehicle();
        // A ride that cannot be carried unarms the visitor, so the player must walk in again.
        if (!SoulHomecomingTravel.canCarry(player, owner, ridden)) {
            Visitor visit = rift.visitors().get(player.getUUID());
            if (visit != null) visit.waitingToTravel = false;
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.ride_unavailable"), true);
            return false;
        }
        // A vehicle with more than one passenger makes a convoy: every passenger travels together
        // and each must be current and not already moved this tick.
        List<ServerPlayer> convoyPlayers = ridden != null && ridden.getPassengers().size() > 1
                ? ridden.getPassengers().stream().map(ServerPlayer.class::cast).toList() : List.of();
        for (ServerPlayer rider : convoyPlayers) {
            if (rider.server.getPlayerList().getPlayer(rider.getUUID()) != rider
                    || runtime.lastRiftTravel.getOrDefault(rider.getUUID(),
                    Long.MIN_VALUE) == travelTick) return false;
        }
        // The departure is captured before anything moves; it becomes the last-departure point and
        // the rollback target on failure.
        SoulHomecomingPoint departure = SoulHomecomingSable.capture(player);
        SoulHomecomingConvoy convoy = convoyPlayers.isEmpty() ? null : new SoulHomecomingConvoy(player, ridden,
                convoyPlayers.stream().map(rider -> new SoulHomecomingConvoy.Rider(rider,
                                rider == player ? departure : SoulHomecomingSable.capture(rider))).toList());
        // Offset from player to vehicle, used to put the vehicle back in the same relative place
        // if the trip is cancelled.
        Vec3 rideOffset = ridden == null ? Vec3.ZERO : ridden.position().subtract(player.position());
        // Pets and horses are collected at the origin before the player leaves.
        List<TamableAnimal> pets = petsFollowing(player, origin, ridden);
        List<Mob> mounts = mountsFollowing(player, origin, ridden);
        Visitor journeyVisit = rift.visitors().get(player.getUUID());
        JourneySafetyService.Witness journeyGuest = journeyVisit == null ? null : journeyVisit.journeyApproval;
        // Stamps are written before any teleport so nested travel attempts in this tick are
        // refused.
        runtime.lastRiftTravel.put(player.getUUID(), travelTick);
        for (ServerPlayer rider : convoyPlayers) runtime.lastRiftTravel.put(rider.getUUID(), travelTick);
        // The owner's rift is consumed before the move, so it is gone whether or not the trip
        // succeeds.
        if (ownerTravel) {
            runtime.openRifts.remove(owner.getUUID());
            rift.close();
        } else {
            rift.visitors().get(player.getUUID()).waitingToTravel = false;
        }
        // Stage 6 tells each travelling client the destination before the move.
        PacketDistributor.sendToPlayer(player, new SSoulHomecomingChannelPayload(player.getId(), 6,
                point.dimension(), point.x(), point.y(), point.z(), point.yaw(), CHANNEL_TICKS,
                channel.castId()));
        if (convoy != null) {
            for (ServerPlayer rider : convoyPlayers) {
                if (rider != player) {
                    PacketDistributor.sendToPlayer(rider, new SSoulHomecomingChannelPayload(rider.getId(),
                            6, point.dimension(), point.x(), point.y(), point.z(), point.yaw(),
                            CHANNEL_TICKS, channel.castId()));
                }
            }
            // The convoy moves vehicle and riders together; a null arrival rolls every rider back.
            SoulHomecomingConvoy.Arrival arrival = convoy.travel(destination, convoyTransfers(player));
            if (arrival == null) {
                for (SoulHomecomingConvoy.Rider rider : convoy.riders()) {
                    if (rider.player() != player) {
                        failedTravel(rider.player(), owner, false, channel, rider.departure());
                    }
                }
                failedTravel(player, owner, ownerTravel, channel, departure);
                return false;
            }
            // The convoy may settle at a different spot, so later steps use its arrival
            // destination.
            destination = arrival.destination();
            target = destination.level();
            point = destination.point();
            for (SoulHomecomingConvoy.Rider rider : convoy.riders()) {
                if (rider.player() != player) completeConvoyPassenger(rider, channel);
            }
        } else {
            // Single travel: detach from the ride, move the vehicle first, then the player.
            if (!SoulHomecomingTravel.detach(player, ridden)) {
                failedTravel(player, owner, ownerTravel, channel, departure);
                return false;
            }
            Entity arrivedRide = teleportRiddenVehicle(ridden, target, point, destination);
            // When a ride existed but could not be moved, the player remounts it at the origin and
            // the trip fails.
            if (ridden != null && arrivedRide == null) {
                restoreOriginalRide(player, ridden, origin);
                failedTravel(player, owner, ownerTravel, channel, departure);
                return false;
            }
            SoulHomecomingSable.beforeTeleport(player, destination);
            boolean travelAccepted = SoulHomecomingTravel.teleportPlayer(player, target,
                    new Vec3(point.x(), point.y(), point.z()), point.yaw(), point.pitch());
            // Within 0.1 blocks (squared distance 0.01) in the target level counts as reaching the
            // requested point.
            boolean reachedRequestedDestination = player.serverLevel() == target
                    && player.position().distanceToSqr(new Vec3(point.x(), point.y(), point.z())) <= 0.01;
            TravelResult travelResult = travelResult(travelAccepted, reachedRequestedDestination);
            // When the move was refused, the vehicle is brought back to the departure plus its old
            // offset.
            if (travelResult == TravelResult.CANCELLED) {
                restoreTeleportedRide(arrivedRide, origin, departure, rideOffset, ridden, player);
                failedTravel(player, owner, ownerTravel, channel, departure);
                return false;
            }
            if (travelResult == TravelResult.REQUESTED) {
                SoulHomecomingSable.afterTeleport(player, destination);
            } else {
                // When redirected, the actual position becomes the destination, with no anchor,
                // and the vehicle follows there.
                target = player.serverLevel();
                Vec3 redirectedPosition = player.position();
                point = new SoulHomecomingPoint(target.dimension().location(), redirectedPosition.x,
                        redirectedPosition.y, redirectedPosition.z, player.getYRot(), player.getXRot(), "");
                destination = new SoulHomecomingSable.Destination(target, point, null, null);
                SoulHomecomingSable.afterTeleport(player, destination);
                if (arrivedRide != null) {
                    arrivedRide = teleportCompanion(arrivedRide, target, redirectedPosition, destination);
                }
            }
            // The player remounts only a vehicle in the same level within one block.
            if (arrivedRide != null && arrivedRide.level() == player.level()
                    && arrivedRide.position().distanceToSqr(player.position()) <= 1.0) {
                SoulHomecomingTravel.remount(player, arrivedRide, arrivedRide == ridden && player.serverLevel() == origin);
            }
        }
        // Common arrival steps: stop visiting rifts, stop motion and fall damage from the trip.
        clearGuestTracking(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        // The owner's channel visuals complete; a guest drops their own channel and rift and only
        // shows the arrival.
        if (ownerTravel) {
            completeChannelVisuals(player, channel);
        } else {
            releaseChannel(player);
            releaseRift(player);
            completeArrivalVisuals(player, channel);
        }
        // Companions go to free spots around the final point, including after a redirect.
        teleportPets(pets, target, point, destination);
        teleportMounts(mounts, target, point, destination);
        // The journey hook runs only when the player really moved, to another level or more than
        // 1e-4 blocks.
        if (origin != player.serverLevel()
                || player.position().distanceToSqr(
                new Vec3(departure.x(), departure.y(), departure.z())) > 1.0E-8D) {
            JourneySafetyService.arrived(player, owner, index, rift.access(), channel.journeyWitness(), journeyGuest);
        }
        // Guests keep no cooldown; their departure becomes slot 2 and the old slot 2 anchor is
        // released.
        if (!ownerTravel) {
            SoulHomecomingPoint oldDeparture = box.lastTeleport();
            box.setLastTeleport(departure);
            forgetUnusedAnchor(player, oldDeparture);
            sync(player);
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.access.teleported"), true);
            return true;
        }
        // The death point has no cooldown; any other slot waits cooldownTicks at the current skill
        // level.
        int cooldown = deathPoint ? 0 : cooldownTicks(level);
        // The commit stores the departure and cooldown and returns the points it displaced so
        // their anchors can be released.
        SoulHomecomingBox.TeleportCommit commit = box.completeOwnerTeleport(index, departure, now, cooldown);
        forgetUnusedAnchor(player, commit.replacedLast());
        forgetUnusedAnchor(player, commit.consumedDeath());
        // Death-point trips clear fire and harmful effects at once, then open an invincible and
        // cleansing window; other trips clear any leftover window.
        if (deathPoint) {
            player.clearFire();
            clearHarmfulEffects(player);
        }
        int ticks = deathPoint ? invincibleTicks(level) : 0;
        UUID id = player.getUUID();
        if (ticks > 0) {
            runtime.invincibleUntil.put(id, player.level().getGameTime() + ticks);
            runtime.cleansingWindows.add(id);
        } else {
            runtime.invincibleUntil.remove(id);
            runtime.cleansingWindows.remove(id);
        }
        // The channel target's anchor is released only if no stored slot still uses it.
        forgetUnusedAnchor(owner, channel.target());
        sync(player);
        if (deathPoint) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.teleported"), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.teleported_manual",
                    formatCooldown(cooldown)), true);
        }
        return true;
    }

    /**
     * Callbacks the convoy uses to move entities and players, with destinations resolved on the
     * owner's server.
     */
    private static SoulHomecomingConvoy.Transfers convoyTransfers(ServerPlayer owner) {
        return new SoulHomecomingConvoy.Transfers() {
            // Only a free, living vehicle with no passengers is moved; otherwise null tells the
            // convoy it failed.
            @Override public Entity vehicle(Entity entity, SoulHomecomingSable.Destination destination,
                                             Vec3 position) {
                return entity.isAlive() && !entity.isRemoved() && !entity.isPassenger()
                        && entity.getPassengers().isEmpty()
                        ? teleportCompanion(entity, destination.level(), position, destination) : null;
            }
            // Riders still mounted or no longer the current online instance are refused.
            @Override public boolean player(ServerPlayer rider, SoulHomecomingSable.Destination destination) {
                if (!rider.isAlive() || rider.isRemoved() || rider.isPassenger()
                        || rider.server.getPlayerList().getPlayer(rider.getUUID()) != rider) return false;
                SoulHomecomingPoint point = destination.point();
                SoulHomecomingSable.beforeTeleport(rider, destination);
                boolean accepted = SoulHomecomingTravel.teleportPlayer(rider, destination.level(),
                        new Vec3(point.x(), point.y(), point.z()), point.yaw(), point.pitch());
                // The arrival hook receives the planned destination when the rider got there, else
                // the rider's actual position.
                if (accepted) SoulHomecomingSable.afterTeleport(rider,
                        rider.serverLevel() == destination.level()
                                && rider.position().distanceToSqr(new Vec3(point.x(), point.y(), point.z())) <= 0.01
                                ? destination : actual(rider));
                return accepted;
            }
            @Override public SoulHomecomingSable.Destination resolve(SoulHomecomingPoint point) {
                return SoulHomecomingSable.resolve(owner.server, point, true);
            }
            // Builds a destination from where the rider is now, with no anchor.
            @Override public SoulHomecomingSable.Destination actual(ServerPlayer rider) {
                return new SoulHomecomingSable.Destination(rider.serverLevel(), new SoulHomecomingPoint(
                        rider.level().dimension().location(), rider.getX(), rider.getY(), rider.getZ(),
                        rider.getYRot(), rider.getXRot(), ""), null, null);
            }
        };
    }

    /**
     * Convoy passengers other than the traveller are finished like guests: own channel and rift
     * dropped, departure stored as slot 2, arrival shown.
     */
    private static void completeConvoyPassenger(SoulHomecomingConvoy.Rider rider, ChannelWorld channel) {
        ServerPlayer passenger = rider.player();
        clearGuestTracking(passenger);
        releaseChannel(passenger);
        releaseRift(passenger);
        passenger.setDeltaMovement(Vec3.ZERO);
        passenger.resetFallDistance();
        SoulHomecomingBox records = box(passenger);
        SoulHomecomingPoint old = records.lastTeleport();
        records.setLastTeleport(rider.departure());
        forgetUnusedAnchor(passenger, old);
        completeArrivalVisuals(passenger, channel);
        sync(passenger);
        passenger.displayClientMessage(Component.translatable(
                "message.eden_power.soul_homecoming.access.teleported"), true);
    }

    /**
     * Tamed pets of this player within 32 blocks that are free to move and not sitting; the ridden
     * entity is excluded because it travels separately.
     */
    private static List<TamableAnimal> petsFollowing(
            ServerPlayer player, ServerLevel origin, Entity ridden
    ) {
        AABB search = player.getBoundingBox().inflate(PET_FOLLOW_RADIUS);
        return origin.getEntitiesOfClass(TamableAnimal.class, search, pet -> pet != ridden
                && pet.isAlive()
                && !pet.isPassenger()
                && pet.getPassengers().isEmpty()
                && !pet.isOrderedToSit()
                && player.getUUID().equals(pet.getOwnerUUID()));
    }

    /**
     * Each pet gets its own free landing spot near the point.
     */
    private static void teleportPets(
            List<TamableAnimal> pets, ServerLevel target,
            SoulHomecomingPoint point, SoulHomecomingSable.Destination destination
    ) {
        for (TamableAnimal pet : pets) {
            Vec3 spot = landingSpot(target, pet, point);
            teleportCompanion(pet, target, spot, destination);
        }
    }

    /**
     * Moves a free, unridden entity within a level or across levels and returns the arrived
     * entity, or null on failure.
     */
    private static Entity teleportCompanion(
            Entity entity, ServerLevel target, Vec3 spot, SoulHomecomingSable.Destination destination
    ) {
        if (!entity.isAlive() || entity.isRemoved() || entity.isPassenger()
                || !entity.getPassengers().isEmpty()) return null;
        Entity arrived;
        // Within the same level the entity is moved in place, so the returned entity is the same
        // object.
        if (entity.level() == target) {
            if (!entity.teleportTo(target, spot.x, spot.y, spot.z,
                    Set.of(), entity.getYRot(), entity.getXRot())) return null;
            arrived = entity;
        } else {
            // Across levels changeDimension may return a different entity object, which is why
            // callers use the returned value.
            arrived = entity.changeDimension(new DimensionTransition(
                    target, spot, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                    DimensionTransition.DO_NOTHING));
        }
        if (arrived == null) return null;
        if (destination != null) SoulHomecomingSable.afterTeleport(arrived, destination);
        arrived.setDeltaMovement(Vec3.ZERO);
        arrived.resetFallDistance();
        return arrived;
    }

    /**
     * Moves the ridden vehicle to the exact point; it must already be empty, so detach must run
     * first.
     */
    private static Entity teleportRiddenVehicle(
            Entity ridden, ServerLevel target, SoulHomecomingPoint point,
            SoulHomecomingSable.Destination destination
    ) {
        if (ridden == null) return null;
        // Players are never carried as vehicles.
        if (!ridden.isAlive() || ridden.isRemoved() || ridden instanceof ServerPlayer
                || !ridden.getPassengers().isEmpty()) return null;
        return teleportCompanion(ridden, target,
                new Vec3(point.x(), point.y(), point.z()), destination);
    }

    /**
     * Remounts only when both player and vehicle are still in the origin level and the vehicle is
     * alive.
     */
    private static void restoreOriginalRide(
            ServerPlayer player, Entity ridden, ServerLevel origin
    ) {
        if (player.serverLevel() != origin || ridden.level() != origin
                || !ridden.isAlive() || ridden.isRemoved()) return;
        SoulHomecomingTravel.remount(player, ridden, true);
    }

    /**
     * Rollback for a cancelled trip whose vehicle already left.
     */
    private static void restoreTeleportedRide(
            Entity arrivedRide, ServerLevel origin, SoulHomecomingPoint departure,
            Vec3 rideOffset, Entity originalRide, ServerPlayer player
    ) {
        if (arrivedRide == null) return;
        SoulHomecomingSable.Destination back = SoulHomecomingSable.resolve(
                player.server, departure, true);
        // The vehicle is only returned when the departure resolves back into the origin level.
        if (back == null || back.level() != origin) return;
        SoulHomecomingPoint backPoint = back.point();
        Entity restored = teleportCompanion(arrivedRide, origin,
                new Vec3(backPoint.x(), backPoint.y(), backPoint.z()).add(rideOffset), back);
        if (restored != null && player.serverLevel() == origin) {
            SoulHomecomingTravel.remount(player, restored, restored == originalRide);
        }
    }

    /**
     * Shows the failure, puts the player back at their departure and releases anchors held for the
     * trip.
     */
    private static void failedTravel(
            ServerPlayer player, ServerPlayer owner, boolean ownerTravel,
            ChannelWorld channel, SoulHomecomingPoint departure
    ) {
        // On owner trips the rift was already removed, so stage 5 clears its visuals.
        if (ownerTravel) {
            SoulHomecomingPreload.release(owner);
            broadcastChannel(owner, 5, channel);
            PacketDistributor.sendToPlayer(owner, channelPayload(owner, 5, channel));
        }
        player.displayClientMessage(Component.translatable(
                "message.eden_power.soul_homecoming.travel_failed"), true);
        SoulHomecomingSable.restoreAfterFailure(player, departure);
        SoulHomecomingSable.forget(player.server, departure);
        forgetUnusedAnchor(owner, channel.target());
    }

    /**
     * Horses owned by this player within 32 blocks that are free and not leashed; the ridden
     * entity is excluded.
     */
    private static List<Mob> mountsFollowing(
            ServerPlayer player, ServerLevel origin, Entity ridden
    ) {
        AABB search = player.getBoundingBox().inflate(MOUNT_FOLLOW_RADIUS);
        return origin.getEntitiesOfClass(Mob.class, search, mount -> mount != ridden
                && isTravellingMount(player, mount));
    }

    private static boolean isTravellingMount(ServerPlayer player, Mob mount) {
        if (!mount.isAlive() || mount.isPassenger() || !mount.getPassengers().isEmpty()) return false;
        if (mount.isLeashed()) return false;
        LivingEntity rider = mount.getControllingPassenger();
        if (rider != null && !player.equals(rider)) return false;
        // Only AbstractHorse types owned by the player qualify.
        return mount instanceof AbstractHorse horse && player.getUUID().equals(horse.getOwnerUUID());
    }

    private static void teleportMounts(
            List<Mob> mounts, ServerLevel target,
            SoulHomecomingPoint point, SoulHomecomingSable.Destination destination
    ) {
        for (Mob mount : mounts) {
            teleportCompanion(mount, target, landingSpot(target, mount, point), destination);
        }
    }

    /**
     * Looks for a free spot around the point for a companion, leaving the exact block for last at
     * each height.
     */
    private static Vec3 landingSpot(ServerLevel target, Entity entity, SoulHomecomingPoint point) {
        BlockPos base = BlockPos.containing(point.x(), point.y(), point.z());
        AABB bounds = entity.getBoundingBox();
        // Order: the four sides, then the four corners, then the centre.
        int[][] offsets = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {0, 0}
        };
        // Heights tried are the point's block, then one and two below.
        for (int dy = 0; dy >= -2; dy--) {
            for (int[] offset : offsets) {
                BlockPos candidate = base.offset(offset[0], dy, offset[1]);
                double x = candidate.getX() + 0.5D;
                double y = candidate.getY();
                double z = candidate.getZ() + 0.5D;
                // The entity's box is shifted from its current position onto the candidate; for a
                // point at (10.3, 64, -5.7) the first candidate is (11.5, 64, -5.5).
                Vec3 shift = new Vec3(x - entity.getX(), y - entity.getY(), z - entity.getZ());
                if (target.noCollision(entity, bounds.move(shift))) {
                    return new Vec3(x, y, z);
                }
            }
        }
        // When no candidate fits, the exact point is used.
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * Stores the player's current position in a manual slot within capacity.
     */
    public static boolean record(ServerPlayer player, int index) {
        if (player == null) return false;
        if (!SoulHomecomingBox.isManualSlot(index)) return false;
        if (index >= capacity(player)) return false;
        SoulHomecomingPoint old = box(player).get(index);
        SoulHomecomingPoint point = SoulHomecomingSable.capture(player);
        // The new point is stored before the old anchor is checked, otherwise the old anchor would
        // still look in use.
        box(player).setManual(index, point);
        forgetUnusedAnchor(player, old);
        box(player).confirmJourneyRecord(index, JourneyService.survival(player));
        sync(player);
        player.displayClientMessage(Component.translatable(
                "message.eden_power.soul_homecoming.recorded", index + 1), true);
        return true;
    }

    /**
     * Renames a slot; 1 and 2 are refused because they are rebuilt from spawn and the last trip.
     */
    public static boolean rename(ServerPlayer player, int index, String name) {
        if (player == null || index < 0 || index >= capacity(player)) return false;
        if (index == 1 || index == 2) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.rename_fixed_slot"), true);
            return false;
        }
        SoulHomecomingBox box = box(player);
        SoulHomecomingPoint point = point(player, index);
        if (point == null) return false;
        // An empty cleaned name clears the label and shows the cleared message.
        String clean = cleanName(name);
        box.set(index, point.withName(clean));
        box.confirmJourneyName(index, JourneyService.survival(player));
        sync(player);
        JourneySafetyService.namedPoint(player, index);
        if (clean.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.rename_cleared", index + 1), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_homecoming.renamed", clean), true);
        }
        return true;
    }

    /**
     * Drops ISO control characters, keeps at most 24 chars, then trims; "  Home\n" becomes "Home"
     * and null becomes "".
     */
    private static String cleanName(String name) {
        if (name == null) return "";
        StringBuilder builder = new StringBuilder(name.length());
        // The cap counts characters before trimming, so a trimmed result may be shorter than 24.
        for (int i = 0; i < name.length() && builder.length() < MAX_NAME_LENGTH; i++) {
            char c = name.charAt(i);
            if (Character.isISOControl(c)) continue;
            builder.append(c);
        }
        return builder.toString().trim();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    /**
     * A respawn ends any invincible window before refreshing the client.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RuntimeState runtime = state(player);
            runtime.invincibleUntil.remove(player.getUUID());
            runtime.cleansingWindows.remove(player.getUUID());
            refresh(player);
        }
    }

    /**
     * Only changes to this skill cause a resync.
     */
    public static void onLevelChange(SkillChange event) {
        if (!SKILL_ID.equals(event.skillId())) return;
        if (event.player() == null) return;
        sync(event.player());
    }

    public static void onToggle(SkillChange event) {
        if (!SKILL_ID.equals(event.skillId())) return;
        if (event.player() == null) return;
        sync(event.player());
    }

    public static void refresh(ServerPlayer player) {
        if (player == null) return;
        sync(player);
    }

    /**
     * A null instance counts as not harmful.
     */
    private static boolean isHarmful(MobEffectInstance instance) {
        if (instance == null) return false;
        return instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL;
    }

    /**
     * Collects harmful effects first and removes them afterwards so the active effect collection
     * is not changed while it is iterated.
     */
    private static void clearHarmfulEffects(ServerPlayer player) {
        List<Holder<MobEffect>> harmful = null;
        for (MobEffectInstance instance : player.getActiveEffects()) {
            if (!isHarmful(instance)) continue;
            if (harmful == null) harmful = new ArrayList<>();
            harmful.add(instance.getEffect());
        }
        if (harmful == null) return;
        for (Holder<MobEffect> effect : harmful) {
            player.removeEffect(effect);
        }
    }
}
