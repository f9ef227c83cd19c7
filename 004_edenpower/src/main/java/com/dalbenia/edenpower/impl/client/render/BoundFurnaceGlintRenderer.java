/*
 * Each frame, collect reads the current dimension's furnace bindings from ClientCache. sample then
 * splits them into the player's own furnaces and other players' furnaces. Both groups are drawn
 * through one shared BlockModelGlintRenderer, each in its own colour. The renderer is created on
 * the first frame that has something to draw. clear closes it, and the next collect creates a
 * fresh one.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenlib.api.client.render.BlockGlintEntry;
import com.dalbenia.edenlib.api.client.render.BlockModelGlintRenderer;
import com.dalbenia.edenpower.impl.client.ClientCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 为ClientCache中已绑定且已加载的熔炉绘制发光轮廓。
 * 己方熔炉仅在本地技能开启时发光。
 */
public final class BoundFurnaceGlintRenderer {
    /** 己方绑定熔炉的发光颜色。 */
    private static final int COLOR_SELF = 0x4AA8FA;
    /** 他人绑定熔炉的发光颜色。 */
    private static final int COLOR_OTHER = 0xFAD64A;

    /**
     * Owned by this class and used only through collect and clear; it is null until something
     * first needs drawing.
     */
    private static BlockModelGlintRenderer renderer;

    /** 释放当前渲染器。 */
    public static void clear() {
        // The field is nulled before close, so a later collect builds a new renderer rather than
        // reusing a closed one.
        BlockModelGlintRenderer owned = renderer;
        renderer = null;
        if (owned != null) owned.close();
    }

    public static void collect(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) return;
        List<ClientCache.FurnaceBinding> bindings = ClientCache.getFurnaceBindings(level.dimension());
        if (bindings.isEmpty()) return;
        // The player's own furnaces are shown only when the smelting_speed skill has a level above
        // zero and is enabled; other players' furnaces do not depend on it.
        boolean ownSkillOn = ClientCache.getSkillLevel("smelting_speed") > 0
            && ClientCache.isSkillEnabled("smelting_speed");
        // Render distance in chunks times 16 blocks: 12 chunks gives 192 blocks, compared as the
        // squared value 36864 so no square root is needed.
        double renderDistance = minecraft.options.getEffectiveRenderDistance() * 16.0;
        double maxDistanceSq = renderDistance * renderDistance;
        Vec3 camPos = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        ArrayList<BlockGlintEntry> own = new ArrayList<>();
        ArrayList<BlockGlintEntry> other = new ArrayList<>();
        try {
            sample(level, bindings, minecraft.player.getUUID(), ownSkillOn, camPos, maxDistanceSq,
                bounds -> frustum == null || frustum.isVisible(bounds), own, other);
            // Returns before the renderer is created; the finally block still clears both lists.
            if (own.isEmpty() && other.isEmpty()) return;
            if (renderer == null) renderer = new BlockModelGlintRenderer();
            renderer.draw(event, own, COLOR_SELF);
            renderer.draw(event, other, COLOR_OTHER);
        } finally {
            own.clear();
            other.clear();
        }
    }

    /**
     * Filters are checked in this order: own-skill gate, loaded position, furnace-type block
     * entity, distance from the camera to the block centre, then the binding's box against the
     * view predicate.
     */
    private static void sample(ClientLevel level, List<ClientCache.FurnaceBinding> bindings, UUID self, boolean ownSkillOn,
                               Vec3 eye, double maxDistanceSq, Predicate<AABB> inView, List<BlockGlintEntry> own,
                               List<BlockGlintEntry> other) {
        for (ClientCache.FurnaceBinding binding : bindings) {
            BlockPos pos = binding.pos();
            boolean isOwn = self.equals(binding.owner());
            if ((isOwn && !ownSkillOn) || !level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity)
                || eye.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > maxDistanceSq
                || !inView.test(binding.box())) {
                continue;
            }
            (isOwn ? own : other).add(new BlockGlintEntry(pos, level.getBlockState(pos)));
        }
    }

    private BoundFurnaceGlintRenderer() {}
}
