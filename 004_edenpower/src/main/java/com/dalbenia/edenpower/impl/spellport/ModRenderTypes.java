/*
 * Defines three client render types by extending RenderType, which opens its protected create
 * factory and the shared state shards to this class. BONE_HAND is an opaque, no-cull entity pass
 * textured with BoneHandMesh.TEXTURE, and BONE_HAND_FADE has the same state except for the
 * translucent shader and blending. Both draw triangles into 1536-byte buffers and affect block
 * crumbling. BLADE_GLOW draws untextured position-colour quads with lightning blending, writes
 * colour but not depth, and is sorted on upload.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/** Client-only render types for the bone hand. */
public final class ModRenderTypes extends RenderType {
    // Opaque cutout pass for the bone hand.
    public static final RenderType BONE_HAND = create("eldritch_bone_hand",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 256 * 6, true, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(BoneHandMesh.TEXTURE, false, false))
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setOutputState(MAIN_TARGET)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .createCompositeState(false));

    // Translucent pass for the bone hand while it fades.
    public static final RenderType BONE_HAND_FADE = create("eldritch_bone_hand_fade",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 256 * 6, true, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(BoneHandMesh.TEXTURE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setOutputState(MAIN_TARGET)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .createCompositeState(false));

    /**
     * Needed only because a subclass must declare a constructor; it is private and never called,
     * and all three types are built by the static create calls.
     */
    private ModRenderTypes() {
        // Placeholder state: an unused name, no crumbling or sorting, and empty setup and clear
        // actions.
        super("eldritch_bone_hand_dummy", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES,
                256 * 6, false, false, () -> {}, () -> {});
    }

    // Additive, untextured glow quads (POSITION_COLOR) that do not write depth; used for blades,
    // their trails and the fireball halo.
    public static final RenderType BLADE_GLOW = create("eden_power_blade_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256 * 6, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .setOutputState(MAIN_TARGET)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
}
