// Stand-in for Minecraft's ParticleOptions: only the members this project calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
