/*
 * Registers the eden_power:aerial_slam_visual block entity type and defines the entity it builds.
 * register(bus) must attach the deferred register to the mod bus, because TYPE only resolves after
 * registration has run, which the constructor relies on.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 快照裂岩专用方块实体，对任意方块状态有效，不持有额外数据。 */
public class AerialSlamVisualBlockEntity extends BlockEntity {
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "eden_power");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AerialSlamVisualBlockEntity>> TYPE =
            TYPES.register("aerial_slam_visual",
                    () -> new BlockEntityType<>(AerialSlamVisualBlockEntity::new, Set.of(), null) {
                        @Override
                        public boolean isValid(BlockState state) {
                            return true;
                        }
                    });

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public AerialSlamVisualBlockEntity(BlockPos pos, BlockState state) {
        // Fails if the type is requested before registration completes, so no instance can be
        // created earlier.
        super(TYPE.get(), pos, state);
    }
}
