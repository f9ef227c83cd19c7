/*
 * Registers the mod's nine spell entity types in a deferred register under eden_power. Every type
 * is MISC, marked noSummon so the summon command rejects it, and noSave so none is written to
 * chunk data and all vanish on unload or restart. clientTrackingRange is in chunks and
 * updateInterval is the number of ticks between position syncs to clients. ModClientSetup
 * registers a renderer for each of the nine types.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceEntity;
import com.dalbenia.edenpower.impl.server.skills.active.SkillFireball;
import com.dalbenia.edenpower.impl.server.skills.active.SkillFrostArrow;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "eden_power");

    /**
     * sized takes width then height in blocks; the string given to build matches the registry id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EldritchOrbEntity>> ELDRITCH_ORB =
            ENTITIES.register("eldritch_orb", () -> EntityType.Builder.<EldritchOrbEntity>of(EldritchOrbEntity::new, MobCategory.MISC)
                    .sized(0.9f, 0.9f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSummon()
                    .noSave()
                    .build("eden_power:eldritch_orb"));

    /**
     * The registry path is summon_bat, so the entity id is eden_power:summon_bat, not spell_bat
     * like the field and model layer.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpellBatEntity>> SPELL_BAT =
            ENTITIES.register("summon_bat", () -> EntityType.Builder.<SpellBatEntity>of(SpellBatEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.9f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSummon()
                    .noSave()
                    .build("eden_power:summon_bat"));

    public static final DeferredHolder<EntityType<?>, EntityType<SwordRushEntity>> SWORD_RUSH =
            ENTITIES.register("sword_rush", () -> EntityType.Builder.<SwordRushEntity>of(SwordRushEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .noSummon()
                    .noSave()
                    .build("eden_power:sword_rush"));

    /**
     * A 2.4-wide, 5-high box, the largest here; it is synced to clients within 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostMistDragonEntity>> FROST_DRAGON_MIST =
            ENTITIES.register("frost_dragon_mist", () -> EntityType.Builder.<FrostMistDragonEntity>of(FrostMistDragonEntity::new, MobCategory.MISC)
                    .sized(2.4f, 5.0f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .noSummon()
                    .noSave()
                    .build("eden_power:frost_dragon_mist"));

    /**
     * Tracked within 24 chunks, the widest range here, so clients see the grip from farther away
     * than any other of these types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BoneHandEntity>> BONE_GRIP =
            ENTITIES.register("bone_grip", () -> EntityType.Builder.<BoneHandEntity>of(
                            BoneHandEntity::new, MobCategory.MISC)
                    .sized(0.9f, 0.9f).clientTrackingRange(24).updateInterval(1)
                    .noSummon().noSave().build("eden_power:bone_grip"));

    /**
     * 0.3125 is 5/16 of a block on each side.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SkillFireball>>
            SKILL_FIREBALL = ENTITIES.register("skill_fireball", () -> EntityType.Builder.<SkillFireball>of(
                            SkillFireball::new, MobCategory.MISC)
                    .sized(0.3125f, 0.3125f)
                    .clientTrackingRange(8).updateInterval(1).noSummon().noSave()
                    .build("eden_power:skill_fireball"));

    public static final DeferredHolder<EntityType<?>, EntityType<SkillFrostArrow>>
            SKILL_FROST_ARROW = ENTITIES.register("skill_frost_arrow", () -> EntityType.Builder.<SkillFrostArrow>of(
                            SkillFrostArrow::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(8).updateInterval(1).noSummon().noSave()
                    .build("eden_power:skill_frost_arrow"));

    /**
     * A 0.1 box synced every second tick, half as often as the other types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MinghaiStormEntity>> MINGHAI_STORM =
            ENTITIES.register("minghai_storm", () -> EntityType.Builder.<MinghaiStormEntity>of(
                            MinghaiStormEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .noSummon()
                    .noSave()
                    .build("eden_power:minghai_storm"));

    public static final DeferredHolder<EntityType<?>, EntityType<RiftPierceEntity>> RIFT_PIERCE =
            ENTITIES.register("rift_pierce", () -> EntityType.Builder.<RiftPierceEntity>of(RiftPierceEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSummon()
                    .noSave()
                    .build("eden_power:rift_pierce"));

    private ModEntities() {
    }
}
