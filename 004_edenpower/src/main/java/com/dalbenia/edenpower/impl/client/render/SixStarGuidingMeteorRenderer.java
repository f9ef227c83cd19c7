/*
 * Moves the six-star guiding meteors forward on each client tick, and in each render stage queues
 * one radiant orb per meteor. Each orb sits at the meteor's interpolated position and spin age,
 * and all orbs share fixed inner and outer colours and a culling distance taken from the render
 * distance.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.client.SixStarGuidingClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 六星导引流星的世界渲染，并在客户端 tick 中推进 {@code SixStarGuidingClient}。
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class SixStarGuidingMeteorRenderer {

    // 流星光球的内外层颜色（RGB）
    private static final int[] INNER_COLOR = {140, 92, 0};
    private static final int[] OUTER_COLOR = {255, 226, 140};

    private SixStarGuidingMeteorRenderer() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs after every client tick, so meteor state advances once per tick, separately from
        // rendering.
        SixStarGuidingClient.tick();
    }

    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        List<SixStarGuidingClient.Meteor> meteors = SixStarGuidingClient.meteors();
        // With no meteors the culling distance is never computed.
        if (meteors.isEmpty()) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Render distance in chunks times 16 blocks, then squared. For example, 12 chunks gives
        // 192 blocks and a squared limit of 36,864.
        double distanceSq = mc.options.getEffectiveRenderDistance() * 16.0D;
        distanceSq *= distanceSq;
        for (SixStarGuidingClient.Meteor meteor : meteors) {
            RadiantOrbEffect.collect(event, queue, distanceSq, meteor.renderPos(partialTick),
                    meteor.spinAge(partialTick), INNER_COLOR, OUTER_COLOR);
        }
    }
}
