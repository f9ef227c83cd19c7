/*
 * Computes the world-space point where a solar-torrent beam starts for a caster at a partial tick.
 * It tries four sources in order. First, in first person once FirstPersonSpellRenderer has drawn
 * the caster, it uses the MoBendsCompat hand offset plus a body offset. Next comes a fixed
 * first-person offset from the eye, then a third-person hand offset for players. Last is a fixed
 * offset from the feet that turns with body yaw. A hand offset is used only when valid accepts it.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.client.animation.MoBendsCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SolarTorrentOrigin {
    public static Vec3 of(LivingEntity caster, float partial) {
        Minecraft mc = Minecraft.getInstance();
        boolean firstPerson = caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        float s = caster.getScale();
        if (firstPerson && FirstPersonSpellRenderer.hasDrawn(caster) && caster instanceof AbstractClientPlayer p) {
            Vec3 hand = MoBendsCompat.rightHandOffset(p, partial);
            if (valid(hand)) return p.getPosition(partial).add(hand.scale(s)).add(FirstPersonSpellRenderer.bodyOffsetFor(p));
        }
        if (firstPerson) return caster.getEyePosition(partial).add(firstPersonOffset(caster.getViewVector(partial), Mth.rotLerp(partial, caster.yHeadRotO, caster.yHeadRot), s));
        if (caster instanceof AbstractClientPlayer p) {
            Vec3 hand = MoBendsCompat.rightHandOffset(p, partial);
            if (valid(hand)) return p.getPosition(partial).add(hand.scale(s));
        }
        return caster.getPosition(partial).add(standingOffset(Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot), s, caster.isCrouching()));
    }
    /**
     * Rejects offsets that are non-finite, near zero (squared length at most 1e-8) or 4 blocks or
     * longer (squared length 16), so a missing or broken hand pose falls back to the fixed
     * offsets.
     */
    static boolean valid(Vec3 hand) {
        return Double.isFinite(hand.x) && Double.isFinite(hand.y) && Double.isFinite(hand.z) && hand.lengthSqr() > 1.0E-8 && hand.lengthSqr() < 16.0;
    }
    static Vec3 standingOffset(float bodyYaw, float scale, boolean crouching) {
        // Example: yaw 0 gives right (-1, 0, 0), so at scale 1 a standing caster gets (-0.35,
        // 0.78, 0) and a crouching one gets (-0.35, 0.6, 0).
        return right(bodyYaw).scale(0.35).add(0.0, crouching ? 0.6 : 0.78, 0.0).scale(scale);
    }
    static Vec3 firstPersonOffset(Vec3 forward, float yaw, float scale) {
        Vec3 right = right(yaw);
        // up is perpendicular to both the right vector and the view direction, so the -0.38 term
        // lowers the point relative to the line of sight.
        Vec3 up = right.cross(forward).normalize();
        return right.scale(0.34).add(up.scale(-0.38)).add(forward.scale(0.45)).scale(scale);
    }
    private static Vec3 right(float yaw) {
        double rad = Math.toRadians(yaw);
        // Horizontal unit vector for the yaw; yaw 90 gives about (0, 0, -1).
        return new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
    }
    private SolarTorrentOrigin() { }
}
