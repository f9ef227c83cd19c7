// Stand-in for Minecraft's BlockBehaviour: only the members this project calls. Block behaviour that
// states delegate to, and the properties blocks are built from.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;

/**
 * Here air() also turns collision and occlusion off through noCollission(); in Minecraft air()
 * only marks the block as air, and blocks such as AIR call noCollission() themselves.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public abstract Item asItem();

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Without loot tables, a block drops its own item. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot params are ignored, while Minecraft's version reads the drops from the block's
        // loot table.
        ItemStack self = new ItemStack(asItem());
        return self.isEmpty() ? List.of() : List.of(self);
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {
    }

    public boolean hasDynamicShape() {
        return properties.dynamicShape;
    }

    public static class Properties {
        boolean hasCollision = true, canOcclude = true, requiresTool, air, liquid, dynamicShape;
        float destroyTime, explosionResistance;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        MapColor mapColor = MapColor.NONE;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties, copy = new Properties();
            copy.hasCollision = from.hasCollision;
            copy.canOcclude = from.canOcclude;
            copy.requiresTool = from.requiresTool;
            copy.air = from.air;
            copy.liquid = from.liquid;
            copy.dynamicShape = from.dynamicShape;
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.lightEmission = from.lightEmission;
            copy.mapColor = from.mapColor;
            return copy;
        }

        public Properties noCollission() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            lightEmission = emission;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresTool = true;
            return this;
        }

        public Properties air() {
            air = true;
            return noCollission();
        }

        /**
         * Likewise liquid() turns collision and occlusion off here, while Minecraft's liquid()
         * only sets the liquid flag.
         */
        public Properties liquid() {
            liquid = true;
            return noCollission();
        }

        public Properties dynamicShape() {
            dynamicShape = true;
            return this;
        }

        public Properties mapColor(MapColor color) {
            mapColor = color;
            return this;
        }
    }
}
