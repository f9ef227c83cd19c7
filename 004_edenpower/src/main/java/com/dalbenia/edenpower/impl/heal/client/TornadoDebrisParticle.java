/*
 * Runs a client particle that carries a terrain chip or a dust mote from the ground under a
 * tornado: it first orbits the owning TornadoEntity, then is released and falls on its own. The
 * constructor sets the particle's size, its colour and its sprite from the surface it came from.
 * In tick, a negative fallAge marks the orbit phase, which repositions the particle each tick
 * around the tornado. Release happens when the tornado goes away or fades, or when the particle is
 * picked for ejection. On release the particle keeps its last velocity, turns on physics and drops
 * its tornado reference. After that it moves only by its own velocity and fades out until
 * fallDuration runs out.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.heal.TornadoEntity;
import com.dalbenia.edenpower.impl.heal.TornadoGround;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * Dust and chips share one class, and the dust flag picks the render type, the UVs, the colour
 * source, the size and the spin rate.
 */
final class TornadoDebrisParticle extends TerrainParticle {
    private static final ResourceLocation WIND_ATLAS = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/entity/tornado/wind_atlas.png");
    /**
     * Chips draw from the block atlas so the terrain sprite chosen in the constructor works; dust
     * draws from the tornado's wind atlas.
     */
    private static final ParticleRenderType CHIPS = translucent(TextureAtlas.LOCATION_BLOCKS);
    private static final ParticleRenderType DUST = translucent(WIND_ATLAS);

