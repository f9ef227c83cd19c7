/*
 * Replaces the HUD crosshair layer in first-person view with the GUI shown, and otherwise hands
 * the frame to the wrapped vanilla layer. Each frame, render first syncs the HUD cache lifecycle
 * and resets both animations when its revision changes. It then advances two
 * TargetCrosshairSmoothing instances: one moves toward 1 while a skill target is in range, the
 * other while the crosshair rests on an attackable entity. drawReticle draws, in order, the corner
 * brackets from TargetCrosshairCoverage, the attack-strength indicator and the four-piece base
 * crosshair, all under an inverting blend that its finally block restores.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;

import org.joml.Matrix4f;

/** 第一人称时由本模块合成准星；其余情况交给原版准星层。 */
public final class TargetCrosshairLayer implements LayeredDraw.Layer {
    /**
     * Reused across frames; drawBrackets refreshes it with the current open progress and GUI scale
     * before reading its per-pixel ink.
     */
    private final TargetCrosshairCoverage coverage = new TargetCrosshairCoverage();
    private static final ResourceLocation BASE_CROSSHAIR =
            ResourceLocation.withDefaultNamespace("hud/crosshair");
    private static final ResourceLocation ATTACK_CHARGED =
            ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_full");
    private static final ResourceLocation ATTACK_BACKGROUND =
            ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_background");
    private static final ResourceLocation ATTACK_PROGRESS =
            ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_progress");
    private static final float SMOOTH_TICKS = 3.2F;
    /**
     * While the brackets are visible, the in-range check is given the range times this factor, so
     * with a range of 10 they open at 10 but close only beyond 11.5.
     */
    private static final double RANGE_RELEASE_MARGIN = 1.15;

    private final LayeredDraw.Layer vanilla;
    private final TargetCrosshairSmoothing reticleSmoothing =
            new TargetCrosshairSmoothing();
    private final TargetCrosshairSmoothing meleeSmoothing =
            new TargetCrosshairSmoothing();
    /**
     * Last HUD cache revision seen; starting at Long.MIN_VALUE makes the first frame reset the
     * animations unless the revision equals that value.
     */
    private long lifecycleRevision = Long.MIN_VALUE;

