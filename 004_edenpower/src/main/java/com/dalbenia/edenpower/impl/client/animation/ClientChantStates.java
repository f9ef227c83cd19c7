/*
 * Answers, per client player, which chant timeline applies. The local player gets a live view over
 * ActiveSkillClient, and other players get a Remote countdown stored from channel packets. receive
 * creates or stops remote entries, while tick and the leave event prune them along with
 * MoBendsCompat caches. view filters out dead, removed or other-level players and expired
 * countdowns, so callers get null instead of stale state.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.network.SActiveSkillChannelPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-channel source of truth. The local player's timeline comes from ActiveSkillClient; remote
 * players use their server packet to seed a matching countdown that is dropped once it expires.
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class ClientChantStates {

    /**
     * Keyed by player instance. Entries are removed by tick, onLeave and clear.
     */
    private static final Map<AbstractClientPlayer, ChantTimeline.Remote> REMOTE = new HashMap<>();
    /**
     * Each start packet takes the next value, so a recast of the same skill still reads as a new
     * cast to the posing code.
     */
    private static long revision;

    /**
     * Every call reads ActiveSkillClient at call time, and progress ignores its now argument.
     */
    private static final ChantTimeline.View LOCAL = new ChantTimeline.View() {
        @Override public String skillId() { return ActiveSkillClient.channelingId(); }
        @Override public boolean channeling() { return ActiveSkillClient.isChanneling(); }
        @Override public long revision() { return ActiveSkillClient.channelRevision(); }
        @Override public int total() { return ActiveSkillClient.channelTotalTicks(); }
        @Override public int elapsed() { return ActiveSkillClient.channelElapsedTicks(); }
        @Override public boolean interrupted() { return ActiveSkillClient.channelInterrupted(); }
        @Override public float progress(long now, float partial) {
            return ActiveSkillClient.channelAnimationProgress(partial);
        }
    };

    private ClientChantStates() { }

    public static ChantTimeline.View view(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        // Dead or removed players, and players in a level other than the client's, have no
        // timeline.
        if (player == null || !player.isAlive() || player.isRemoved() || player.level() != mc.level) {
            return null;
        }
        if (player == mc.player) return LOCAL;
        ChantTimeline.Remote state = REMOTE.get(player);
        // Expired entries are hidden here but stay in the map until tick removes them.
        return state == null || state.expired(ActiveSkillClient.animationTicks()) ? null : state;
    }

    public static boolean isChanneling(AbstractClientPlayer player) {
        ChantTimeline.View state = view(player);
        return state != null && state.channeling();
    }

    /** Iterates the tracked remote players and their chant timelines. */
    public static void forEachRemote(BiConsumer<AbstractClientPlayer, ChantTimeline.View> action) {
        REMOTE.forEach(action);
    }

    /**
     * Packets about the local player are ignored, since its timeline comes from ActiveSkillClient.
     */
    public static void receive(int casterId, SActiveSkillChannelPayload channel) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null
                || !(mc.level.getEntity(casterId) instanceof AbstractClientPlayer player)
                || player == mc.player
                || !player.isAlive() || player.isRemoved()) {
            return;
        }
        long now = ActiveSkillClient.animationTicks();
        // A start packet, meaning positive remaining and a non-blank id, replaces any earlier
        // countdown for that player.
        if (channel.remainingTicks() > 0 && !channel.id().isBlank()) {
            REMOTE.put(player, new ChantTimeline.Remote(channel.id(), channel.remainingTicks(),
                    channel.totalTicks(), ++revision, now));
            return;
        }

        // Anything else is a stop. It applies only if it names the tracked skill, so a late stop
        // for an earlier skill cannot end a newer chant.
        ChantTimeline.Remote state = REMOTE.get(player);
        if (state != null && state.skillId().equals(channel.id())) {
            state.stop(channel.elapsedTicks(), channel.interrupted(), now);
        }
    }

    public static void tick() {
        if (REMOTE.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        long now = ActiveSkillClient.animationTicks();
        // Players that left the level, were removed or died also lose their MoBends animation
        // state. Other entries go only once expired.
        REMOTE.entrySet().removeIf(entry -> {
            AbstractClientPlayer player = entry.getKey();
            if (player.level() != level || player.isRemoved() || !player.isAlive()) {
                MoBendsCompat.remove(player);
                return true;
            }
            return entry.getValue().expired(now);
        });
    }

    public static void clear() {
        REMOTE.clear();
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only players leaving a client-side level are handled.
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof AbstractClientPlayer player) {
            REMOTE.remove(player);
            MoBendsCompat.remove(player);
        }
    }

    /** Remove all animation-owner caches when a client level unloads. */
    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) MoBendsCompat.clear();
    }
}
