/*
 * Particle options that carry only the end point of an eldritch lightning bolt, while the start is
 * the particle's spawn position. The map codec and the network stream codec both write the end as
 * three doubles, x, y, z, and both rebuild it through the three-double constructor.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

public final class EldritchLightningOptions implements ParticleOptions {

    /**
     * Data form with fields named x, y and z, read back into a new Vec3.
     */
    public static final MapCodec<EldritchLightningOptions> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.DOUBLE.fieldOf("x").forGetter(options -> options.end.x),
            Codec.DOUBLE.fieldOf("y").forGetter(options -> options.end.y),
            Codec.DOUBLE.fieldOf("z").forGetter(options -> options.end.z)
    ).apply(instance, EldritchLightningOptions::new));
    /**
     * Network form: the three doubles are written and read in x, y, z order, so both sides must
     * keep that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EldritchLightningOptions> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, options -> options.end.x,
                    ByteBufCodecs.DOUBLE, options -> options.end.y,
                    ByteBufCodecs.DOUBLE, options -> options.end.z,
                    EldritchLightningOptions::new
            );

    /**
     * The end point is stored as given, with no copy or check.
     */
    private final Vec3 end;

    public EldritchLightningOptions(double x, double y, double z) {
        this(new Vec3(x, y, z));
    }

    public EldritchLightningOptions(Vec3 end) {
        this.end = end;
    }

    public Vec3 end() {
        return end;
    }

    @Override
    public ParticleType<EldritchLightningOptions> getType() {
        // Looks up the registered particle type on every call rather than caching it.
        return ModParticles.ELDRITCH_LIGHTNING.get();
    }
}
