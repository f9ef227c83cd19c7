// Stand-in for Minecraft's ParticleRenderType: only the members this project calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = sheet(false);
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = sheet(true);
    ParticleRenderType PARTICLE_SHEET_LIT = sheet(false);

    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    default boolean isTranslucent() {
        return true;
    }

    private static ParticleRenderType sheet(boolean translucent) {
        return new ParticleRenderType() {
            @Override
            public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                // This stub only starts a quad builder and leaves textureManager unused, whereas
                // Minecraft's sheets first bind their atlas texture and set blend and depth state.
                return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }

            @Override
            public boolean isTranslucent() {
                return translucent;
            }
        };
    }
}
