/*
 * Finds a spot near a player where a pet's bounding box can stand, and rates candidate boxes. The
 * public find makes the pet's box relative to its feet. When riding, it also extends the box
 * upward to cover the player. It then searches rings around the player's block. Each candidate
 * goes through evaluate, which rejects boxes outside build height, outside the world border or
 * over unloaded chunks, and boxes touching hazardous blocks or colliding. Otherwise evaluate
 * separates boxes standing on sturdy ground from boxes hanging in air. The border, chunk and
 * collision checks are passed in as functions.
 */
package com.dalbenia.edenpower.pet;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PetLanding {
    /**
     * BLOCKED rejects a box. AIR means it fits but at least one column lacks a sturdy top face
     * beneath it. GROUNDED means every column beneath has one.
     */
    enum Suitability { BLOCKED, AIR, GROUNDED }

    private PetLanding() {}

    /**
     * True for any block holding a fluid, including waterlogged blocks, and for the listed
     * damaging, trapping or portal blocks. evaluate applies it to the layer under the box and to
     * every block the box spans.
     */
    public static boolean hazardous(BlockState state) {
        return !state.getFluidState().isEmpty()
                || state.is(BlockTags.FIRE) || state.is(Blocks.CACTUS)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL);
    }

    public static Vec3 find(ServerPlayer player, Entity pet, boolean riding) {
        ServerLevel level = player.serverLevel();
        // Subtracting the pet's position gives a box relative to its feet, so it can be moved onto
        // any candidate; e.g. a box 0.6 wide with the pet at x 10.0 becomes -0.3..0.3.
        AABB relativeBox = pet.getBoundingBox().move(Vec3.ZERO.subtract(pet.position()));
        // The rider's height plus 0.3 of headroom is added so the seated player also has to fit.
        if (riding) relativeBox = relativeBox.expandTowards(0.0, player.getBbHeight() + 0.3, 0.0);
        AABB bounds = relativeBox;
        // Riding candidates use mountSpaceClear, which ignores the rider; otherwise the level's
        // normal collision test for the pet is used.
        return find(player.position(), bounds, riding, candidate -> evaluate(level, candidate,
                level.getWorldBorder()::isWithinBounds,
                (x, z) -> level.getChunkSource().hasChunk(x, z),
                box -> riding ? mountSpaceClear(level, pet, player, box) : level.noCollision(pet, box)));
    }

    static Vec3 find(Vec3 origin, AABB relativeBox, boolean riding, Function<AABB, Suitability> evaluate) {
        // A riding player's exact position is tried first, and any non-BLOCKED result, AIR
        // included, is returned without searching.
        if (riding && evaluate.apply(relativeBox.move(origin)) != Suitability.BLOCKED) return origin;
        return find(BlockPos.containing(origin), relativeBox, evaluate);
    }

    private static boolean mountSpaceClear(ServerLevel level, Entity pet, Entity rider, AABB box) {
        if (!level.noBlockCollision(pet, box)) return false;
        // The box is inflated by 1.0E-7 so that entities merely touching it are also found; only
        // those passing blocksMount count.
        return level.getEntities(pet, box.inflate(1.0E-7), other -> blocksMount(pet, rider, other)).isEmpty();
    }

    static boolean blocksMount(Entity pet, Entity rider, Entity other) {
        // The rider and spectators never block; any other entity blocks only if the pet can
        // collide with it.
        return other != rider && !other.isSpectator() && pet.canCollideWith(other);
    }

    /**
     * Returns the first GROUNDED spot in search order, else the first AIR spot seen, else null
     * when every candidate in all 8 rings is BLOCKED.
     */
    static Vec3 find(BlockPos origin, AABB relativeBox, Function<AABB, Suitability> evaluate) {
        Vec3 airborne = null;
        // Radius is the outer loop, so any spot on a closer ring wins over a farther one at any
        // height.
        for (int radius = 1; radius <= 8; radius++) {
            for (int height = 0; height <= 4; height++) {
                // Height 0 is visited once; each other height is tried above and then below.
                int[] directions = height == 0 ? new int[]{1} : new int[]{1, -1};
                for (int sign : directions) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            // Keeps only cells on the ring's edge, where the larger offset equals
                            // the radius; radius 1 gives 8 cells, radius 2 gives 16.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                            // Candidates sit at the bottom centre of a block, e.g. block (3, 64,
                            // -2) gives (3.5, 64.0, -1.5).
                            Vec3 spot = Vec3.atBottomCenterOf(origin.offset(dx, height * sign, dz));
                            Suitability suitability = evaluate.apply(relativeBox.move(spot));
                            if (suitability == Suitability.GROUNDED) return spot;
                            if (suitability == Suitability.AIR && airborne == null) airborne = spot;
                        }
                    }
                }
            }
        }
        return airborne;
    }

    public static boolean safe(ServerLevel level, Entity entity, AABB box) {
        // Both AIR and GROUNDED count as acceptable here.
        return evaluate(level, entity, box) != Suitability.BLOCKED;
    }

    private static Suitability evaluate(ServerLevel level, Entity entity, AABB box) {
        return evaluate(level, box, level.getWorldBorder()::isWithinBounds,
                (x, z) -> level.getChunkSource().hasChunk(x, z), bounds -> level.noCollision(entity, bounds));
    }

    static Suitability evaluate(BlockGetter level, AABB box, Predicate<AABB> withinBorder,
                                BiPredicate<Integer, Integer> loaded, Predicate<AABB> noCollision) {
        // Build limits and the border are checked before any chunk or block is read.
        if (box.minY <= level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight()
                || !withinBorder.test(box)) return Suitability.BLOCKED;
        // Subtracting 1.0E-3 keeps an edge lying exactly on a block boundary from claiming the
        // next block, e.g. maxX 11.0 gives block 10, not 11.
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.floor(box.maxX - 1.0E-3);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.floor(box.maxZ - 1.0E-3);
        // >> 4 turns block coordinates into chunk coordinates. Any unloaded chunk blocks the box
        // before any of its block states are read.
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) if (!loaded.test(x, z)) return Suitability.BLOCKED;
        }
        boolean grounded = true;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The support row is the block layer just below the box's lowest block row.
                BlockPos ground = new BlockPos(x, (int) Math.floor(box.minY) - 1, z);
                BlockState support = level.getBlockState(ground);
                if (hazardous(support)) return Suitability.BLOCKED;
                // A non-sturdy support only downgrades the result to AIR; it does not block.
                if (!support.isFaceSturdy(level, ground, Direction.UP)) grounded = false;
                // The upper bound is inclusive, so the block row containing maxY is scanned too.
                for (int y = (int) Math.floor(box.minY); y <= Math.floor(box.maxY); y++) {
                    if (hazardous(level.getBlockState(new BlockPos(x, y, z)))) return Suitability.BLOCKED;
                }
            }
        }
        // The collision check runs only after every block check has passed.
        if (!noCollision.test(box)) return Suitability.BLOCKED;
        return grounded ? Suitability.GROUNDED : Suitability.AIR;
    }
}
