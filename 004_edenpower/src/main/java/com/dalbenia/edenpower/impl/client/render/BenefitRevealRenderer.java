/*
 * Client side of the treasure reveal. accept feeds server payloads into a single static View whose
 * Assembly collects encoded block positions. tick advances the client clock, ends stale views and
 * sends retry requests for missing positions. render outlines the mantle reveal positions, and the
 * treasure positions once their assembly is ready. The operation codes are handled as follows: 0
 * opens a session, 1 adds a page, 2 ends a session, 3 removes positions, 4 terminates and 5 keeps
 * the session alive. All of this state is static and shared by the three handlers, and logout
 * resets it.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.benefits.BenefitRevealProtocol;
import com.dalbenia.edenpower.impl.benefits.BenefitRevealSessions;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;
import com.dalbenia.edenpower.impl.client.render.mantle.ClientMantleReveal;
import com.dalbenia.edenpower.network.treasure.CTreasureRevealRetryPayload;
import com.dalbenia.edenpower.network.treasure.STreasureRevealPayload;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class BenefitRevealRenderer {
    /**
     * Sampled only at UV (0.5, 0.5), so a single texel tints the outline mask.
     */
    private static final ResourceLocation MASK_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");

    private static final class View {
        final BenefitRevealProtocol.Assembly assembly;
        /**
         * Set once, so the completion message is shown only once per view.
         */
        boolean announced;

        View(BenefitRevealProtocol.Snapshot snapshot) {
            // The assembly takes the current clientTicks as its starting clock value.
            this.assembly = new BenefitRevealProtocol.Assembly(snapshot, clientTicks);
        }
    }

    private static View treasure;
    private static final BenefitRevealSessions SESSIONS = new BenefitRevealSessions();
    /**
     * Clock passed to every Assembly call; it counts client ticks and is reset to zero on logout.
     */
    private static long clientTicks;
    /**
     * Earliest clientTicks value at which the next retry batch may be sent.
     */
    private static long nextRequest;

    public static void accept(STreasureRevealPayload payload) {
        // Ore payloads are not handled here, so payload.ore() is false for the rest of this
        // method.
        if (payload.ore()) return;
        Minecraft minecraft = Minecraft.getInstance();
        View current = treasure;
        // Terminate runs before the world checks, so it applies even when the player is dead or in
        // another dimension. The view is dropped when its session is no newer than the terminated
        // one: a view in session 7 is cleared by terminate 7 or 9, but not by terminate 6.
        if (payload.operation() == 4) {
            SESSIONS.terminate(payload.ore(), payload.session());
            if (current != null && current.assembly.snapshot.session() <= payload.session()) {
                treasure = null;
            }
            return;
        }
        // All other operations require a living player in the payload's dimension.
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive() || !minecraft.level.dimension().location().toString().equals(payload.dimension()))
            return;
        if (payload.operation() == 0) {
            BenefitRevealProtocol.Bounds bounds = payload.snapshot().bounds();
            // A start is ignored if the snapshot's build-height bounds differ from the current
            // level's, or if SESSIONS rejects the session. A repeated start for the same session
            // keeps the existing View and the pages it has already received.
            if (bounds.floor() != minecraft.level.getMinBuildHeight() || bounds.ceiling() != minecraft.level.getMaxBuildHeight()
                    || !SESSIONS.start(payload.ore(), payload.session())) {
                return;
            }
            if (current == null || current.assembly.snapshot.session() != payload.session()) {
                current = new View(payload.snapshot());
                treasure = current;
            }
        }
        // Payloads for a session that is not current, or that differs from the view's session, are
        // dropped without a message.
        if (SESSIONS.current(payload.ore(), payload.session()) && current != null && current.assembly.snapshot.session() == payload.session()) {
            try {
                BenefitRevealProtocol.Assembly assembly = current.assembly;
                // Every payload must carry a snapshot equal to the view's; a mismatch fails the
                // whole reveal through the catch below.
                if (!assembly.snapshot.equals(payload.snapshot())) throw new IllegalArgumentException("揭示元数据冲突");
                // A negative remaining count means the payload carries none.
                if (payload.remaining() >= 0) assembly.remaining(payload.remaining(), clientTicks);
                switch (payload.operation()) {
                    case 0 -> {
                    }
                    case 1 ->
                            assembly.acceptPage(payload.page(), payload.positions(), clientTicks);
                    case 2 -> {
                        assembly.end(payload.remaining(), clientTicks);
                        // If an end arrives while data is still incomplete and no retry round has
                        // run yet, recovery starts at once instead of waiting for tick to detect a
                        // stall.
                        if (!assembly.ready() && !assembly.recovering() && assembly.rounds() == 0) assembly.beginRecovery(clientTicks);
                    }
                    case 3 ->
                            assembly.remove(payload.changeSequence(), payload.positions());
                    case 5 -> assembly.alive(payload.remaining(), clientTicks);
                    default -> throw new IllegalArgumentException("揭示操作非法");
                }
                // Expiry is checked after every applied operation; it ends the session without the
                // failure message.
                if (assembly.expired(clientTicks)) {
                    terminate();
                    return;
                }
                if (assembly.ready() && !current.announced) {
                    current.announced = true;
                    minecraft.player.displayClientMessage(Component.literal("珍宝揭示完成：" + assembly.positions.size() + "个目标"), true);
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                fail();
            }
        }
    }

    private static void terminate() {
        // Ends the view's session in SESSIONS as well as clearing the view; ore sessions are left
        // untouched.
        if (treasure != null) SESSIONS.terminate(false, treasure.assembly.snapshot.session());
        treasure = null;
    }

    private static void fail() {
        terminate();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal("珍宝揭示同步失败"), false);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the mantle reveal, the view, all sessions, the clock and the retry schedule.
        ClientMantleReveal.clear();
        treasure = null;
        SESSIONS.disconnect();
        clientTicks = 0L;
        nextRequest = 0L;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientMantleReveal.tick();
        clientTicks++;
        Minecraft minecraft = Minecraft.getInstance();
        // With no level, or with a dead player, the view is dropped and every session is ended.
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()) {
            treasure = null;
            SESSIONS.terminateAll();
            return;
        }
        View current = treasure;
        if (current == null) return;
        BenefitRevealProtocol.Assembly assembly = current.assembly;
        if (!assembly.snapshot.dimension().equals(minecraft.level.dimension().location().toString()) || assembly.expired(clientTicks)) {
            terminate();
            return;
        }
        if (assembly.ready()) return;
        try {
            // Recovery starts once on a stall. After that, at most one batch of missing positions
            // is requested every 5 ticks: a batch sent at tick 100 allows the next at tick 105.
            if (assembly.stalled(clientTicks) && !assembly.recovering()) assembly.beginRecovery(clientTicks);
            if (assembly.recovering() && clientTicks >= nextRequest) {
                List<Long> missing = assembly.nextMissingBatch();
                PacketDistributor.sendToServer(new CTreasureRevealRetryPayload(assembly.snapshot.session(), assembly.snapshot.version(), false, assembly.rounds(), missing));
                nextRequest = clientTicks + 5L;
            }
        } catch (IllegalStateException ignored) {
            // Recovery errors fail the reveal the same way malformed payloads do.
            fail();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Outlines are drawn only in the AFTER_ENTITIES stage of the main view, and only while
        // entity outlines are enabled.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive() || !WorldEffectRenderer.isMainView(event) || !event.getLevelRenderer().shouldShowEntityOutlines())
            return;
        // Mantle positions are drawn on every frame; treasure positions only after assembly is
        // ready and while in the snapshot's dimension.
        drawTargets(event, ClientMantleReveal.positions(), true);
        if (treasure != null && treasure.assembly.ready() && treasure.assembly.snapshot.dimension().equals(minecraft.level.dimension().location().toString())) {
            drawTargets(event, treasure.assembly.positions, false);
        }
    }

    /**
     * Positions are skipped if hidden (for ore, by ClientMantleReveal.visible; for treasure, when
     * the chunk is not loaded) or if they lie outside the frustum. The buffer is acquired lazily
     * on the first drawn box, so the outline effect and colour are set only when something is
     * drawn. After every 4096 boxes the batch is ended and the sink reset, so the next box
     * reacquires the buffer and colour.
     */
    private static void drawTargets(RenderLevelStageEvent event, Set<Long> positions, boolean ore) {
        if (positions.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        OutlineBufferSource outlines = minecraft.renderBuffers().outlineBufferSource();
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f pose = event.getPoseStack().last().pose();
        BenefitRevealGeometry.Batch batch = new BenefitRevealGeometry.Batch();
        BenefitRevealGeometry.VertexSink sink = null;
        for (long encoded : positions) {
            BlockPos position = BlockPos.of(encoded);
            if (ore ? !ClientMantleReveal.visible(encoded) : !minecraft.level.hasChunkAt(position)) continue;
            AABB bounds = new AABB(position);
            if (!event.getFrustum().isVisible(bounds)) continue;
            if (sink == null) {
                event.getLevelRenderer().requestOutlineEffect();
                // Ore outlines get RGB (51, 217, 255); treasure outlines get RGB (255, 217, 51).
                outlines.setColor(ore ? 51 : 255, 217, ore ? 255 : 51, 255);
                VertexConsumer vertexConsumer = outlines.getBuffer(RenderType.outline(MASK_TEXTURE));
                // Each vertex is transformed by the current pose; the UV is fixed to the texture
                // centre.
                sink = (x, y, z) -> vertexConsumer.addVertex(pose, x, y, z).setUv(0.5F, 0.5F);
            }
            BenefitRevealGeometry.emitBox(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ, camera.x, camera.y, camera.z, sink);
            if (batch.addBox()) {
                outlines.endOutlineBatch();
                batch.submitted();
                sink = null;
            }
        }
    }

    private BenefitRevealRenderer() {
    }
}