    /**
     * Both render types turn off depth writes and enable default blending, so overlapping debris
     * mixes instead of hiding each other; the texture is bound to slot 0 at the start of each
     * batch.
     */
    private static ParticleRenderType translucent(ResourceLocation texture) {
        return new ParticleRenderType() {
            public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShader(GameRenderer::getParticleShader);
                RenderSystem.setShaderTexture(0, texture);
                return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }

            public boolean isTranslucent() {
                return true;
            }
        };
    }

    /**
     * Non-null only while fallAge is negative; set to null on release, so owner() returns null
     * from then on.
     */
    private TornadoEntity tornado;
    private final boolean dust;
    private final boolean lava;
    private final boolean ejectSelected;
    private final float seed;
    private final double surfaceY;
    /**
     * -1 marks the orbit phase; from 0 upward it counts ticks since release.
     */
    private int fallAge = -1;
    /**
     * Starts as the fall length for a tornado release and is replaced by the eject length if the
     * particle is ejected.
     */
    private int fallDuration;
    private boolean ejected;
    /**
     * Alpha at the moment of release; the fade during the fall scales this value, not the current
     * alpha.
     */
    private float releaseAlpha;

    TornadoDebrisParticle(ClientLevel level, TornadoEntity tornado, TornadoClientEffects.Surface surface, float seed, boolean dust) {
        // Spawns 0.06 above the surface point with zero velocity; the orbit code sets its real
        // position on the first tick.
        super(level, surface.point().x, surface.point().y + 0.06, surface.point().z, 0, 0, 0, surface.state(), surface.pos());
        this.tornado = tornado;
        this.seed = seed;
        this.dust = dust;
        ejectSelected = TornadoDebrisMotion.ejects(seed);
        surfaceY = surface.point().y;
        lava = surface.state().getFluidState().is(FluidTags.LAVA);
        fallDuration = TornadoDebrisMotion.fallTicks(dust, seed);
        // A hard cap of 800 ticks on top of the fall timers.
        lifetime = 800;
        // Physics stays off while orbiting because tick sets the position directly; it is turned
        // on only at release.
        hasPhysics = false;
        gravity = 0;
        setSize(0.04f, 0.04f);
        // For example, seed 0.5 gives dust a size of 0.13 + 0.06 = 0.19 and a chip a size of 0.045
        // + 0.02 = 0.065.
        quadSize = dust ? 0.13f + seed * 0.12f : 0.045f + seed * 0.04f;
        updateSprite(surface.state(), surface.pos());
        Minecraft mc = Minecraft.getInstance();
        if (dust) {
            // A block with no tint colour returns -1, so the map colour is used instead; a map
            // colour of 0 falls back to a fixed grey.
            int color = mc.getBlockColors().getColor(surface.state(), level, surface.pos(), 0);
            if (color == -1) color = surface.state().getMapColor(level, surface.pos()).col;
            if (color == 0) color = 0x8D8982;
            float red = (color >> 16 & 0xFF) / 255f;
            float green = (color >> 8 & 0xFF) / 255f;
            float blue = (color & 0xFF) / 255f;
            // Each channel becomes 0.27 + 0.25·gray + 0.42·channel, which pulls it toward grey:
            // white maps to 0.94 and black maps to 0.27.
            float gray = (red + green + blue) / 3f;
            red = 0.27f + gray * 0.25f + red * 0.42f;
            green = 0.27f + gray * 0.25f + green * 0.42f;
            blue = 0.27f + gray * 0.25f + blue * 0.42f;
            setColor(red, green, blue);
        } else if (surface.fluid()) {
            FluidState fluidState = surface.state().getFluidState();
            IClientFluidTypeExtensions fluid = IClientFluidTypeExtensions.of(fluidState);
            ResourceLocation texture = fluid.getStillTexture(fluidState, level, surface.pos());
            if (texture != null) {
                setSprite(mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(texture));
            }
            int color = fluid.getTintColor(fluidState, level, surface.pos());
            setColor((color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f);
        }
        // Starts invisible; tick fades it in.
        setAlpha(0f);
    }

    TornadoEntity owner() {
        return tornado;
    }

    boolean isDust() {
        return dust;
    }

    @Override
    public void tick() {
        // The previous position and roll feed render interpolation and the velocity estimate
        // below.
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        Minecraft mc = Minecraft.getInstance();
        // The particle is removed when its lifetime ends, when the level changes, when particles
        // are set to minimal, or when it is more than 48 blocks from the camera.
        if (++age >= lifetime || mc.level != level || mc.options.particles().get() == ParticleStatus.MINIMAL
                || new Vec3(x, y, z).distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 48 * 48) {
            remove();
            return;
        }
        // Example of a release: xd 0.5 becomes 0.175 and is clamped to 0.12, while yd 0.2 becomes
        // 0.04, then -0.025, so the fall always starts downward.
        if (fallAge < 0 && (tornado.isRemoved() || tornado.fading())) {
            releaseAlpha = alpha;
            fallAge = 0;
            xd = Math.clamp(xd * 0.35, -0.12, 0.12);
            zd = Math.clamp(zd * 0.35, -0.12, 0.12);
            yd = Math.min(-0.025, yd * 0.20);
            hasPhysics = true;
            tornado = null;
        }
        if (fallAge >= 0) {
            // The particle is also removed if the ground around its position is not loaded, so it
            // never moves through unloaded terrain.
            if (++fallAge >= fallDuration || !TornadoGround.loaded(level, TornadoGround.bounds(new Vec3(x, y, z), 1, 2))) {
                remove();
                return;
            }
            yd = ejected ? TornadoDebrisMotion.ejectVerticalVelocity(yd, dust) : TornadoDebrisMotion.fallVelocity(yd, dust);
            move(xd, yd, zd);
            // Horizontal damping is 0.55 on the ground, 0.94 in a plain fall, and the eject drag
            // for ejected debris.
            double ground = onGround ? 0.55 : ejected ? TornadoDebrisMotion.ejectDrag(dust) : 0.94;
            xd *= ground;
            zd *= ground;
            // Resting debris loses its vertical speed, so the next velocity update starts from
            // zero.
            if (onGround) yd = 0;
            roll += dust ? 0.015f : 0.10f;
            setAlpha(releaseAlpha * TornadoDebrisMotion.fallAlpha(fallAge, fallDuration));
            return;
        }
        // The orbit offset is relative to the tornado centre, and the ground height is added
        // separately.
        TornadoDebrisMotion.Point local = TornadoDebrisMotion.orbit(tornado.visualAge(0), age, tornado.radius(), tornado.height(), seed, dust);
        // Over the first ticks, the base height blends from the spawn surface to the tornado's
        // visual ground by smooth(age / 12), so debris does not jump.
        double ground = Mth.lerp(TornadoVisuals.smooth(age / 12f), surfaceY, tornado.visualGroundY(1f));
        setPos(tornado.getX() + local.x(), ground + local.y(), tornado.getZ() + local.z());
        // The velocity comes from this tick's displacement, so a later release carries on the
        // orbit's momentum.
        xd = x - xo;
        yd = y - yo;
        zd = z - zo;
        roll += dust ? 0.035f : 0.20f;
        // The peak alpha is 0.42 for dust and 0.85 for chips; it fades in by smooth(age / 6) and
        // follows the tornado's strength.
        setAlpha((dust ? 0.42f : 0.85f) * TornadoVisuals.smooth(age / 6f) * tornado.strength(0));
        // Ejection enters the fall phase directly, using the eject velocity and length, and the
        // ejected flag switches the fall to the eject velocity and drag.
        if (TornadoDebrisMotion.shouldEject(ejectSelected, age)) {
            TornadoDebrisMotion.Point velocity = TornadoDebrisMotion.ejectVelocity(
                    tornado.visualAge(0), age, tornado.radius(), tornado.height(), seed, dust
            );
            releaseAlpha = alpha;
            fallAge = 0;
            fallDuration = TornadoDebrisMotion.ejectTicks(dust, seed);
            ejected = true;
            xd = velocity.x();
            yd = velocity.y();
            zd = velocity.z();
            hasPhysics = true;
            tornado = null;
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return dust ? DUST : CHIPS;
    }

    @Override
    public AABB getRenderBoundingBox(float partialTicks) {
        // Span the previous and current position so fast-moving debris is not culled early.
        return new AABB(new Vec3(xo, yo, zo), new Vec3(x, y, z)).inflate(quadSize * 1.5);
    }

    @Override
    protected float getU0() {
        // Dust uses a fixed rectangle of the wind atlas instead of the terrain sprite's UVs.
        return dust ? 0.00390625f : super.getU0();
    }

    @Override
    protected float getU1() {
        return dust ? 0.49609375f : super.getU1();
    }

    @Override
    protected float getV0() {
        return dust ? 0.66015625f : super.getV0();
    }

    @Override
    protected float getV1() {
        return dust ? 0.83984375f : super.getV1();
    }

    @Override
    public int getLightColor(float partialTicks) {
        // Lava debris renders at full brightness; everything else uses the world light.
        return lava ? 0xF000F0 : super.getLightColor(partialTicks);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Size is quadSize · (0.75 + 0.25·fallAlpha) during the fall, so a fallAlpha of 0 leaves
        // three quarters of full size, and it is interpolated by partialTicks.
        return quadSize * (fallAge < 0 ? 1f
                : 0.75f + 0.25f * TornadoDebrisMotion.fallAlpha(fallAge + partialTicks, fallDuration));
    }
}
