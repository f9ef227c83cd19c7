/*
 * Keeps the client's observation progress display, feeding server progress messages into an
 * ObservationProgressView measured against a local tick counter. The counter advances only on
 * unpaused ticks with a player present, and it restarts when the client level object changes,
 * which also clears the view. Tracking resets whenever the player stops scoping or stops using an
 * item, and incoming partial progress is ignored while the player is not scoping.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.codex.domain.CognitionRules;
import com.dalbenia.edenpower.codex.domain.ObservationProgress;
import com.dalbenia.edenpower.codex.domain.ObservationProgressView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/** 本地观测进度展示状态。 */
@EventBusSubscriber(
        modid = com.dalbenia.edenpower.codex.Codex.NAMESPACE, value = Dist.CLIENT)
public final class ClientObservationProgress {
    private static final ObservationProgressView VIEW =
            new ObservationProgressView();
    private static ClientLevel level;
    /**
     * Local clock passed to the view; it is not game time, and pauses do not advance it.
     */
    private static long ticks;

    private ClientObservationProgress() {}

    private static void ensureLevel(final ClientLevel current) {
        if (level == current) return;
        VIEW.clear();
        level = current;
        ticks = 0L;
    }

    public static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        ticks++;
        if (!mc.player.isScoping()) VIEW.resetTracking();
    }

    public static void apply(
            final ObservationProgress progress) {
        final Minecraft mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null) return;
        // Progress strictly between 0 and a full observation is dropped unless the local player is
        // scoping, so a message cannot restart tracking after scoping has stopped; 0 and completed
        // values pass this check.
        if (progress.ticks() > 0 && progress.ticks()
                < CognitionRules.OBSERVATION_TICKS
                && !mc.player.isScoping()) return;
        ObservationProgress display = progress;
        // Translation happens on the client, and the resulting name is cut to MAX_NAME_LENGTH
        // characters.
        if (progress.translateName()) {
            String name = Component.translatable(
                    progress.targetName()).getString();
            if (name.length() > ObservationProgress.MAX_NAME_LENGTH) name = name.substring(0, ObservationProgress.MAX_NAME_LENGTH);
            display = new ObservationProgress(
                    progress.ticks(), name);
        }
        VIEW.apply(display, ticks);
    }

    @SubscribeEvent
    public static void onStopUsingItem(
            final LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof LocalPlayer) VIEW.resetTracking();
    }

    public static int progress() {
        return VIEW.progress(ticks);
    }

    public static boolean full() {
        return VIEW.full(ticks);
    }

    public static String watchingName() {
        return VIEW.watchingName(ticks);
    }

    public static String completedName() {
        return VIEW.completedName(ticks);
    }

    public static long completedAtTick() {
        return VIEW.completedAt();
    }

    public static long currentTick() {
        return ticks;
    }

    public static void clear() {
        VIEW.clear();
        level = null;
        ticks = 0L;
    }
}
