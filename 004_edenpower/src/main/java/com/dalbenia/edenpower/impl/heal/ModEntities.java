/*
 * Declares the deferred black hole and tornado entity types under the eden_power namespace.
 * Neither can be summoned by command or saved, so each exists only while code keeps it spawned.
 */
package com.dalbenia.edenpower.impl.heal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 治疗域的实体类型注册表。
 */
public final class ModEntities {
	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
			BuiltInRegistries.ENTITY_TYPE, "eden_power");

	/**
	 * A 4×4 box tracked from 16 chunks away, with position updates every 20 ticks; the tornado
	 * updates every tick.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BlackHoleEntity>> BLACK_HOLE = ENTITY_TYPES.register(
			"black_hole", () -> EntityType.Builder.of(BlackHoleEntity::new, MobCategory.MISC)
					.sized(4.0F, 4.0F)
					.clientTrackingRange(16).updateInterval(20).noSummon().noSave()
					.build("eden_power:black_hole"));

	public static final DeferredHolder<EntityType<?>, EntityType<TornadoEntity>> TORNADO = ENTITY_TYPES.register(
			"tornado", () -> EntityType.Builder.of(TornadoEntity::new, MobCategory.MISC)
					.sized(1.0F, 4.0F).clientTrackingRange(8).updateInterval(1).noSummon().noSave()
					.build("eden_power:tornado"));

	private ModEntities() {
	}
}
