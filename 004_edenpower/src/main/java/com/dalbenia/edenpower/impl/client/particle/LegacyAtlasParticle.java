/*
 * Base for particles that draw one camera-facing quad from a texture atlas laid out as a 16x16
 * grid of tiles. Subclasses choose a tile or an explicit UV rectangle, and the four UV getters
 * hand those stored bounds to the quad renderer. It also supplies the EffectParticle hooks: the
 * particle is never dropped by range, it is depth-sorted by squared distance to the camera at its
 * interpolated position, and its render box is a cube large enough to hold the quad at any roll.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// 旧版粒子只记录自己在 16x16 图集中的 UV 区域。
abstract class LegacyAtlasParticle extends SingleQuadParticle implements EffectParticle {
    /**
     * UV bounds in atlas units from 0 to 1. They change only through setAtlasRegion.
     */
    private float u0;
    private float u1;
    private float v0;
    private float v1;

    protected LegacyAtlasParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        super(level, x, y, z, vx, vy, vz);
        // Tile 0 is the default, so the UVs are set before a subclass picks its own tile.
        setAtlasTile16(0);
    }

    protected final void setAtlasTile16(int tile) {
        // Tiles are numbered row by row across 16 columns, each 1/16 wide. For example, tile 64 is
        // column 0, row 4, giving U 0 to 0.0625 and V 0.25 to 0.3125, with the max edges pulled in
        // by the correction so they stop just short of the next tile.
        final float frame = 0.0625F;
        final float correction = 0.0000625F;
        setAtlasRegion((tile % 16) * frame, (tile / 16) * frame, (tile % 16 + 1) * frame - correction, (tile / 16 + 1) * frame - correction);
    }

    protected final void setAtlasRegion(float minU, float minV, float maxU, float maxV) {
        this.u0 = minU;
        this.v0 = minV;
        this.u1 = maxU;
        this.v1 = maxV;
    }

    @Override
    protected float getU0() {
        return this.u0;
    }

    @Override
    protected float getU1() {
        return this.u1;
    }

    @Override
    protected float getV0() {
        return this.v0;
    }

    @Override
    protected float getV1() {
        return this.v1;
    }

    @Override
    public boolean withinRange(Particle particle, Vec3 camera) {
        return true;
    }

    @Override
    public double sortDistance(Particle particle, Vec3 camera, float partialTick) {
        // Squared distance is enough for ordering and avoids a square root.
        double particleX = Mth.lerp(partialTick, xo, x);
        double particleY = Mth.lerp(partialTick, yo, y);
        double particleZ = Mth.lerp(partialTick, zo, z);
        double dx = particleX - camera.x;
        double dy = particleY - camera.y;
        double dz = particleZ - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public AABB getRenderBoundingBox(float partialTick) {
        double particleX = Mth.lerp(partialTick, xo, x);
        double particleY = Mth.lerp(partialTick, yo, y);
        double particleZ = Mth.lerp(partialTick, zo, z);
        // A square quad with half-size s can reach s*sqrt(2) from its center at any roll. The abs
        // handles a negative size, and the tiny epsilon keeps a zero size from giving an empty
        // box.
        double radius = Math.sqrt(2.0D) * Math.abs(this.getQuadSize(partialTick)) + 1.0E-5D;
        return new AABB(particleX - radius, particleY - radius, particleZ - radius, particleX + radius, particleY + radius, particleZ + radius);
    }
}
