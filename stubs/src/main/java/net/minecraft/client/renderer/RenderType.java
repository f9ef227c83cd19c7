// Stand-in for Minecraft's RenderType: only the members this project calls.
// A type names its vertex format and mode and runs its state shards; nothing is drawn.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = simple("solid", DefaultVertexFormat.BLOCK);
    private static final RenderType TRANSLUCENT = simple("translucent", DefaultVertexFormat.BLOCK);
    private static final RenderType TRIPWIRE = simple("tripwire", DefaultVertexFormat.BLOCK);
    private static final RenderType GUI = simple("gui", DefaultVertexFormat.POSITION_COLOR);
    private static final RenderType GUI_OVERLAY = simple("gui_overlay", DefaultVertexFormat.POSITION_COLOR);
    private static final RenderType LINES = simple("lines", DefaultVertexFormat.POSITION_COLOR);
    private static final RenderType GLINT = simple("glint", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType GLINT_TRANSLUCENT = simple("glint_translucent", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType ENTITY_GLINT = simple("entity_glint", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType ENTITY_GLINT_DIRECT = simple("entity_glint_direct", DefaultVertexFormat.POSITION_TEX);
    private static final RenderType ARMOR_ENTITY_GLINT = simple("armor_entity_glint", DefaultVertexFormat.POSITION_TEX);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    /**
     * Every type built here uses QUADS mode, a 256 buffer, no crumbling, no sorting and no shards;
     * in Minecraft these differ per type, for example translucent sorts on upload and lines draws
     * in LINES mode.
     */
    private static RenderType simple(String name, VertexFormat format) {
        return create(name, format, VertexFormat.Mode.QUADS, 256, false, false, CompositeState.builder().createCompositeState(false));
    }

    /**
     * Each call builds a new instance, so two calls with the same texture give unequal types;
     * Minecraft caches these per texture, and entity_translucent there also sorts on upload.
     */
    private static RenderType entity(String name, ResourceLocation texture) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true));
    }

    public static RenderType solid() { return SOLID; }
    public static RenderType translucent() { return TRANSLUCENT; }
    public static RenderType tripwire() { return TRIPWIRE; }
    public static RenderType gui() { return GUI; }
    public static RenderType guiOverlay() { return GUI_OVERLAY; }
    public static RenderType lines() { return LINES; }
    public static RenderType glint() { return GLINT; }
    public static RenderType glintTranslucent() { return GLINT_TRANSLUCENT; }
    public static RenderType entityGlint() { return ENTITY_GLINT; }
    public static RenderType entityGlintDirect() { return ENTITY_GLINT_DIRECT; }
    public static RenderType armorEntityGlint() { return ARMOR_ENTITY_GLINT; }
    public static RenderType outline(ResourceLocation texture) { return entity("outline", texture); }
    public static RenderType entitySolid(ResourceLocation texture) { return entity("entity_solid", texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }
    public static RenderType entityTranslucentCull(ResourceLocation texture) { return entity("entity_translucent_cull", texture); }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        private CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
    }

    public static final class CompositeState {
        private final ImmutableList<RenderStateShard> states;

        private CompositeState(ImmutableList<RenderStateShard> states) {
            this.states = states;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        /** Collects the shards in the order they were set. */
        public static class CompositeStateBuilder {
            private final ImmutableList.Builder<RenderStateShard> states = ImmutableList.builder();

            /**
             * Each setter appends, so setting one kind twice keeps both shards in call order;
             * Minecraft's builder holds one shard per kind and applies them in a fixed order.
             */
            private CompositeStateBuilder add(RenderStateShard shard) {
                states.add(shard);
                return this;
            }

            public CompositeStateBuilder setTextureState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setShaderState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setDepthTestState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setCullState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setLightmapState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setOverlayState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setLayeringState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setOutputState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setTexturingState(RenderStateShard shard) { return add(shard); }
            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) { return add(shard); }

            /**
             * The outline flag is ignored here; Minecraft uses it to decide whether the type gets
             * an outline pass.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(states.build());
            }
        }
    }
}
