/*
 * Carries a lightning bolt's end point, start time, random seed and optional target entity id as
 * particle options. A map codec serves data and a stream codec serves the network, and both encode
 * the same six values, with the end point split into x, y and z.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/// Particle options for a Minghai lightning bolt. A target id of -1 means the
/// bolt has no target entity.
public record MinghaiLightningOptions(Vec3 end, long startTime, long seed, int targetId)
        implements ParticleOptions {
    /**
     * Shorthand for a bolt with no target.
     */
    public MinghaiLightningOptions(Vec3 end, long startTime, long seed) {
        this(end, startTime, seed, -1);
    }

    public MinghaiLightningOptions(double endX, double endY, double endZ,
                                   long startTime, long seed, int targetId) {
        this(new Vec3(endX, endY, endZ), startTime, seed, targetId);
    }

    /**
     * Missing optional fields default to start time -1, seed 0 and target id -1; apply goes
     * through the six-value constructor.
     */
    public static final MapCodec<MinghaiLightningOptions> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.DOUBLE.fieldOf("x").forGetter(options -> options.end().x),
            Codec.DOUBLE.fieldOf("y").forGetter(options -> options.end().y),
            Codec.DOUBLE.fieldOf("z").forGetter(options -> options.end().z),
            Codec.LONG.optionalFieldOf("start_time", -1L).forGetter(MinghaiLightningOptions::startTime),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(MinghaiLightningOptions::seed),
            Codec.INT.optionalFieldOf("target_id", -1).forGetter(MinghaiLightningOptions::targetId)
    ).apply(inst, MinghaiLightningOptions::new));

    /**
     * Writes three doubles, two longs and an int, 44 bytes in all; the reader consumes them in the
     * same order, relying on Java's left-to-right evaluation of constructor arguments.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinghaiLightningOptions> STREAM_CODEC =
            StreamCodec.of(
                    (buf, options) -> {
                        buf.writeDouble(options.end().x);
                        buf.writeDouble(options.end().y);
                        buf.writeDouble(options.end().z);
                        buf.writeLong(options.startTime());
                        buf.writeLong(options.seed());
                        buf.writeInt(options.targetId());
                    },
                    buf -> new MinghaiLightningOptions(
                            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                            buf.readLong(), buf.readLong(), buf.readInt())
            );

    @Override
    public ParticleType<MinghaiLightningOptions> getType() {
        // Links these options to the registered particle type, so that registry entry must exist
        // before this is called.
        return ModParticles.MINGHAI_LIGHTNING.get();
    }
}
