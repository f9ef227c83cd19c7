// Stand-in for Minecraft's Items: only the members this project calls, registered under their vanilla names.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item CACTUS = block(Blocks.CACTUS);
    public static final Item SUGAR_CANE = block(Blocks.SUGAR_CANE);
    /**
     * Plain Items, not BlockItems as in Minecraft, so Item.BY_BLOCK holds no entry for their
     * blocks.
     */
    public static final Item NETHERRACK = item("netherrack");
    public static final Item END_STONE = item("end_stone");
    public static final Item TNT = item("tnt");
    public static final Item CHEST = item("chest");
    public static final Item CRAFTING_TABLE = item("crafting_table");
    public static final Item LODESTONE = item("lodestone");
    public static final Item LIGHTNING_ROD = item("lightning_rod");
    public static final Item BARRIER = item("barrier");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals");
    public static final Item LEAD = item("lead");
    /**
     * A plain Item with only a stack limit, so using it passes, unlike Minecraft's own spyglass
     * item.
     */
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item END_CRYSTAL = item("end_crystal");
    public static final Item SKELETON_SKULL = item("skeleton_skull");
    public static final Item RED_BED = register("red_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item CROSSBOW = register("crossbow", new Item(new Item.Properties().durability(465)));
    public static final Item IRON_SWORD = register("iron_sword", tool(250, 2));
    public static final Item DIAMOND_SWORD = register("diamond_sword", tool(1561, 2));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", pickaxe(250, 6.0F));
    public static final Item IRON_HOE = register("iron_hoe", tool(250, 1));
    /**
     * Only the animation changes; the use duration stays 0 from Item, where Minecraft's shield can
     * be held up for 72000 ticks.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)) {
        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.BLOCK;
        }
    });
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties(8, 12.8F, false, 1.6F))));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6F, true, 1.6F))));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6F, true, 1.6F))));

    /** A pickaxe: fast on, and correct for, the blocks that need a tool. */
    private static Item pickaxe(int durability, float speed) {
        // Fast on, and correct for, every block that needs a tool, where Minecraft's iron pickaxe
        // goes by pickaxe-mineable and tier tags.
        Tool.Rule rule = new Tool.Rule(state -> state.requiresCorrectToolForDrops(), Optional.of(speed), Optional.of(true));
        return new Item(new Item.Properties().durability(durability).component(DataComponents.TOOL, new Tool(List.of(rule), 1.0F, 1)));
    }

    /** A sword or a hoe: a tool, though it mines none of the blocks here faster; the damage is what a mined block wears off it. */
    private static Item tool(int durability, int damagePerBlock) {
        return new Item(new Item.Properties().durability(durability).component(DataComponents.TOOL, new Tool(List.of(), 1.0F, damagePerBlock)));
    }

    private static Item item(String name) {
        return register(name, new Item(new Item.Properties()));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    private Items() {
    }
}
