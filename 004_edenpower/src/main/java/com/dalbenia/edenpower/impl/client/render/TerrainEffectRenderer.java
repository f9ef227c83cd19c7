/*
 * Animates selected terrain blocks on the client, each a ground surface plus the plants on it, by
 * redrawing snapshots of them with a per-frame transform and lighting blend. Effect subclasses
 * call submit, which snapshots each block's quads under settled and exposed lighting, orders and
 * schedules the tiles, applies a per-effect budget and stores the result as a Visual in one shared
 * static map keyed by effect and id. Each frame beforeLevelRender sets frameTime from ticks plus
 * the partial tick, retires finished or changed tiles, starts due ones, publishes the started
 * blocks to AerialSlamTerrainMask, computes piece transforms and exposures, and fills per-layer
 * buckets. render then draws one layer's bucket around the camera's block, and must follow
 * beforeLevelRender in the same frame. All state is static and is reset when the bound level
 * changes or the player logs out.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.particle.FrostMistIrisCompat;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompGround;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/**
 * The static tick and logout handlers are registered on the client event bus, and the abstract
 * instance hooks are implemented by the effect singletons returned from effects().
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "eden_power")
public abstract class TerrainEffectRenderer {
    /**
     * Time-based motion for one tile, with ages measured in frame-time units from the visual's
     * birth. A tile starts once its age reaches startsAt and retires once it reaches endsAt.
     * transform writes into the supplied matrix (beforeLevelRender passes the shared TILE_MATRIX)
     * and its return value is used as the tile transform. exposure gives the per-age value stored
     * as each moving piece's exposure.
     */
    public interface Animation {
        double startsAt();
        double endsAt();
        Matrix4f transform(double age, double direction, Matrix4f result);
        float exposure(double age);
    }

    /**
     * One candidate tile: the surface block, the plants on it, its animation, a direction handed
     * to Animation.transform, and a clearance handed to MountainStompGround.clearAbove when
     * unchanged rechecks the tile.
     */
    protected record Selection(
            MountainStompGround.Surface surface,
            List<MountainStompGround.Plant> plants,
            Animation animation,
            double direction,
            float clearance
    ) {
    }

    /**
     * visuals caps how many visuals one effect may hold at once, and tiles caps their combined
     * tile count, including the visual being submitted.
     */
    protected record Budget(int visuals, int tiles) {
    }

    /**
     * Equality compares both the effect instance and the id, so two effects can use equal ids
     * without replacing each other's visuals.
     */
    private record Key(TerrainEffectRenderer effect, Object id) {
    }

    /**
     * Index i equals Direction ordinal i, which the cull-side bitmasks, neighbour arrays and the
     * prepared-model side codes all rely on.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * One baked quad of a piece, with its layer, translucency flag, cull side (null when the quad
     * is not tied to a side), tint as 0..1 floats, and a prepared frame built from the settled and
     * exposed lighting samples.
     */
    private static final class Face {
        final BakedQuad quad;
        final RenderType layer;
        final boolean translucent;
        final Direction cullFace;
        final float r;
        final float g;
        final float b;
        final AerialSlamFaceFrame prepared;

        Face(
                BakedQuad quad,
                RenderType layer,
                boolean translucent,
                Direction cullFace,
                AerialSlamQuadLighting.Sample settled,
                AerialSlamQuadLighting.Sample exposed,
                float r,
                float g,
                float b
        ) {
            this.quad = quad;
            this.layer = layer;
            this.translucent = translucent;
            this.cullFace = cullFace;
            this.r = r;
            this.g = g;
            this.b = b;
            prepared = new AerialSlamFaceFrame(quad, settled, exposed);
        }
    }

    /**
     * Cull side and packed RGB tint gathered next to each quad, held in a list indexed exactly
     * like the quad list so the two can be zipped into Faces.
     */
    private record FaceSource(Direction cullFace, int color) {
    }

    /**
     * Snapshot of one block: its faces grouped by layer, the per-frame transform in frame, the
     * current exposure, and scratch arrays reused every frame. cullSides is a bitmask over
     * Direction ordinals of the sides that have side-culled faces, and only those sides get
     * neighbour exposure looked up.
     */
    private static final class Piece {
        final BlockPos pos;
        final BlockState state;
        final Vec3 offset;
        final List<Face> faces;
        final Matrix4f frame = new Matrix4f();
        final AerialSlamNeighborChecks.Faces neighborChecks;
        /**
         * Indexed by Direction ordinal, and only written for sides present in cullSides.
         */
        final float[] neighborExposures = new float[6];
        final Map<RenderType, List<Face>> layers = new IdentityHashMap<>();
        /**
         * Scratch for the four per-vertex brightness values passed to putBulkData, overwritten for
         * each face in drawPiece.
         */
        final float[] brightness = new float[4];
        final AerialSlamFaceNormals normals = new AerialSlamFaceNormals();
        final int cullSides;
        /**
         * Set each frame: the animation exposure for moving pieces, zero for shared neighbour
         * pieces.
         */
        float exposure;

        Piece(BlockPos pos, BlockState state, Vec3 offset, List<Face> faces) {
            // An immutable copy is kept because the position outlives the call and is used as a
            // map key and for equality checks.
            this.pos = pos.immutable();
            this.state = state;
            this.offset = offset;
            this.faces = faces;
            var sides = 0;
            // Groups faces by layer and builds the cull-side mask; a piece whose quads cull
            // against all six sides ends with sides = 0b111111 = 63, and one whose quads are all
            // unculled ends with 0.
            for (var face : faces) {
                layers
                        .computeIfAbsent(face.layer, ignored -> new ArrayList<>())
                        .add(face);
                if (face.cullFace != null) {
                    sides |= 1 << face.cullFace.ordinal();
                }
            }
            cullSides = sides;
            neighborChecks = new AerialSlamNeighborChecks.Faces(this.pos, state, sides);
        }

        BlockPos getBlockPos() {
            return pos;
        }

        BlockState getBlockState() {
            return state;
        }
    }

    /**
     * A selection together with its pieces, ground first and plants after. started flips to true
     * once in startTiles, and only started tiles enter the hidden mask, get transformed and are
     * drawn.
     */
    private static final class Tile {
        final Selection selection;
        final List<Piece> pieces;
        boolean started;

        Tile(Selection selection, List<Piece> pieces) {
            this.selection = selection;
            this.pieces = pieces;
        }
    }

    /**
     * All tiles of one submit call. born is in frame-time units, so a tile's age is frameTime -
     * born; tiles are removed from the list as they retire or lose overlaps, and an emptied visual
     * is dropped.
     */
    private static final class Visual {
        final Key key;
        final double born;
        final List<Tile> tiles;

        Visual(Key key, List<Tile> tiles, double born) {
            this.key = key;
            this.tiles = tiles;
            this.born = born;
        }
    }

    /**
     * Insertion order makes iteration run from oldest to newest submission, which budget eviction
     * in submit and overlap precedence in startTiles both depend on.
     */
    private static final Map<Key, Visual> VISUALS =
            new LinkedHashMap<>();
    /**
     * Packed position to exposure for every started moving piece this frame; its key set doubles
     * as the set of moving positions for neighbour and shared-face checks.
     */
    private static final Map<Long, Float> FRAME_EXPOSURE = new HashMap<>();
    private static final AerialSlamNeighborChecks NEIGHBOR_CHECKS =
            new AerialSlamNeighborChecks();
    /**
     * Stationary neighbour blocks whose faces against a moving block were culled; they are drawn
     * in place, with a plain offset frame, so the seam stays filled while the neighbour moves.
     */
    private static final List<Piece> SHARED_FACES = new ArrayList<>();
    /**
     * Scratch maps reused by updateSharedFaces; both are emptied again before it returns.
     */
    private static final Map<BlockPos, Piece> PREVIOUS_SHARED = new HashMap<>();
    private static final Set<BlockPos> DESIRED_SHARED = new HashSet<>();
    /**
     * Pieces with at least one visible face, per layer, rebuilt in every beforeLevelRender; the
     * lists are cleared and kept instead of being reallocated.
     */
    private static final Map<RenderType, List<Piece>> FRAME_LAYERS =
            new IdentityHashMap<>();
    /**
     * Single scratch matrix: each tile's transform is folded into its piece frames before the next
     * tile overwrites it.
     */
    private static final Matrix4f TILE_MATRIX = new Matrix4f();
    /**
     * Created lazily in render or uploadSolid and closed and nulled by releaseBuffers.
     */
    private static ByteBufferBuilder layerMemory;
    private static VertexBuffer layerBuffer;
    private static final AerialSlamFrameUpload<VertexBuffer> SOLID_UPLOAD =
            new AerialSlamFrameUpload<>();
    private static final AerialSlamTranslucentSort TRANSLUCENT_SORT =
            new AerialSlamTranslucentSort();
    private static final AerialSlamTranslucentSort TRIPWIRE_SORT =
            new AerialSlamTranslucentSort();
    /**
     * Incremented in every beforeLevelRender and passed into the solid upload key together with
     * anchor, material and shades.
     */
    private static long uploadFrame;
    /**
     * The level all static state belongs to; bind drops everything when the current level differs.
     */
    private static ClientLevel boundLevel;
    /**
     * Counts unpaused client ticks since the last bind; frameTime is ticks plus the partial tick,
     * set at the start of each level render, and is the clock for all animation ages.
     */
    protected static long ticks;
    protected static double frameTime;
    /**
     * True only when visuals exist and FrostMistIrisCompat reports a shader pack in use; it routes
     * drawing through the AerialSlamIrisTerrainCompat hooks.
     */
    private static boolean shaderFrame;

    /**
     * Fixed order of the effect singletons, which is also the order of their prepareTick,
     * activatePending and prepareTerrainImpact calls.
     */
    private static List<TerrainEffectRenderer> effects() {
        return List.of(
                AerialSlamFractureRenderer.INSTANCE,
                MountainStompRenderer.INSTANCE
        );
    }

    /**
     * Called each frame, when a level exists and the mask is ready, right before startTiles, so
     * tiles submitted here can start in the same frame.
     */
    protected abstract void activatePending(Minecraft mc, float partial);

    /**
     * Called on every full reset, from clear and from bind on a level change.
     */
    protected abstract void clearRequests();

    /**
     * Runs once per unpaused client tick; the default does nothing.
     */
    protected void prepareTick(Minecraft mc) {
    }

    /**
     * Only asked while no visuals exist; returning true stops that frame's beforeLevelRender from
     * cancelling mask preparation.
     */
    protected boolean prepareTerrainImpact(Minecraft mc) {
        return false;
    }

    /**
     * Called once for each tile that starts and is not superseded by a newer started tile.
     */
    protected void tileStarted(Minecraft mc, Object id, Selection selection) {
    }

    /**
     * Receives each tile's selection with its rank in start order and the total count, and may
     * return a replacement; the default returns it unchanged.
     */
    protected Selection schedule(
            Selection selection,
            int index,
            int size
    ) {
        return selection;
    }

    protected double scheduleOrder(Selection selection) {
        return selection.animation.startsAt();
    }

    /**
     * True until every tile of this id's visual has retired, been removed by overlap, or the
     * visual was evicted or reset.
     */
    protected final boolean contains(Object id) {
        return VISUALS.containsKey(new Key(this, id));
    }

    protected static boolean idle() {
        return VISUALS.isEmpty();
    }

    /**
     * Full reset of visuals, exposures, shared faces, effect requests, the terrain mask and all
     * buffers.
     */
    public static void clear() {
        VISUALS.clear();
        FRAME_EXPOSURE.clear();
        SHARED_FACES.clear();
        for (var effect : effects()) {
            effect.clearRequests();
        }
        AerialSlamTerrainMask.clear();
        releaseBuffers();
    }

    /**
     * Frees GPU and native buffers and empties scratch caches, but leaves VISUALS untouched, so
     * callers decide separately whether visuals survive.
     */
    private static void releaseBuffers() {
        SOLID_UPLOAD.close();
        TRANSLUCENT_SORT.clear();
        TRIPWIRE_SORT.clear();
        FRAME_LAYERS.clear();
        PREVIOUS_SHARED.clear();
        DESIRED_SHARED.clear();
        NEIGHBOR_CHECKS.clear();
        if (layerBuffer != null) {
            layerBuffer.close();
            layerBuffer = null;
        }
        if (layerMemory != null) {
            layerMemory.close();
            layerMemory = null;
        }
    }

    /**
     * Runs from every tick and every frame start; any change of level, including to or from null,
     * drops all state and restarts the clock at zero, so born times from the old level never meet
     * the new clock.
     */
    protected static void bind(ClientLevel level) {
        if (level != boundLevel) {
            VISUALS.clear();
            FRAME_EXPOSURE.clear();
            SHARED_FACES.clear();
            for (var effect : effects()) {
                effect.clearRequests();
            }
            AerialSlamTerrainMask.forgetLevel();
            releaseBuffers();
            boundLevel = level;
            ticks = 0;
            frameTime = 0;
        }
    }

    /**
     * Snapshots the choices as tiles and stores them as one visual under id, replacing any visual
     * this effect already holds under the same id. Returns the selections actually kept, after
     * scheduling and in start order, or an empty list when no choice had drawable ground. Exposed
     * lighting treats both the currently hidden blocks and every kept selection as moved away.
     */
    protected final List<Selection> submit(
            Object id,
            List<Selection> choices,
            double initialAge,
            Budget budget,
            AerialSlamPreparedModels preparedModels
    ) {
        var mc = Minecraft.getInstance();
        var selected = new ArrayList<>(choices);
        var tiles = new ArrayList<Tile>();
        // Repeats until a pass removes nothing: a choice whose ground has no faces is dropped, and
        // because the mask of that pass still counted it as moving, every snapshot is rebuilt
        // against a mask of the survivors. Three choices with one faceless ground take two passes,
        // the second yielding two tiles.
        while (!selected.isEmpty()) {
            // Starts from the currently hidden terrain so exposure also accounts for blocks
            // already lifted by running visuals.
            var moving = new HashMap<Long, BlockState>(
                    AerialSlamTerrainMask.snapshot().states()
            );
            for (var c : selected) {
                moving.put(c.surface.pos().asLong(), c.surface.state());
                for (var plant : c.plants) {
                    moving.put(plant.pos().asLong(), plant.state());
                }
            }
            var exposedMask = AerialSlamLightingView.exposureMask(moving);
            // Tiles from an earlier pass were lit against an outdated mask, so they are discarded.
            tiles.clear();
            var removed = false;
            for (var selection = selected.iterator(); selection.hasNext(); ) {
                var c = selection.next();
                var pieces = new ArrayList<Piece>();
                var ground = snapshot(
                        mc,
                        c.surface.pos(),
                        c.surface.state(),
                        exposedMask,
                        preparedModels
                );
                if (ground.faces.isEmpty()) {
                    selection.remove();
                    removed = true;
                    continue;
                }
                pieces.add(ground);
                for (var plant : c.plants) {
                    pieces.add(snapshot(
                            mc,
                            plant.pos(),
                            plant.state(),
                            exposedMask,
                            preparedModels
                    ));
                }
                tiles.add(new Tile(c, List.copyOf(pieces)));
            }
            if (!removed) {
                break;
            }
        }
        if (tiles.isEmpty()) {
            return List.of();
        }
        // Sorted by scheduleOrder so schedule sees each tile's rank. The final pass removed
        // nothing, so selected has the same size as tiles and overwriting it by index leaves it
        // holding the scheduled selections in the same order.
        tiles.sort(Comparator.comparingDouble(
                tile -> scheduleOrder(tile.selection)
        ));
        for (var i = 0; i < tiles.size(); i++) {
            var scheduled = schedule(
                    tiles.get(i).selection,
                    i,
                    tiles.size()
            );
            // A new Tile is built because selection is final; the pieces are reused, so they still
            // reflect the blocks of the selection as it was before scheduling.
            tiles.set(i, new Tile(scheduled, tiles.get(i).pieces));
            selected.set(i, scheduled);
        }
        // Counts this effect's existing visuals and their tiles.
        var total = 0;
        var count = 0;
        for (var old : VISUALS.values()) {
            if (old.key.effect == this) {
                total += old.tiles.size();
                count++;
            }
        }
        // Walks oldest first, removing only this effect's visuals, until fewer than budget.visuals
        // remain and the total plus the new tiles fits budget.tiles. With budget (2, 10), existing
        // visuals of 4 and 5 tiles and 3 new ones: count 2 ≥ 2 drops the 4-tile visual, then 5 + 3
        // = 8 ≤ 10 stops. A new visual larger than budget.tiles removes all of this effect's
        // visuals and is still added.
        for (
                var iterator = VISUALS.values().iterator();
                iterator.hasNext() && (count >= budget.visuals || total + tiles.size() > budget.tiles);
        ) {
            var old = iterator.next();
            if (old.key.effect != this) {
                continue;
            }
            total -= old.tiles.size();
            count--;
            iterator.remove();
        }
        var key = new Key(this, id);
        // born is set back by initialAge so the visual starts that old; frameTime 100 and
        // initialAge 2 give born 98 and an immediate age of 2.
        VISUALS.put(key, new Visual(key, tiles, frameTime - initialAge));
        // Starting immediately lets tiles with startsAt ≤ initialAge begin in this call, and
        // republishes the mask.
        startTiles(mc);
        return List.copyOf(selected);
    }

    /**
     * Variant without prepared models, used for shared neighbour pieces; it always reads quads
     * from the live model.
     */
    private static Piece snapshot(
            Minecraft mc,
            BlockPos pos,
            BlockState state,
            AerialSlamTerrainSnapshot exposedMask
    ) {
        return snapshot(mc, pos, state, exposedMask, null);
    }

    /**
     * Builds a Piece from the block's model. Per render layer, quads come either from
     * preparedModels geometry with its stored cull-side codes, or from querying the model for the
     * six sides plus the unculled set. Every quad is lit twice, once against the empty snapshot
     * (settled) and once against exposedMask (exposed), with side-specific relighting merged into
     * the exposed samples.
     */
    private static Piece snapshot(
            Minecraft mc,
            BlockPos pos,
            BlockState state,
            AerialSlamTerrainSnapshot exposedMask,
            AerialSlamPreparedModels preparedModels
    ) {
        var model = mc.getBlockRenderer().getBlockModel(state);
        var data = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
        var geometry = preparedModels == null
                ? null
                : preparedModels.find(pos, state, model, data);
        // A position-derived seed makes the model's random choices reproducible for this block.
        var seed = state.getSeed(pos);
        var random = RandomSource.create(seed);
        var result = new ArrayList<Face>();
        var settledView = new AerialSlamLightingView(
                mc.level,
                AerialSlamTerrainSnapshot.EMPTY
        );
        var exposedView = new AerialSlamLightingView(
                mc.level,
                exposedMask
        );
        var lighting = new AerialSlamQuadLighting.Workspace(model);
        var layerTypes = geometry == null
                ? model.getRenderTypes(state, random, data)
                : geometry.layers().stream()
                .map(AerialSlamPreparedModels.Layer::type)
                .toList();
        // Advances only on the prepared path, in step with layerTypes, which was built from the
        // same geometry layers.
        var layerIndex = 0;
        for (var layer : layerTypes) {
            // On the prepared path the quad list comes from the geometry; otherwise it starts
            // empty and is filled by the side queries below.
            var quads = geometry == null
                    ? new ArrayList<BakedQuad>()
                    : geometry.layers().get(layerIndex).quads();
            var sources = new ArrayList<FaceSource>();
            if (geometry != null) {
                var preparedLayer = geometry.layers().get(layerIndex++);
                for (var i = 0; i < quads.size(); i++) {
                    var quad = quads.get(i);
                    var side = preparedLayer.cullFaces().get(i);
                    var color = quad.isTinted()
                            ? mc.getBlockColors().getColor(
                            state,
                            mc.level,
                            pos,
                            quad.getTintIndex()
                    )
                            : 0xffffff;
                    sources.add(new FaceSource(
                            side == 6 ? null : DIRECTIONS[side],
                            color
                    ));
                }
            } else {
                // Values 0 to 5 are Direction ordinals and 6 is the unculled query, so each quad
                // is gathered exactly once under its cull side.
                for (var face = 0; face <= 6; face++) {
                    // Reseeding before each query gives every side the same random sequence, so
                    // variant choices match across sides.
                    random.setSeed(seed);
                    var cullFace = face == 6 ? null : DIRECTIONS[face];
                    for (
                            var quad
                            : model.getQuads(
                            state,
                            cullFace,
                            random,
                            data,
                            layer
                    )
                    ) {
                        var color = quad.isTinted()
                                ? mc.getBlockColors().getColor(
                                state,
                                mc.level,
                                pos,
                                quad.getTintIndex()
                        )
                                : 0xffffff;
                        quads.add(quad);
                        sources.add(new FaceSource(cullFace, color));
                    }
                }
            }
            // Both arrays are indexed like quads, and that index is used to pair samples with
            // faces below.
            var settled =
                    lighting.bakeAll(state, pos, quads, layer, data, settledView);
            var exposed =
                    lighting.bakeAll(state, pos, quads, layer, data, exposedView);
            // Quads that need relighting for exposed sides are rebaked with a view from
            // forExposedSides, and apply merges those results into exposed.
            var sidePlan = AerialSlamSideLighting.prepare(
                    mc.level,
                    exposedMask,
                    state,
                    pos,
                    quads
            );
            if (!sidePlan.quads().isEmpty()) {
                sidePlan.apply(exposed, lighting.bakeAll(
                        state,
                        pos,
                        sidePlan.quads(),
                        layer,
                        data,
                        exposedView.forExposedSides(pos)
                ));
            }
            // Only faces in these two layers are sorted back to front in render and are eligible
            // for seam drawing on shared pieces.
            var translucent =
                    layer == RenderType.translucent()
                            || layer == RenderType.tripwire();
            for (var i = 0; i < quads.size(); i++) {
                var source = sources.get(i);
                var color = source.color();
                // Unpacks the tint; 0x80ff40 gives r = 128/255 ≈ 0.502, g = 1.0 and b = 64/255 ≈
                // 0.251, and untinted quads use 0xffffff, which is white.
                result.add(new Face(
                        quads.get(i),
                        layer,
                        translucent,
                        source.cullFace(),
                        settled[i],
                        exposed[i],
                        ((color >> 16) & 0xff) / 255f,
                        ((color >> 8) & 0xff) / 255f,
                        (color & 0xff) / 255f
                ));
            }
        }
        // The block's model offset is stored and applied inside the piece frame in
        // beforeLevelRender and updateSharedFaces.
        return new Piece(
                pos,
                state,
                state.getOffset(mc.level, pos),
                List.copyOf(result)
        );
    }

    /**
     * A tile stays valid only while every piece's chunk is loaded, each piece still has its
     * snapshot state, and MountainStompGround.clearAbove passes for the selection; otherwise
     * retireTiles drops it.
     */
    private static boolean unchanged(ClientLevel level, Tile tile) {
        for (var piece : tile.pieces) {
            if (!level.hasChunkAt(piece.getBlockPos())
                    || !level.getBlockState(piece.getBlockPos())
                    .equals(piece.getBlockState())) {
                return false;
            }
        }
        return MountainStompGround.clearAbove(
                level,
                tile.selection.surface,
                tile.selection.plants,
                tile.selection.clearance
        );
    }

    /**
     * Replaces the mask wholesale with the pieces of every started tile; tiles that have not
     * started are left out, so their blocks are not put in the mask until their start time.
     */
    private static void publishMask() {
        var hidden = new HashMap<Long, BlockState>();
        for (var v : VISUALS.values()) {
            for (var tile : v.tiles) {
                if (tile.started) {
                    for (var piece : tile.pieces) {
                        hidden.put(
                                piece.getBlockPos().asLong(),
                                piece.getBlockState()
                        );
                    }
                }
            }
        }
        AerialSlamTerrainMask.replace(hidden);
    }

    /**
     * bind runs even while paused or without a level so a level change is noticed, but ticks
     * advance only when unpaused, which freezes every animation age during a pause.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        bind(mc.level);
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        ticks++;
        for (var effect : effects()) {
            effect.prepareTick(mc);
        }
    }

    /**
     * Removes tiles whose age has reached endsAt or whose blocks changed, then drops emptied
     * visuals. A visual born at 40 with endsAt 20 loses that tile on the first frame with
     * frameTime ≥ 60.
     */
    private static void retireTiles(ClientLevel level) {
        for (var v : VISUALS.values()) {
            var age = frameTime - v.born;
            v.tiles.removeIf(tile ->
                    age >= tile.selection.animation.endsAt()
                            || !unchanged(level, tile));
        }
        VISUALS.values().removeIf(v -> v.tiles.isEmpty());
    }

    /**
     * Starts every due tile, oldest visual first. A starting tile removes overlapping tiles,
     * started or not, from older visuals, and is itself dropped if a newer visual already holds a
     * started overlapping tile, so newer started tiles take precedence on a shared position. The
     * mask is republished at the end.
     */
    private static void startTiles(Minecraft mc) {
        var visuals = new ArrayList<>(VISUALS.values());
        for (var index = 0; index < visuals.size(); index++) {
            var v = visuals.get(index);
            // Iterates a copy because the superseded branch removes the tile from v.tiles during
            // the loop.
            for (var tile : List.copyOf(v.tiles)) {
                if (tile.started
                        || frameTime - v.born
                        < tile.selection.animation.startsAt()) {
                    continue;
                }
                tile.started = true;
                // The list of visuals is a copy, but each visual's tile list is the live one, so
                // removals here take effect on the stored visuals.
                for (var older = 0; older < index; older++) {
                    visuals.get(older).tiles.removeIf(candidate ->
                            overlaps(candidate, tile)
                    );
                }
                var superseded = false;
                for (
                        var newer = index + 1;
                        newer < visuals.size() && !superseded;
                        newer++
                ) {
                    for (var candidate : visuals.get(newer).tiles) {
                        if (candidate.started
                                && overlaps(candidate, tile)) {
                            superseded = true;
                            break;
                        }
                    }
                }
                // A superseded tile is discarded without tileStarted being called.
                if (superseded) {
                    v.tiles.remove(tile);
                    continue;
                }
                v.key.effect.tileStarted(
                        mc,
                        v.key.id,
                        tile.selection
                );
            }
        }
        // Visuals emptied by overlap removal are dropped before publishing so the mask only
        // reflects surviving started tiles.
        VISUALS.values().removeIf(v -> v.tiles.isEmpty());
        publishMask();
    }

    /**
     * True when any two pieces share a block position; the pairwise check costs pieces(a) ×
     * pieces(b) comparisons.
     */
    private static boolean overlaps(Tile a, Tile b) {
        for (var first : a.pieces) {
            for (var second : b.pieces) {
                if (first.pos.equals(second.pos)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // clear already drops visuals and buffers; the remaining steps forget the mask's level,
        // unbind and reset the clock, so the next bind treats any level as new.
        clear();
        AerialSlamTerrainMask.forgetLevel();
        releaseBuffers();
        boundLevel = null;
        ticks = 0;
        frameTime = 0;
    }

    /**
     * Per-frame preparation that must run before render in the same frame: it advances the clock,
     * updates visuals and the mask, computes piece transforms and exposures, and refills
     * FRAME_LAYERS, which render reads.
     */
    public static void beforeLevelRender(float partial) {
        uploadFrame++;
        // Invalidated so the solid mesh uploaded for the previous frame is not reused unprepared.
        SOLID_UPLOAD.invalidate();
        var mc = Minecraft.getInstance();
        bind(mc.level);
        frameTime = ticks + partial;
        // Retirement, activation and starting only run once the mask is ready; until then already
        // started tiles keep drawing against the new clock.
        if (mc.level != null
                && AerialSlamTerrainMask.ready()) {
            retireTiles(mc.level);
            publishMask();
            // startTiles runs after each effect's activation, so an effect's new tiles are already
            // started and masked when the next effect is activated.
            for (var effect : effects()) {
                effect.activatePending(mc, partial);
                startTiles(mc);
            }
        }
        shaderFrame = !VISUALS.isEmpty()
                && FrostMistIrisCompat.isShaderPackInUse();
        // Flushed after every mask change of this frame has been made.
        AerialSlamTerrainMask.flush();
        FRAME_EXPOSURE.clear();
        for (var pieces : FRAME_LAYERS.values()) {
            pieces.clear();
        }
        // With nothing to draw all buffers are released; mask preparation is kept only while some
        // effect reports an upcoming impact.
        if (VISUALS.isEmpty()) {
            var preparing = false;
            for (var effect : effects()) {
                if (effect.prepareTerrainImpact(mc)) {
                    preparing = true;
                    break;
                }
            }
            if (!preparing) {
                AerialSlamTerrainMask.cancelPreparation();
            }
            SHARED_FACES.clear();
            releaseBuffers();
            return;
        }
        for (var v : VISUALS.values()) {
            for (var tile : v.tiles) {
                if (!tile.started) {
                    continue;
                }
                var motion = tile.selection.animation;
                var matrix = motion.transform(
                        frameTime - v.born,
                        tile.selection.direction,
                        TILE_MATRIX
                );
                var exposure = motion.exposure(frameTime - v.born);
                for (var p : tile.pieces) {
                    // dy is the piece's height above its tile's surface. Reading the frame right
                    // to left, the vertex is moved by its offset plus dy into the surface block's
                    // space, animated there, and moved back by -dy, so a plant at dy = 1 turns
                    // about the same pivot as its ground.
                    var dy = p.getBlockPos().getY()
                            - tile.selection.surface.pos().getY();
                    p.frame.translation(0, -dy, 0)
                            .mul(matrix)
                            .translate(
                                    (float) p.offset.x,
                                    dy + (float) p.offset.y,
                                    (float) p.offset.z
                            );
                    p.exposure = exposure;
                    FRAME_EXPOSURE.put(p.pos.asLong(), p.exposure);
                }
            }
        }
        // Neighbour checks are started for the frame, and shared faces are rebuilt only when the
        // sharedChanged check on the moving position set returns true.
        NEIGHBOR_CHECKS.begin(mc.level);
        if (NEIGHBOR_CHECKS.sharedChanged(FRAME_EXPOSURE.keySet())) {
            updateSharedFaces(mc);
        }
        for (var v : VISUALS.values()) {
            for (var tile : v.tiles) {
                if (!tile.started) {
                    continue;
                }
                // Moving pieces are prepared before shared ones, and only shared pieces use
                // seam-only mode.
                for (var piece : tile.pieces) {
                    preparePiece(piece, false);
                }
            }
        }
        for (var piece : SHARED_FACES) {
            preparePiece(piece, true);
        }
        prepareTerrainReturn();
    }

    /**
     * Gives the mask the next hidden set before it is needed. earliest is the soonest start of an
     * unstarted tile or end of a started one. If that is more than 6 ticks away preparation is
     * cancelled; with a pending start the set is every tile active at earliest; otherwise
     * AerialSlamTerrainReturnPlan chooses from end times, and null cancels. At frameTime 50 with
     * one end at 58 and one start at 54, earliest is 54 (4 ≤ 6), so tiles active at age 54 - born
     * are prepared.
     */
    private static void prepareTerrainReturn() {
        if (!AerialSlamTerrainMask.canPrepare()) {
            return;
        }
        var earliest = Double.POSITIVE_INFINITY;
        var pending = false;
        for (var visual : VISUALS.values()) {
            for (var tile : visual.tiles) {
                if (!tile.started) {
                    pending = true;
                }
                var next = visual.born + (
                        tile.started
                                ? tile.selection.animation.endsAt()
                                : tile.selection.animation.startsAt()
                );
                earliest = Math.min(earliest, next);
            }
        }
        if (earliest - frameTime > 6) {
            AerialSlamTerrainMask.cancelPreparation();
            return;
        }
        if (pending) {
            var future = new HashMap<Long, BlockState>();
            for (var visual : VISUALS.values()) {
                for (var tile : visual.tiles) {
                    var age = earliest - visual.born;
                    if (age < tile.selection.animation.startsAt()
                            || age >= tile.selection.animation.endsAt()) {
                        continue;
                    }
                    for (var piece : tile.pieces) {
                        future.put(piece.pos.asLong(), piece.state);
                    }
                }
            }
            AerialSlamTerrainMask.prepare(future);
            return;
        }
        var tiles = new ArrayList<
                AerialSlamTerrainReturnPlan.Tile<BlockState>
                >();
        for (var visual : VISUALS.values()) {
            for (var tile : visual.tiles) {
                var pieces = new HashMap<Long, BlockState>();
                for (var piece : tile.pieces) {
                    pieces.put(piece.pos.asLong(), piece.state);
                }
                tiles.add(new AerialSlamTerrainReturnPlan.Tile<>(
                        visual.born + tile.selection.animation.endsAt(),
                        pieces
                ));
            }
        }
        var future = AerialSlamTerrainReturnPlan.next(frameTime, tiles);
        if (future == null) {
            AerialSlamTerrainMask.cancelPreparation();
        } else {
            AerialSlamTerrainMask.prepare(future);
        }
    }

    /**
     * Collects every stationary neighbour of a moving block that is not air, does not occlude, and
     * reports skipRendering toward that block. A previous piece is reused when its state is
     * unchanged; otherwise the position is snapshotted with the current mask. Shared pieces get
     * zero exposure and a frame holding only their model offset.
     */
    private static void updateSharedFaces(Minecraft mc) {
        if (mc.level == null) {
            SHARED_FACES.clear();
            return;
        }
        var previous = PREVIOUS_SHARED;
        previous.clear();
        for (var piece : SHARED_FACES) {
            previous.put(piece.pos, piece);
        }
        SHARED_FACES.clear();
        var desired = DESIRED_SHARED;
        desired.clear();
        for (var key : FRAME_EXPOSURE.keySet()) {
            var movingPos = BlockPos.of(key);
            var moving = NEIGHBOR_CHECKS.state(movingPos);
            for (var side : DIRECTIONS) {
                var pos = movingPos.relative(side);
                // Neighbours that are themselves moving are drawn as their own pieces.
                if (FRAME_EXPOSURE.containsKey(pos.asLong())) {
                    continue;
                }
                var state = NEIGHBOR_CHECKS.state(pos);
                if (!state.canOcclude()
                        && !state.isAir()
                        && state.skipRendering(
                        moving,
                        side.getOpposite()
                )) {
                    desired.add(pos);
                }
            }
        }
        for (var pos : desired) {
            var piece = previous.get(pos);
            var state = NEIGHBOR_CHECKS.state(pos);
            if (piece == null || !piece.state.equals(state)) {
                piece = snapshot(
                        mc,
                        pos,
                        state,
                        AerialSlamTerrainMask.snapshot()
                );
            }
            piece.exposure = 0;
            piece.frame.translation(
                    (float) piece.offset.x,
                    (float) piece.offset.y,
                    (float) piece.offset.z
            );
            SHARED_FACES.add(piece);
        }
        previous.clear();
        desired.clear();
    }

    /**
     * Refreshes neighbour visibility, records the exposure of the moving neighbour on each culled
     * side, and prepares each face with the larger of the piece's own exposure and that
     * neighbour's. A layer is added to FRAME_LAYERS only when at least one of its faces came out
     * visible.
     */
    private static void preparePiece(
            Piece piece,
            boolean seamOnly
    ) {
        // The frame changed this frame, so cached transformed normals are dropped.
        piece.normals.invalidate();
        piece.neighborChecks.update(NEIGHBOR_CHECKS, seamOnly);
        for (var side : DIRECTIONS) {
            var index = side.ordinal();
            if ((piece.cullSides & (1 << index)) != 0) {
                piece.neighborExposures[index] =
                        neighborExposure(
                                piece.neighborChecks.neighbor(index)
                        );
            }
        }
        for (var entry : piece.layers.entrySet()) {
            var visible = false;
            for (var face : entry.getValue()) {
                var side = face.cullFace == null
                        ? -1
                        : face.cullFace.ordinal();
                var originalVisible =
                        side < 0 || piece.neighborChecks.visible(side);
                var neighbor = side < 0
                        ? 0f
                        : piece.neighborExposures[side];
                // Shared pieces only keep translucent culled faces that a moving neighbour had hidden.
                if (seamOnly
                        && (side < 0
                        || !face.translucent
                        || originalVisible
                        || neighbor <= 0
                        || !piece.neighborChecks.hidden(side))) {
                    face.prepared.hide();
                    continue;
                }
                // prepare reports whether the face ends up visible this frame.
                visible |= face.prepared.prepare(
                        originalVisible,
                        face.translucent,
                        Math.max(piece.exposure, neighbor)
                );
            }
            if (visible) {
                FRAME_LAYERS
                        .computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>())
                        .add(piece);
            }
        }
    }

    /**
     * Draws this frame's bucket for one layer. Vertices are built relative to the camera's block
     * (anchor) and the view matrix is shifted by anchor minus camera, which keeps vertex
     * coordinates small. Solid goes through the cached upload, while the other layers are rebuilt
     * and uploaded on every call.
     */
    public static void render(
            RenderType layer,
            double cameraX,
            double cameraY,
            double cameraZ,
            Matrix4f view,
            Matrix4f projection
    ) {
        var mc = Minecraft.getInstance();
        // Returns early if the level no longer matches the state built for boundLevel.
        if (mc.level == null
                || mc.level != boundLevel
                || VISUALS.isEmpty()) {
            return;
        }
        var pieces = FRAME_LAYERS.get(layer);
        if (pieces == null || pieces.isEmpty()) {
            return;
        }
        var anchor = BlockPos.containing(cameraX, cameraY, cameraZ);
        if (layer == RenderType.solid()) {
            renderSolid(
                    layer,
                    pieces,
                    anchor,
                    cameraX,
                    cameraY,
                    cameraZ,
                    view,
                    projection
            );
            return;
        }
        if (layerMemory == null) {
            // Started at a capacity argument of 1 << 16 = 65536 bytes and reused for every layer.
            layerMemory = new ByteBufferBuilder(1 << 16);
        }
        if (layerBuffer == null) {
            layerBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        var memory = layerMemory;
        var gpu = layerBuffer;
        try {
            var buffer = new BufferBuilder(
                    memory,
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.BLOCK
            );
            var stack = new PoseStack();
            for (var piece : pieces) {
                drawPiece(stack, buffer, anchor, piece, layer);
            }
            var mesh = buffer.build();
            if (mesh == null) {
                return;
            }
            // Quads are sorted for the camera position expressed relative to the anchor, the same
            // space the vertices were built in.
            if (layer == RenderType.translucent()
                    || layer == RenderType.tripwire()) {
                var sorting = layer == RenderType.translucent()
                        ? TRANSLUCENT_SORT
                        : TRIPWIRE_SORT;
                mesh.sortQuads(
                        memory,
                        sorting.at(
                                (float) (cameraX - anchor.getX()),
                                (float) (cameraY - anchor.getY()),
                                (float) (cameraZ - anchor.getZ())
                        )
                );
            }
            AutoCloseable scope = shaderFrame
                    ? AerialSlamIrisTerrainCompat.beginLayer(layer)
                    : null;
            try {
                layer.setupRenderState();
                gpu.bind();
                gpu.upload(mesh);
                var shader = RenderSystem.getShader();
                if (shader != null) {
                    // Positions are already placed by the anchor-shifted view matrix, so the chunk
                    // offset uniform is zeroed to add nothing further.
                    if (shader.CHUNK_OFFSET != null) {
                        shader.CHUNK_OFFSET.set(0, 0, 0);
                    }
                    gpu.drawWithShader(
                            new Matrix4f(view).translate(
                                    (float) (anchor.getX() - cameraX),
                                    (float) (anchor.getY() - cameraY),
                                    (float) (anchor.getZ() - cameraZ)
                            ),
                            projection,
                            shader
                    );
                }
            } finally {
                // Runs even if drawing throws, so render state, the vertex buffer binding and the
                // shader scope are always restored.
                VertexBuffer.unbind();
                layer.clearRenderState();
                if (scope != null) {
                    try {
                        scope.close();
                    } catch (Exception e) {
                        throw new IllegalStateException(
                                "\u5730\u5f62\u7279\u6548\u5149\u5f71\u9636\u6bb5\u6062\u590d\u5931\u8d25",
                                e
                        );
                    }
                }
            }
        } finally {
            // Cleared so the next layer starts writing at the beginning of the same memory.
            memory.clear();
        }
    }

    /**
     * Keys the cached solid upload on frame counter, anchor, material and a 12-entry shade table
     * (first six with shade on, last six off). SOLID_UPLOAD.prepare creates the buffer and calls
     * uploadSolid as the key requires; a null result means nothing to draw.
     */
    private static void renderSolid(
            RenderType layer,
            List<Piece> pieces,
            BlockPos anchor,
            double cameraX,
            double cameraY,
            double cameraZ,
            Matrix4f view,
            Matrix4f projection
    ) {
        var level = Minecraft.getInstance().level;
        var shades = new float[12];
        for (var side : DIRECTIONS) {
            shades[side.ordinal()] = level.getShade(side, true);
            shades[side.ordinal() + 6] = level.getShade(side, false);
        }
        var material = shaderFrame
                ? AerialSlamIrisTerrainCompat.uploadMaterial()
                : AerialSlamFrameUpload.VANILLA;
        var key = new AerialSlamFrameUpload.Key(
                uploadFrame,
                anchor,
                material,
                shades
        );
        var gpu = SOLID_UPLOAD.prepare(
                key,
                () -> new VertexBuffer(VertexBuffer.Usage.DYNAMIC),
                target -> uploadSolid(target, pieces, anchor, layer)
        );
        if (gpu == null) {
            return;
        }
        AutoCloseable scope = shaderFrame
                ? AerialSlamIrisTerrainCompat.beginLayer(layer)
                : null;
        try {
            layer.setupRenderState();
            gpu.bind();
            var shader = RenderSystem.getShader();
            if (shader != null) {
                if (shader.CHUNK_OFFSET != null) {
                    shader.CHUNK_OFFSET.set(0, 0, 0);
                }
                gpu.drawWithShader(
                        new Matrix4f(view).translate(
                                (float) (anchor.getX() - cameraX),
                                (float) (anchor.getY() - cameraY),
                                (float) (anchor.getZ() - cameraZ)
                        ),
                        projection,
                        shader
                );
            }
        } finally {
            VertexBuffer.unbind();
            layer.clearRenderState();
            if (scope != null) {
                try {
                    scope.close();
                } catch (Exception e) {
                    throw new IllegalStateException(
                            "\u5730\u5f62\u7279\u6548\u5149\u5f71\u9636\u6bb5\u6062\u590d\u5931\u8d25",
                            e
                    );
                }
            }
        }
    }

    /**
     * Builds the solid mesh and uploads it into target, returning false when no vertices were
     * written; the mesh is closed by try-with-resources after upload.
     */
    private static boolean uploadSolid(
            VertexBuffer gpu,
            List<Piece> pieces,
            BlockPos anchor,
            RenderType layer
    ) {
        if (layerMemory == null) {
            layerMemory = new ByteBufferBuilder(1 << 16);
        }
        try {
            var buffer = new BufferBuilder(
                    layerMemory,
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.BLOCK
            );
            var stack = new PoseStack();
            for (var piece : pieces) {
                drawPiece(stack, buffer, anchor, piece, layer);
            }
            try (var mesh = buffer.build()) {
                if (mesh == null) {
                    return false;
                }
                gpu.bind();
                gpu.upload(mesh);
                return true;
            }
        } finally {
            VertexBuffer.unbind();
            layerMemory.clear();
        }
    }

    /**
     * Places a piece relative to the anchor and applies its frame, then writes each visible face
     * with brightness scaled by a shade blended from the transformed normal. Axis shades are
     * weighted by squared components, so a normal (0.6, 0.8, 0) gives 0.36 × east + 0.64 × up, and
     * an axis-aligned normal gets exactly that side's shade.
     */
    private static void drawPiece(
            PoseStack stack,
            BufferBuilder buffer,
            BlockPos anchor,
            Piece piece,
            RenderType layer
    ) {
        var level = Minecraft.getInstance().level;
        stack.pushPose();
        try {
            var x = piece.pos.getX() - anchor.getX();
            var y = piece.pos.getY() - anchor.getY();
            var z = piece.pos.getZ() - anchor.getZ();
            stack.translate(x, y, z);
            stack.mulPose(piece.frame);
            if (shaderFrame) {
                AerialSlamIrisTerrainCompat.beginBlock(
                        buffer,
                        piece.state,
                        x,
                        y,
                        z
                );
            }
            var brightness = piece.brightness;
            // A null prepared quad means the face was hidden for this frame.
            for (var face : piece.layers.get(layer)) {
                var quad = face.prepared.quad();
                if (quad == null) {
                    continue;
                }
                var direction = face.quad.getDirection();
                var normal = piece.normals.get(piece.frame, direction);
                var shaded = face.quad.isShade();
                var shade = normal.x * normal.x
                        * level.getShade(
                        normal.x < 0 ? Direction.WEST : Direction.EAST,
                        shaded
                )
                        + normal.y * normal.y
                        * level.getShade(
                        normal.y < 0 ? Direction.DOWN : Direction.UP,
                        shaded
                )
                        + normal.z * normal.z
                        * level.getShade(
                        normal.z < 0 ? Direction.NORTH : Direction.SOUTH,
                        shaded
                );
                for (var i = 0; i < 4; i++) {
                    brightness[i] = face.prepared.brightness()[i] * shade;
                }
                buffer.putBulkData(
                        stack.last(),
                        quad,
                        brightness,
                        face.r,
                        face.g,
                        face.b,
                        1,
                        face.prepared.light(),
                        OverlayTexture.NO_OVERLAY,
                        true
                );
            }
        } finally {
            if (shaderFrame) {
                AerialSlamIrisTerrainCompat.endBlock(buffer);
            }
            stack.popPose();
        }
    }

    /**
     * Positions of stationary blocks are absent from the map and count as exposure zero.
     */
    private static float neighborExposure(BlockPos pos) {
        return FRAME_EXPOSURE.getOrDefault(pos.asLong(), 0f);
    }
}
