// Stand-in for Minecraft's Blocks: only the members this project calls, registered under their vanilla names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).mapColor(MapColor.DIRT)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().strength(3.0F).requiresCorrectToolForDrops()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).mapColor(MapColor.GRASS)));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().strength(0.6F).noOcclusion().mapColor(MapColor.DIRT)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100.0F).mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().strength(100.0F).lightLevel(state -> 15).mapColor(MapColor.FIRE)));
    /**
     * A plain block here, without the drag property or the pushing of Minecraft's bubble column.
     */
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(Properties.of().noCollission().mapColor(MapColor.WATER)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().strength(0.3F).lightLevel(state -> 15)));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5F).noOcclusion().mapColor(MapColor.ICE)));
    /**
     * In Minecraft this is the snow layer, which has a layers property; here it has none.
     */
    public static final Block SNOW = register("snow", new Block(Properties.of().strength(0.1F).noOcclusion().mapColor(MapColor.SNOW)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(0.25F).noCollission().dynamicShape().mapColor(MapColor.SNOW)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F).requiresCorrectToolForDrops().lightLevel(state -> 3).mapColor(MapColor.FIRE)));
    public static final Block MELON = register("melon", new Block(Properties.of().strength(1.0F).mapColor(MapColor.PLANT)));
    public static final Block CACTUS = register("cactus", new CactusBlock(Properties.of().strength(0.4F).noOcclusion().mapColor(MapColor.PLANT)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(Properties.of().noCollission().mapColor(MapColor.PLANT)));
    public static final Block SHORT_GRASS = register("short_grass", new TallGrassBlock(Properties.of().noCollission().mapColor(MapColor.PLANT)));
    public static final Block FERN = register("fern", new TallGrassBlock(Properties.of().noCollission().mapColor(MapColor.PLANT)));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(Properties.of().noCollission().mapColor(MapColor.PLANT)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new BushBlock(Properties.of().noCollission().mapColor(MapColor.PLANT)));
    public static final Block WITHER_ROSE = register("wither_rose", new BushBlock(Properties.of().noCollission().mapColor(MapColor.PLANT)));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(Properties.of().strength(1.5F, 3.0F).noOcclusion().dynamicShape()));
    /**
     * Fire, campfires, portals and dripstone are plain blocks here, with none of their Minecraft
     * state properties or behaviour.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollission().lightLevel(state -> 15).mapColor(MapColor.FIRE)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollission().lightLevel(state -> 10)));
    /**
     * Always gives light 15 here; Minecraft's campfire gives light only while lit.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(2.0F).noOcclusion().lightLevel(state -> 15)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().strength(2.0F).noOcclusion().lightLevel(state -> 10)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(Properties.of().strength(3.5F).requiresCorrectToolForDrops().noOcclusion().lightLevel(state -> 10)));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().noCollission().strength(-1.0F).lightLevel(state -> 11)));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollission().strength(-1.0F, 3600000.0F).lightLevel(state -> 15)));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    private Blocks() {
    }
}