    public TargetCrosshairLayer(LayeredDraw.Layer vanilla) {
        this.vanilla = vanilla;
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        HudCacheLifecycle.sync();
        // A changed revision drops any half-finished open or close animation, so it starts again
        // from closed.
        if (lifecycleRevision != HudCacheLifecycle.revision()) {
            lifecycleRevision = HudCacheLifecycle.revision();
            resetAnimations();
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // 第一人称且未显示 F3 时接管准星绘制；其余情况交给原版。
        if (player == null
                || minecraft.level == null
                || minecraft.gameMode == null
                || minecraft.options.hideGui
                || !minecraft.options.getCameraType().isFirstPerson()
                || minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR
                || showsDebugCrosshair(minecraft, player)) {
            // Resetting here makes the reticle reopen from closed when control returns to this
            // layer, instead of resuming a stale progress.
            resetAnimations();
            vanilla.render(graphics, deltaTracker);
            return;
        }
        // 目标在技能范围内时展开；展开后使用放宽的边界，避免在边缘反复开合。
        double range = ActiveSkillClient.currentReticleRange();
        double hysteresis = reticleSmoothing.visible() ? RANGE_RELEASE_MARGIN : 1.0;
        float targetOpen = range > 0.0
                && ActiveSkillClient.isTargetInCurrentSkillRange(range * hysteresis) ? 1.0F : 0.0F;
        // Realtime delta ticks, not the partial tick, drive both smoothers.
        float dt = deltaTracker.getRealtimeDeltaTicks();
        reticleSmoothing.advance(
                dt, targetOpen, SMOOTH_TICKS, true);
        // The melee highlight uses a 2-tick time constant, quicker than the 3.2 ticks of the skill
        // brackets.
        meleeSmoothing.advance(
                dt, isMeleeTarget(minecraft, player) ? 1.0F : 0.0F, 2.0F, true);
        drawReticle(
                graphics, minecraft, player,
                reticleSmoothing.progress(), meleeSmoothing.progress());
    }

    private void resetAnimations() {
        reticleSmoothing.reset();
        meleeSmoothing.reset();
    }

    private static boolean isMeleeTarget(
            Minecraft minecraft, LocalPlayer player) {
        // Only an entity hit counts; a block hit or a miss lets the melee highlight close.
        if (minecraft.hitResult instanceof EntityHitResult hit) {
            Entity target = hit.getEntity();
            return target != player && target.isAlive() && !target.isSpectator()
                    && target.isAttackable();
        }
        return false;
    }

    private static boolean showsDebugCrosshair(
            Minecraft minecraft, LocalPlayer player) {
        // The normal crosshair is kept when reduced debug info is set on either the player or the
        // options.
        return minecraft.getDebugOverlay().showDebugScreen()
                && !player.isReducedDebugInfo()
                && !minecraft.options.reducedDebugInfo().get();
    }

    /** 绘制本模块接管的全部准星构件。 */
    private void drawReticle(
            GuiGraphics graphics, Minecraft minecraft, LocalPlayer player,
            float targetOpen, float meleeOpen) {
        // Top-left of the 15-pixel canvas; with integer division, a 427-wide GUI gives 213 - 7 =
        // 206.
        int x = graphics.guiWidth() / 2 - TargetCrosshairStyle.SIZE / 2;
        int y = graphics.guiHeight() / 2 - TargetCrosshairStyle.SIZE / 2;
        // Flush queued GUI draws so they are not rendered with the blend state set below.
        graphics.flush();
        RenderSystem.enableBlend();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        try {
            // The colour result is src*(1-dst) + dst*(1-src): ink 0 leaves the screen untouched
            // and ink 1 inverts it, so the marks show on any background; alpha takes the source
            // alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            float bracketOpacity = TargetCrosshairStyle.bracketOpacity(targetOpen);
            // Brackets and their coverage update are skipped entirely while fully closed.
            if (bracketOpacity > 0.0F) {
                drawBrackets(
                        graphics, x, y, targetOpen, bracketOpacity,
                        minecraft.getWindow().getGuiScale());
            }
            drawAttackIndicator(graphics, minecraft, player);
            // Flush any buffered GUI geometry before the base reticle draws directly through the
            // tesselator.
            graphics.flush();
            drawBaseReticle(graphics, minecraft, x, y, meleeOpen);
        } finally {
            // Restores default blending and a white shader colour even if drawing throws, which
            // also undoes the melee tint set in drawBaseReticle.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** 用原版纹理绘制准星（跳过中心空洞）；对准近战目标时再叠加一层红色。 */
    private static void drawBaseReticle(
            GuiGraphics graphics, Minecraft minecraft, int x, int y, float meleeOpen) {
        // The first pass uses the inverting blend set by drawReticle; a second, tinted pass
        // follows only while the melee smoother is above zero.
        TextureAtlasSprite sprite =
                minecraft.getGuiSprites().getSprite(BASE_CROSSHAIR);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());
        drawBaseSprite(graphics, sprite, x, y);
        float amount = TargetCrosshairStyle.clampOpen(meleeOpen);
        if (amount <= 0.0F) return;

        // The tint pass switches to normal alpha blending, so the red shows as colour instead of
        // inverting the screen.
        RenderSystem.defaultBlendFunc();
        int color = TargetCrosshairStyle.MELEE_COLOR;
        // RGB comes from the low 24 bits of MELEE_COLOR, giving 1.0, 0.31, 0.31; its alpha byte is
        // ignored and the smoothed progress is used as alpha.
        RenderSystem.setShaderColor(
                (color >>> 16 & 0xff) / 255.0F,
                (color >>> 8 & 0xff) / 255.0F,
                (color & 0xff) / 255.0F,
                amount);
        drawBaseSprite(graphics, sprite, x, y);
    }

    private static void drawBaseSprite(
            GuiGraphics graphics, TextureAtlasSprite sprite, int x, int y) {
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Matrix4f pose = graphics.pose().last().pose();
        // Four quads cover the 15x15 sprite except its central 3x3 hole: piece 0 spans rows 0-6,
        // piece 1 rows 9-15, and pieces 2 and 3 cover columns 0-6 and 9-15 of rows 6-9.
        for (int piece = 0; piece < 4; piece++) {
            int localX = TargetCrosshairStyle.baseX(piece);
            int localY = TargetCrosshairStyle.baseY(piece);
            int u0Pixel = localX;
            int v0Pixel = localY;
            int u1Pixel = localX + TargetCrosshairStyle.baseWidth(piece);
            int v1Pixel = localY + TargetCrosshairStyle.baseHeight(piece);
            // Pixel edges become fractions of the 15-pixel sprite, which getU and getV map into
            // the atlas; pixel 6, for example, becomes 0.4 of the way across.
            float u0 = sprite.getU(u0Pixel / 15.0F);
            float u1 = sprite.getU(u1Pixel / 15.0F);
            float v0 = sprite.getV(v0Pixel / 15.0F);
            float v1 = sprite.getV(v1Pixel / 15.0F);
            // Vertices go top-left, bottom-left, bottom-right, top-right, the same order
            // drawBrackets uses.
            buffer.addVertex(pose, x + localX, y + v0Pixel, 0.0F).setUv(u0, v0);
            buffer.addVertex(pose, x + localX, y + v1Pixel, 0.0F).setUv(u0, v1);
            buffer.addVertex(pose, x + u1Pixel, y + v1Pixel, 0.0F).setUv(u1, v1);
            buffer.addVertex(pose, x + u1Pixel, y + v0Pixel, 0.0F).setUv(u1, v0);
        }
        // The loop always adds four quads, so the mesh is never empty here.
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private void drawBrackets(
            GuiGraphics graphics, int x, int y, float open, float opacity, double guiScale) {
        coverage.update(open, guiScale);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f pose = graphics.pose().last().pose();
        // The loops walk screen pixels, not GUI units: each cell becomes a quad 1/guiScale wide,
        // so at scale 2 physical column 3 covers x+1.5 to x+2.0.
        for (int physicalY = 0; physicalY < coverage.side(); physicalY++) {
            for (int physicalX = 0; physicalX < coverage.side(); physicalX++) {
                // Opacity fades the whole grid, and cells with no ink are skipped to keep the mesh
                // small.
                float ink = coverage.at(physicalX, physicalY) * opacity;
                if (ink <= 0.0F) continue;
                float x0 = x + (float) (physicalX / guiScale);
                float x1 = x + (float) ((physicalX + 1) / guiScale);
                float y0 = y + (float) (physicalY / guiScale);
                float y1 = y + (float) ((physicalY + 1) / guiScale);
                // The grey level carries the ink because the inverting blend reads source colour,
                // not alpha.
                buffer.addVertex(pose, x0, y0, 0.0F).setColor(ink, ink, ink, 1.0F);
                buffer.addVertex(pose, x0, y1, 0.0F).setColor(ink, ink, ink, 1.0F);
                buffer.addVertex(pose, x1, y1, 0.0F).setColor(ink, ink, ink, 1.0F);
                buffer.addVertex(pose, x1, y0, 0.0F).setColor(ink, ink, ink, 1.0F);
            }
        }
        // build() returns null when every cell was skipped, which is why the upload is guarded.
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void drawAttackIndicator(
            GuiGraphics graphics, Minecraft minecraft, LocalPlayer player) {
        // Drawn only when the attack indicator option is set to crosshair; any other setting draws
        // nothing here.
        if (minecraft.options.attackIndicator().get() != AttackIndicatorStatus.CROSSHAIR) return;
        float strength = player.getAttackStrengthScale(0.0F);
        Entity picked = minecraft.crosshairPickEntity;
        // The full icon needs a living, alive target under the crosshair, a fully recharged
        // attack, and an item whose attack delay exceeds 5 ticks.
        boolean charged = picked != null
                && picked instanceof LivingEntity
                && strength >= 1.0F
                && player.getCurrentItemAttackStrengthDelay() > 5.0F
                && picked.isAlive();
        int indicatorX = graphics.guiWidth() / 2 - 8;
        // Placed 8 pixels left of centre and 9 below it, under the 15-pixel crosshair.
        int indicatorY = graphics.guiHeight() / 2 - 7 + 16;
        if (charged) {
            graphics.blitSprite(ATTACK_CHARGED, indicatorX, indicatorY, 16, 16);
        } else if (strength < 1.0F) {
            graphics.blitSprite(ATTACK_BACKGROUND, indicatorX, indicatorY, 16, 4);
            // The progress sprite is cropped to strength*17 pixels, truncated, so a strength of
            // 0.5 shows 8 pixels.
            graphics.blitSprite(
                    ATTACK_PROGRESS, 16, 4, 0, 0,
                    indicatorX, indicatorY, (int) (strength * 17.0F), 4);
        }
    }
}
