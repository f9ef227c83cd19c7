// Stand-in for Minecraft's Sheets: only the members this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    private static final RenderType SOLID_BLOCK_SHEET = RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType TRANSLUCENT_ITEM_SHEET = RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);

    public static RenderType solidBlockSheet() { return SOLID_BLOCK_SHEET; }
    public static RenderType cutoutBlockSheet() { return CUTOUT_BLOCK_SHEET; }
    /**
     * This is built with entityTranslucentCull, where Minecraft uses its item-entity translucent
     * cull type.
     */
    public static RenderType translucentItemSheet() { return TRANSLUCENT_ITEM_SHEET; }
}
