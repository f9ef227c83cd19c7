/*
 * Registers two entity types in the eden_heal namespace. The holders resolve only after
 * EdenHealAddon.register attaches ENTITY_TYPES to the mod event bus. Both types are MISC, cannot
 * be summoned by command and are not saved with the world.
 */
package cn.ixvemex.edenheal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types registered by the Heal addon. */
public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "eden_heal");

    /**
     * A 4-by-4 hitbox, tracked by clients within 16 chunks and synced every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackHoleEntity>> BLACK_HOLE =
            ENTITY_TYPES.register("black_hole", () -> EntityType.Builder.of(
                    BlackHoleEntity::new, MobCategory.MISC)
                    .sized(4f, 4f).clientTrackingRange(16).updateInterval(20)
                    .noSummon().noSave().build("eden_heal:black_hole"));
    /**
     * One block wide and four blocks tall, tracked within 8 chunks and synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TornadoEntity>> TORNADO =
            ENTITY_TYPES.register("tornado", () -> EntityType.Builder.of(
                    TornadoEntity::new, MobCategory.MISC)
                    .sized(1f, 4f).clientTrackingRange(8).updateInterval(1)
                    .noSummon().noSave().build("eden_heal:tornado"));

    private ModEntities() {
    }
}
