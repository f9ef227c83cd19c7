// Stand-in for Minecraft's TerrainParticle: only the members this project calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends TextureSheetParticle {
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state,
            BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        setSprite(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, TextureAtlas.LOCATION_BLOCKS));
        gravity = 1.0F;
        rCol = gCol = bCol = 0.6F;
        quadSize /= 2.0F;
    }

    /** No block model is baked, so the sprite stays the plain atlas sprite. */
    public TerrainParticle updateSprite(BlockState state, BlockPos pos) {
        return this;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }
}
