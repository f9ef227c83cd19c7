/*
 * Keeps a client-side list of storm entities and measures how strongly they affect the camera,
 * then darkens the lightmap, sky colour and fog colour by that amount. Join and leave events
 * update the set, and each tick prunes it. Whenever the level changes, the set and
 * MinghaiStormRenderer are cleared together, and logging out does the same. strength takes the
 * largest envelope × observerStrength over all live storms, and candidates lists nearby storms for
 * MinghaiStormSelection.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.platform.NativeImage;
import com.dalbenia.edenpower.impl.client.particle.FrostMistIrisCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class MinghaiStormClient {
    /**
     * Iteration follows join order.
     */
    private static final Set<MinghaiStormEntity> STORMS = new LinkedHashSet<>();
    private static ClientLevel lastLevel;

    /** 风暴实体加入客户端世界时登记；换了世界先清空。 */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level)
                || !(event.getEntity() instanceof MinghaiStormEntity storm)) return;
        if (level != lastLevel) {
            STORMS.clear();
            MinghaiStormRenderer.clear();
            lastLevel = level;
        }
        STORMS.add(storm);
    }

    /** 风暴离开当前世界时移除。 */
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Removal only applies to events from the level currently tracked.
        if (event.getLevel() instanceof ClientLevel
                && event.getLevel() == lastLevel
                && event.getEntity() instanceof MinghaiStormEntity storm) STORMS.remove(storm);
    }

    /** 换世界时清空，并剔除已失效的风暴。 */
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != lastLevel) {
            STORMS.clear();
            MinghaiStormRenderer.clear();
            lastLevel = level;
        }
        STORMS.removeIf(storm -> storm.isRemoved() || !storm.isAddedToLevel() || storm.level() != level);
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        STORMS.clear();
        MinghaiStormRenderer.clear();
        lastLevel = null;
    }

    /** 列出 208 格内仍在显示的风暴，附水平距离与强度。 */
    static List<MinghaiStormSelection.Candidate<MinghaiStormEntity>> candidates(Vec3 observer, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Returns nothing until the level has been bound by a join or tick event.
        if (mc.level == null || mc.level != lastLevel) return List.of();
        ArrayList<MinghaiStormSelection.Candidate<MinghaiStormEntity>> result = new ArrayList<>();
        for (MinghaiStormEntity storm : STORMS) {
            if (storm.isRemoved() || !storm.isAddedToLevel() || storm.level() != mc.level) continue;
            Vec3 center = storm.visualCenter(partialTick);
            double distance = Math.hypot(center.x - observer.x, center.z - observer.z);
            float envelope = storm.visualEnvelope(partialTick);
            // 16 × 13 = 208 blocks of horizontal distance; storms with zero envelope are left out.
            if (distance < 16 * 13 && envelope > 0) result.add(new MinghaiStormSelection.Candidate<>(
                            storm, distance, envelope));
        }
        return result;
    }

    /** 取相机位置处各风暴影响强度的最大值。 */
    public static float strength(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != lastLevel || mc.getCameraEntity() == null) return 0;
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        float maximum = 0;
        for (MinghaiStormEntity storm : STORMS) {
            if (storm.isRemoved() || !storm.isAddedToLevel() || storm.level() != mc.level) continue;
            Vec3 center = storm.visualCenter(partialTick);
            double dx = center.x - eye.x;
            double dz = center.z - eye.z;
            // Only horizontal distance counts. Overlapping storms don't add up, since the
            // strongest one wins.
            float source = MinghaiStormLogic.observerStrength(Math.sqrt(dx * dx + dz * dz), 60.0F);
            maximum = Math.max(maximum, storm.visualEnvelope(partialTick) * source);
        }
        return maximum;
    }

    /** 按风暴强度压暗光照图；启用光影包时跳过。 */
    public static void darkenLightmap(NativeImage pixels, float partialTick) {
        if (FrostMistIrisCompat.isShaderPackInUse()) return;
        float amount = strength(partialTick);
        if (amount <= 0) return;
        // The target colour is read at (2, 2) before the loop overwrites that pixel.
        int target = pixels.getPixelRGBA(2, 2);
        // The lightmap is 16×16, with block light on x and sky light on y.
        for (int sky = 0; sky < 16; sky++)
            for (int block = 0; block < 16; block++) {
                int original = pixels.getPixelRGBA(block, sky);
                pixels.setPixelRGBA(block, sky, MinghaiStormLogic.darkenPixel(original, target, amount));
            }
    }

    /**
     * Pulls the sky colour toward a fixed dark blue by amount, and min means it never brightens.
     * For example, amount 0.5 and red 0.5 give 0.259.
     */
    public static Vec3 darkenSky(Vec3 original, float partialTick) {
        float amount = strength(partialTick);
        if (amount == 0) return original;
        return new Vec3(Math.min(original.x, Mth.lerp(amount, original.x, 0.018)),
                Math.min(original.y, Mth.lerp(amount, original.y, 0.022)),
                Math.min(original.z, Mth.lerp(amount, original.z, 0.032)));
    }

    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float amount = strength((float) event.getPartialTick());
        if (amount <= 0) return;
        // Fog uses the same pull toward dark blue, capped so no channel rises.
        event.setRed(Math.min(event.getRed(), Mth.lerp(amount, event.getRed(), 0.018F)));
        event.setGreen(Math.min(event.getGreen(), Mth.lerp(amount, event.getGreen(), 0.022F)));
        event.setBlue(Math.min(event.getBlue(), Mth.lerp(amount, event.getBlue(), 0.032F)));
    }

    private MinghaiStormClient() {}
}
