/*
 * Outlines the blocks that a chain-mining action would break, during a level render stage. collect
 * asks ChainMiningClient for the preview set and keeps only loaded positions, as immutable copies.
 * It then hands a line-type draw to EffectPass.drawNative, whose callback runs emit to write one
 * camera-relative box per block.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.events.ChainMiningClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 连锁开采预览——在世界里给将被连锁挖掉的方块描边。 */
public final class ChainMiningHighlightRenderer {

    // 描边色：冷青蓝。
    private static final float COLOR_R = 0.35F, COLOR_G = 0.88F, COLOR_B = 0.95F, COLOR_A = 0.85F;

    /** 收集预览方块并以线框渲染。 */
    public static void collect(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Set<BlockPos> blocks = ChainMiningClient.previewBlocks(mc.level);
        // An empty preview set means there is nothing to outline, so the method exits before
        // building a list.
        if (blocks.isEmpty()) {
            return;
        }
        // 跳过未加载的方块。
        ArrayList<BlockPos> visible = new ArrayList<>();
        try {
            for (BlockPos pos : blocks) {
                if (mc.level.isLoaded(pos)) {
                    // immutable() pins each position, so a mutable BlockPos from the preview set
                    // cannot later shift the drawn box.
                    visible.add(pos.immutable());
                }
            }
            if (visible.isEmpty()) {
                return;
            }
            EffectPass.drawNative(event, RenderType.lines(), 0xFFFFFF,
                    out -> emit(event.getPoseStack(), out, visible, event.getCamera().getPosition()));
        } finally {
            // Runs on every exit path, including the early return and any exception thrown while
            // drawing.
            visible.clear();
        }
    }

    static void emit(PoseStack poses, VertexConsumer out,
                     Iterable<BlockPos> blocks, Vec3 eye) {
        for (BlockPos pos : blocks) {
            // Inflating by 0.002 on every side puts the lines just outside the block faces so the
            // faces do not hide them. Moving by the negated eye position makes the coordinates
            // camera-relative.
            AABB box = new AABB(pos).inflate(0.002).move(-eye.x, -eye.y, -eye.z);
            LevelRenderer.renderLineBox(poses, out, box, COLOR_R, COLOR_G, COLOR_B, COLOR_A);
        }
    }

    private ChainMiningHighlightRenderer() {
    }
}
