/*
 * Farmland in two grades, normal and rich, that stays fully wet, is not trampled, and doubles the
 * drops of mature crops growing on it. The static deferred registers create both blocks and their
 * items, and register attaches them and the listeners to the event buses. The rich grade reaches a
 * rich soil boost method from an optional mod by reflection, looked up once and cached. The rich
 * grade also drops that mod's rich soil, falling back to dirt when it is absent.
 */
package com.dalbenia.edenpower.impl.benefits;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootParams;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 永久耕地：两档（普通 / 沃土），不需浇水、永远湿润；沃土另带沃土作物增益。
 * <p>方块与物品注册在本文件，由 {@link #register(IEventBus)} 挂到模组事件总线。</p>
 */
public final class PermanentFarmlandBlock extends FarmBlock {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("eden_power");
    public static final DeferredBlock<PermanentFarmlandBlock> NORMAL = BLOCKS.register("permanent_farmland",
            () -> new PermanentFarmlandBlock(false));
    public static final DeferredBlock<PermanentFarmlandBlock> RICH = BLOCKS.register("permanent_rich_farmland",
            () -> new PermanentFarmlandBlock(true));

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("eden_power");
    public static final DeferredItem<BlockItem> NORMAL_ITEM = ITEMS.registerSimpleBlockItem(NORMAL);
    public static final DeferredItem<BlockItem> RICH_ITEM = ITEMS.registerSimpleBlockItem(RICH);

    /** 沃土档：随机刻时调用农夫乐事沃土的作物增益。 */
    private final boolean rich;

    /**
     * The registers and the creative tab listener go on the mod bus, while the drop listener goes
     * on the global game bus, where block drop events are posted.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        modEventBus.addListener(PermanentFarmlandBlock::creativeContents);
        // 双倍收获：永久耕地上的成熟作物掉落翻倍
        NeoForge.EVENT_BUS.addListener(PermanentFarmlandBlock::doubleHarvest);
    }

    /**
     * 成熟作物（含成熟的瓶子草作物）长在永久耕地上时，收获掉落翻倍；未成熟不翻。
     */
    private static void doubleHarvest(BlockDropsEvent event) {
        List<ItemEntity> drops = event.getDrops();
        if (drops.isEmpty()) {
            return;
        }
        BlockState state = event.getState();
        BlockPos root = event.getPos();
        // Only mature crops count: a CropBlock at max age or a pitcher crop at age 4; any other
        // block leaves the drops untouched.
        if (state.getBlock() instanceof CropBlock crop) {
            if (!crop.isMaxAge(state)) {
                return;
            }
        } else if (state.getBlock() instanceof PitcherCropBlock) {
            if (state.getValue(PitcherCropBlock.AGE) != 4) {
                return;
            }
            // 破坏发生在上半时，以下半为根检查下方耕地
            if (state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER) {
                root = root.below();
            }
        } else {
            return;
        }
        // The block under the crop's lower half must be permanent farmland; any other ground keeps
        // the normal drops.
        if (!(event.getLevel().getBlockState(root.below()).getBlock() instanceof PermanentFarmlandBlock)) {
            return;
        }
        // The size is read once, so copies appended inside the loop are not visited and doubled
        // again.
        int size = drops.size();
        for (int i = 0; i < size; i++) {
            ItemEntity drop = drops.get(i);
            ItemStack stack = drop.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            // 翻倍后不超过最大堆叠时直接翻倍，否则追加一份掉落实体的副本
            if (stack.getCount() <= stack.getMaxStackSize() / 2) {
                // Example: 3 seeds with a max stack of 64 become 6 in place, while 40 wheat
                // exceeds 32, so a second entity with another 40 is added; an item that stacks to
                // 1 is always copied.
                drop.setItem(stack.copyWithCount(stack.getCount() * 2));
            } else {
                drops.add(drop.copy());
            }
        }
    }

    private static void creativeContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.NATURAL_BLOCKS)) {
            event.accept(new ItemStack(NORMAL_ITEM.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(RICH_ITEM.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public PermanentFarmlandBlock(boolean rich) {
        // Uses vanilla farmland's properties and makes moisture 7 the default state, so a newly
        // placed block starts wet.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.FARMLAND));
        this.rich = rich;
        registerDefaultState(defaultBlockState().setValue(MOISTURE, 7));
    }

    /** 沃土档依赖的农夫乐事沃土农田 id。 */
    static final ResourceLocation RICH_FARMLAND =
            ResourceLocation.parse("farmersdelight:rich_soil_farmland");

    private static final ResourceLocation RICH_SOIL =
            ResourceLocation.parse("farmersdelight:rich_soil");
    /**
     * Cached reflective handle that is null when the class or method cannot be found;
     * boostResolved keeps the lookup to one attempt, even after a failure.
     */
    private static Method boost;
    private static boolean boostResolved;

    /** 沃土档是否可用：依赖模组的方块在册且其增益方法可解析。 */
    public static boolean richAvailable() {
        // Both must hold: the rich farmland id is registered and the boost method resolved.
        return BuiltInRegistries.BLOCK.containsKey(RICH_FARMLAND) && resolveBoost() != null;
    }

    /** 农夫乐事的沃土方块，缺失时退回泥土。 */
    private static Block richSoilOrDirt() {
        return BuiltInRegistries.BLOCK.getOptional(RICH_SOIL)
                .orElse(Blocks.DIRT);
    }

    /** 跨模组增益方法 RichSoilBlock.tryBoostingPlantsAboveAndBelow，首次调用时解析一次；类或方法不在即为 null。 */
    private static Method resolveBoost() {
        if (!boostResolved) {
            boostResolved = true;
            try {
                boost = Class.forName("vectorwing.farmersdelight.common.block.RichSoilBlock")
                        .getMethod("tryBoostingPlantsAboveAndBelow",
                                ServerLevel.class, BlockPos.class, RandomSource.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // 沃土增益静默缺席，永久耕地本体不受影响
            }
        }
        return boost;
    }

    /**
     * 上方植物是作物时允许其生长，其余情况交由默认判断。
     */
    @Override
    public TriState canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, Direction facing, BlockState plant) {
        // Any crop above is accepted outright; other plants and other faces fall back to the
        // default rules.
        if (facing == Direction.UP && plant.getBlock() instanceof CropBlock) {
            return TriState.TRUE;
        }
        return TriState.DEFAULT;
    }

    /**
     * 每次随机刻：湿度强制拉回 7；沃土档再调用农夫乐事沃土的作物增益。
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The inherited random tick is not called, so farmland drying and reverting never runs
        // here; moisture is only pulled back to 7 when it differs.
        if (state.getValue(MOISTURE) != 7) {
            level.setBlock(pos, state.setValue(MOISTURE, 7), Block.UPDATE_CLIENTS);
        }
        if (rich && resolveBoost() != null) {
            try {
                // 反射调用农夫乐事沃土的增益方法
                Block soil = BuiltInRegistries.BLOCK.get(RICH_SOIL);
                // The method is invoked on the registered rich soil block with this farmland's
                // position; a reflective failure is rethrown unchecked instead of being ignored.
                boost.invoke(soil, level, pos, random);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("沃土作物增益调用失败", failure);
            }
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (!rich) {
            return super.getDrops(state, params);
        }
        // The rich grade drops the loot of rich soil, or of dirt when that is absent, with the
        // same loot parameters.
        return richSoilOrDirt().defaultBlockState().getDrops(params);
    }

    /**
     * 摔落只造成伤害，不会把耕地踩回泥土。
     */
    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        // Skipping the inherited fall handling means no trampling; only fall damage with
        // multiplier 1 is applied.
        entity.causeFallDamage(distance, 1.0F, level.damageSources().fall());
    }

    /**
     * 定时检查：耕地无法存活时退回沃土（沃土档）或泥土。
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.canSurvive(level, pos)) {
            // When it can no longer stand, the rich grade turns into rich soil, or dirt when that
            // is absent, and the normal grade into dirt.
            Block soil = rich ? richSoilOrDirt() : Blocks.DIRT;
            level.setBlockAndUpdate(pos, soil.defaultBlockState());
        }
    }
}
