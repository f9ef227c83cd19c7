/*
 * Registers one entity type and two plain items under the "eden_power" namespace through static
 * deferred registers. Nothing reaches the game registries until register hands both registers to
 * the mod event bus; only after that do the holders resolve. DeathCrystalHandler calls
 * DEATH_CRYSTAL.get() when it spawns a crystal, so registration has to happen first.
 */
package com.dalbenia.edenpower.impl.server.deathcrystal;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the death crystal entity type and its two simple items. */
public final class DeathCrystalRegistry {
  private DeathCrystalRegistry() {}

  /**
   * The namespace passed here must match the "eden_power:death_crystal" id given to build below.
   */
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
      DeferredRegister.create(Registries.ENTITY_TYPE, "eden_power");

  /** The death crystal entity: fire-immune and not summonable. */
  public static final DeferredHolder<EntityType<?>, EntityType<DeathCrystalEntity>> DEATH_CRYSTAL =
      ENTITY_TYPES.register(
          "death_crystal",
          () ->
              EntityType.Builder.of(DeathCrystalEntity::new, MobCategory.MISC)
                  .sized(0.8F, 0.8F)
                  .clientTrackingRange(10)
                  .updateInterval(1)
                  .fireImmune()
                  // Cannot be created with /summon.
                  .noSummon()
                  .build("eden_power:death_crystal"));

  /**
   * registerSimpleItem creates each item as a plain Item with default properties and no custom
   * behaviour.
   */
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("eden_power");

  public static final DeferredItem<Item> CORE_ITEM = ITEMS.registerSimpleItem("death_crystal_core");

  public static final DeferredItem<Item> RING_ITEM = ITEMS.registerSimpleItem("death_crystal_ring");

  /**
   * Call this once with the mod event bus. Without it, neither register is attached and every
   * holder here stays unbound.
   */
  public static void register(IEventBus modBus) {
    ENTITY_TYPES.register(modBus);
    ITEMS.register(modBus);
  }
}
