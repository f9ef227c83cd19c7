// Stand-in for Minecraft's ParticleEngine: only the members this project calls.
// It holds the particles added to it; none is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends net.minecraft.core.particles.ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public void iterateParticles(Consumer<Particle> consumer) {
        particles.forEach(consumer);
    }
}
