/*
 * Tracks a per-player water-walking timer and keeps the player up on a fluid surface while time
 * remains. Each call to tick asks WaterWalkingEffect what is underfoot: solid ground refills the
 * timer, suspension freezes it, and a fluid surface holds the player up for one tick and uses one
 * tick of the timer. The remaining count goes to the client on refills, every 20 ticks and at
 * zero. While journey node E09 is incomplete, the last supported tick, level and position are also
 * stored, so movement on consecutive ticks can record that node.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.network.SWaterWalkPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WaterWalkingManager {
    /**
     * The map is held per player through SpellRuntime and emptied with Map::clear by the scope.
     */
    private static final RuntimeScope.Key<Map<UUID, PlayerState>> STATES =
            new RuntimeScope.Key<>(HashMap::new, Map::clear);
    /**
     * Sync cadence on the countdown: with maxTicks 100, packets go out at 80, 60, 40, 20 and 0
     * remaining.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;

    private static Map<UUID, PlayerState> states(ServerPlayer player) {
        return SpellRuntime.get(player, STATES);
    }

    private WaterWalkingManager() {
    }

    /** Advances the water-walking timer; a non-positive limit clears the player's state. */
    public static void tick(ServerPlayer player, int maxTicks) {
        if (maxTicks <= 0) {
            WaterWalkingEffect.setHolding(player, false);
            clear(player);
            return;
        }
        // A fresh state starts with remaining 0, so fluid gives no support until solid ground has
        // filled the timer once.
        PlayerState state = states(player).computeIfAbsent(player.getUUID(), id -> new PlayerState());
        // The stored suspended flag is passed back in, so the previous tick's result feeds the
        // next resolution.
        WaterWalkingEffect.Support support = WaterWalkingEffect.resolve(player, state.suspended);
        if (support.solidGround()) {
            // Solid ground refills the timer to its full length.
            boolean changed = state.suspended || state.remaining != maxTicks;
            state.suspended = false;
            state.remaining = maxTicks;
            WaterWalkingEffect.setHolding(player, false);
            if (changed) sync(player, maxTicks);
            return;
        }
        if (support.suspend()) {
            // Suspension freezes the timer without granting support.
            state.suspended = true;
            WaterWalkingEffect.setHolding(player, false);
            return;
        }
        state.suspended = false;
        // A NaN surface means no walkable fluid height was found.
        if (Double.isNaN(support.surface()) || !WaterWalkingEffect.canWalkOnFluid(player)
                || state.remaining <= 0) {
            WaterWalkingEffect.setHolding(player, false);
            return;
        }

        WaterWalkingEffect.applySupport(player, support.surface());
        WaterWalkingEffect.setHolding(player, true);
        // The tick is used after support is applied, so maxTicks supported ticks happen before
        // reaching 0.
        state.remaining--;
        // The journey node needs continuous movement over water within the same cast:
        // supported on consecutive ticks, in the same level, moving at most 2 blocks per tick.
        if (!((JourneyData) player.getData(JourneyData.DATA)).completed(JourneyNode.E09)) {
            int epoch = JourneyService.castEpoch(player);
            double dx = player.getX() - state.supportedX;
            double dz = player.getZ() - state.supportedZ;
            double distanceSq = dx * dx + dz * dz;
            boolean waterSurface = player.level().getFluidState(player.blockPosition())
                    .is(FluidTags.WATER);
            if (waterSurface && JourneyLifeService.active(player, "wave_stride", 1)
                    && epoch >= 0 && state.journeyEpoch == epoch
                    && state.supportedLevel == player.level()
                    && state.supportedTick == player.tickCount - 1
                    && distanceSq > 0.0001
                    && distanceSq <= 4.0
                    && !player.getAbilities().flying && !player.isPassenger()
                    && !player.isFallFlying()) {
                JourneyService.record(player, JourneyNode.E09);
            }
            // The reference point is updated on every supported tick, whether or not the node was
            // recorded.
            state.supportedTick = player.tickCount;
            state.journeyEpoch = epoch;
            state.supportedLevel = player.level();
            state.supportedX = player.getX();
            state.supportedZ = player.getZ();
        }
        if (state.remaining == 0 || state.remaining % SYNC_INTERVAL_TICKS == 0) {
            sync(player, state.remaining);
        }
    }

    public static void clear(ServerPlayer player) {
        // peek is used so that clearing never creates an empty map.
        Map<UUID, PlayerState> states = SpellRuntime.peek(player, STATES);
        if (states != null) states.remove(player.getUUID());
    }

    private static void sync(ServerPlayer player, int remaining) {
        PacketDistributor.sendToPlayer(player, new SWaterWalkPayload(remaining));
    }

    private static final class PlayerState {
        int remaining;
        boolean suspended;
        int supportedTick = Integer.MIN_VALUE;
        int journeyEpoch = -1;
        Level supportedLevel;
        double supportedX;
        double supportedZ;
    }
}
