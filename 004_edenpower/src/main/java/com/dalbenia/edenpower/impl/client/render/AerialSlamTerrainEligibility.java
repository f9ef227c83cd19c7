/*
 * Decides whether a Sodium meshing task may be built ahead of time. Its cloned render context must
 * be exactly the 27 sections around the expected section and carry no renderers, block entities or
 * block entity render data. Every stored block state must also pass state, whose verdicts are
 * cached per BlockState reference and never cleared, so each state's model is looked up only once
 * per instance.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.mixin.compat.sodium.AerialSlamSodiumTaskAccessor;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class AerialSlamTerrainEligibility {
    private final Map<BlockState, Boolean> checked = new IdentityHashMap<>();

    public boolean test(ChunkBuilderMeshingTask task, long expectedSection) {
        // A task without the accessor interface cannot expose its context and is rejected.
        if (!(task instanceof AerialSlamSodiumTaskAccessor accessor)) {
            return false;
        }
        ChunkRenderContext context = accessor.edenpower$renderContext();
        // Because && binds tighter than ||, only a non-null, non-empty renderers list is rejected;
        // a null list passes.
        if (!boundedContext(context) || context.getOrigin()
                .asLong() != expectedSection
                || context.getRenderers() != null && !context.getRenderers().isEmpty()) {
            return false;
        }

        for (ClonedChunkSection section : context.getSections()) {
            if (section == null) {
                continue;
            }
            if (section.getBlockEntityMap() != null && !section.getBlockEntityMap().isEmpty()) {
                return false;
            }
            // 拥有方块实体渲染数据的区段同样不参与预建。
            if (section.getBlockEntityRenderDataMap() != null
                    && !section.getBlockEntityRenderDataMap().isEmpty()) {
                return false;
            }
            PalettedContainerRO<BlockState> blocks = section.getBlockData();
            if (blocks != null) {
                // A one-element array is used because the lambda cannot assign a local; after the
                // first rejection, later states skip the lookup, although getAll still visits
                // them.
                final boolean[] valid = { true };
                blocks.getAll(state -> {
                    if (valid[0] && !checked.computeIfAbsent(state, value -> state(
                            value, value.isAir() ? null
                            : Minecraft.getInstance().getBlockRenderer()
                                    .getBlockModel(value))).booleanValue()) {
                        valid[0] = false;
                    }
                });
                if (!valid[0]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The volume's min and max corners, and every non-null cloned section without repeats, must
     * lie within one section of the origin. Exactly 27 sections must be present, so a null slot or
     * a missing neighbour fails.
     */
    static boolean boundedContext(ChunkRenderContext context) {
        if (context == null || context.getOrigin() == null
                || context.getVolume() == null || context.getSections() == null) {
            return false;
        }
        SectionPos center = context.getOrigin();
        BoundingBox volume = context.getVolume();
        if (!AerialSlamTerrainDependencies.contains(center,
                SectionPos.of(new BlockPos(volume.minX(), volume.minY(), volume.minZ())))
                || !AerialSlamTerrainDependencies.contains(center,
                SectionPos.of(new BlockPos(volume.maxX(), volume.maxY(), volume.maxZ())))) {
            return false;
        }

        HashSet<Long> sections = new HashSet<>();
        for (ClonedChunkSection section : context.getSections()) {
            if (section != null && (!AerialSlamTerrainDependencies.contains(center,
                    section.getPosition()) || !sections.add(section.getPosition().asLong()))) {
                return false;
            }
        }
        return sections.size() == 27;
    }

    /**
     * Only blocks registered under the minecraft namespace qualify, and air skips the model check,
     * since its model is passed as null.
     */
    static boolean state(BlockState state, BakedModel model) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()
                .equals("minecraft")
                && AerialSlamNeighborChecks.reusable(state)
                && (state.isAir() || AerialSlamPreparedModels.staticModel(
                model));
    }
}
