// Stand-in for Minecraft's Particle: only the members this project calls.
// A particle keeps its position, motion, colour and age and moves each tick; it does not collide
// and draws nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * This stub stores the velocity exactly, whereas Minecraft's constructor adds random spread,
     * rescales its length and adds 0.1 to yd.
     */
    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04D * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    /**
     * This stub ignores hasPhysics, never sets onGround and never zeroes velocity, whereas
     * Minecraft collides with blocks, sets onGround and zeroes each blocked axis of velocity.
     */
    public void move(double dx, double dy, double dz) {
        if (dx == 0.0D && dy == 0.0D && dz == 0.0D) return;
        setBoundingBox(bb.move(dx, dy, dz));
        x = (bb.minX + bb.maxX) / 2.0D;
        y = bb.minY;
        z = (bb.minZ + bb.maxZ) / 2.0D;
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            if (bb != null) setPos(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half));
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
    }

    public Vec3 getPos() {
        return new Vec3(x, y, z);
    }

    public AABB getRenderBoundingBox(float partialTick) {
        return bb.inflate(1.0D);
    }

    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, level.getBlockState(pos), pos) : 0;
    }
}
