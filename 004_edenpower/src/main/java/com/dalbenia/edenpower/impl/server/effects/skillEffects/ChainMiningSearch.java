/*
 * Finds the blocks a chain mine may take by a breadth-first search from the origin over its
 * surrounding positions, keeping only blocks of the origin's type, or its paired deepslate ore,
 * that the player can mine with the held tool. ChainMiningEffect uses collect to plan targets,
 * then canMine, matches and deepslateVariantOf to recheck each block before removing it.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 链锁挖掘共用的搜索助手。一字排开的 BlockPos 偏移量序列：(dx,dy,dz) x 26。
 */
public final class ChainMiningSearch {

    /**
     * The first six triples are the face neighbours, so face-adjacent blocks are reached before
     * edge and corner ones.
     */
    private static final int[] NEIGHBOR_DELTAS = {
            0, 1, 0,  0, -1, 0,   0, 0, -1,  0, 0, 1,
            1, 0, 0,  -1, 0, 0,   1, 0, -1,  -1, 0, -1,
            1, 0, 1,  -1, 0, 1,   0, 1, -1,  0, 1, 1,
            1, 1, 0,  -1, 1, 0,   1, 1, -1,  -1, 1, -1,
            1, 1, 1,  -1, 1, 1,   0, -1, -1, 0, -1, 1,
            1, -1, 0, -1, -1, 0,  1, -1, -1, -1, -1, -1,
            1, -1, 1, -1, -1, 1
    };

    private ChainMiningSearch() {
    }

    /**
     * 从 origin 出发 BFS 到最多 maxBlocks 个方块（含本体）。本体可挖时始终被包含；
     * 本体不可扩展（或不可挖）时返回空集。
     */
    public static Set<BlockPos> collect(Level level, Player player, BlockPos origin, int maxBlocks) {
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        if (maxBlocks <= 0) return result;

        BlockState originState = level.getBlockState(origin);
        // An origin of air, liquid, or zero or negative destroy speed yields an empty set, even
        // for creative players.
        if (!isExpandable(level, origin, originState)) return result;
        if (!canMine(player, level, origin)) return result;

        Block deepslateVariant = deepslateVariantOf(originState.getBlock());
        result.add(origin);

        // seen also holds rejected positions, so each position is read and tested at most once per
        // call.
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        seen.add(origin);
        frontier.add(origin);

        // Both loops stop once the result reaches maxBlocks, even partway through one block's
        // neighbours.
        while (!frontier.isEmpty() && result.size() < maxBlocks) {
            BlockPos current = frontier.poll();
            for (int i = 0; i + 2 < NEIGHBOR_DELTAS.length && result.size() < maxBlocks; i += 3) {
                BlockPos next = new BlockPos(
                        current.getX() + NEIGHBOR_DELTAS[i],
                        current.getY() + NEIGHBOR_DELTAS[i + 1],
                        current.getZ() + NEIGHBOR_DELTAS[i + 2]
                );
                if (!seen.add(next)) continue;
                BlockState nextState = level.getBlockState(next);
                if (!matches(originState, nextState, deepslateVariant)) continue;
                if (!canMine(player, level, next)) continue;
                result.add(next);
                frontier.add(next);
            }
        }
        return result;
    }

    private static boolean isExpandable(Level level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.liquid()) return false;
        return state.getDestroySpeed(level, pos) > 0.0F;
    }

    public static boolean canMine(Player player, Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.liquid()) return false;
        // Blocks with negative destroy speed pass only for creative players.
        if (state.getDestroySpeed(level, pos) < 0.0F && !player.isCreative()) return false;
        // Blocks that need the right tool for drops are refused with an empty hand or a wrong
        // tool.
        if (state.requiresCorrectToolForDrops()) {
            ItemStack tool = player.getMainHandItem();
            if (tool.isEmpty()) return false;
            if (!tool.isCorrectToolForDrops(state)) return false;
        }
        return true;
    }

    public static boolean matches(BlockState from, BlockState to, Block deepslateVariant) {
        Block a = from.getBlock();
        Block b = to.getBlock();
        // Only the origin's own paired variant extends the match beyond the exact same block.
        if (a == b) return true;
        return deepslateVariant != null && b == deepslateVariant;
    }

    public static Block deepslateVariantOf(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) return null;
        String path = id.getPath();
        if (!path.endsWith("_ore")) return null;
        // Only ids ending in _ore get a pair; the deepslate_ prefix is removed or added within the
        // same namespace, so iron_ore pairs with deepslate_iron_ore and back.
        String variantPath = path.startsWith("deepslate_")
                ? path.substring("deepslate_".length())
                : "deepslate_" + path;
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), variantPath));
    }
}
