/*
 * Turns the interpolated orb snapshot into radiant-orb effect entries for each render stage. It
 * returns early when there is no level or no orbs, derives a squared distance cutoff from the
 * render distance, and hands every orb's centre, spin and colours to RadiantOrbEffect.collect with
 * the shared queue.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.client.PechCurseClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Collects the client-side Pech Curse orbs into the radiant-orb effect.
 */
public final class PechCurseOrbRenderer {
    /** Collects each Pech Curse orb within render distance onto the shared {@link EffectQueue}. */
    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        List<PechCurseClient.PechCurseOrb> orbs = PechCurseClient.snapshot(partialTick);
        if (orbs.isEmpty()) return;
        // Render distance is in chunks, so multiplying by 16 gives blocks: 12 chunks is 192
        // blocks, which makes the squared cutoff 36864.
        double renderDistance = mc.options.getEffectiveRenderDistance() * 16.0D;
        double maxDistanceSq = renderDistance * renderDistance;
        for (PechCurseClient.PechCurseOrb orb : orbs) {
            RadiantOrbEffect.collect(event, queue, maxDistanceSq, orb.center(), orb.spin(),
                orb.innerColor(), orb.outerColor());
        }
    }

    private PechCurseOrbRenderer() {}
}
