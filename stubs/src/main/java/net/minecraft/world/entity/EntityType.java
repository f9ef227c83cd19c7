// Stand-in for Minecraft's EntityType: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Marker> MARKER = register("marker", Builder.of(Marker::new, MobCategory.MISC).sized(0, 0));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave().noSummon());
    public static final EntityType<?> BEE = animal("bee", 0.7F, 0.6F);
    public static final EntityType<?> COD = vanilla("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<?> DOLPHIN = vanilla("dolphin", MobCategory.WATER_CREATURE, 0.9F, 0.6F);
    public static final EntityType<?> ENDER_DRAGON = vanilla("ender_dragon", MobCategory.MONSTER, 16, 8);
    public static final EntityType<?> ENDERMAN = vanilla("enderman", MobCategory.MONSTER, 0.6F, 2.9F);
    public static final EntityType<?> GOAT = animal("goat", 0.9F, 1.3F);
    public static final EntityType<?> IRON_GOLEM = vanilla("iron_golem", MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<net.minecraft.world.entity.animal.horse.Llama> LLAMA = register("llama", Builder.of(net.minecraft.world.entity.animal.horse.Llama::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<?> PANDA = animal("panda", 1.3F, 1.25F);
    public static final EntityType<?> PIGLIN = vanilla("piglin", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<?> POLAR_BEAR = vanilla("polar_bear", MobCategory.CREATURE, 1.4F, 1.4F);
    public static final EntityType<?> SALMON = vanilla("salmon", MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
    public static final EntityType<?> TRADER_LLAMA = vanilla("trader_llama", MobCategory.CREATURE, 0.9F, 1.87F);
    public static final EntityType<?> TROPICAL_FISH = vanilla("tropical_fish", MobCategory.WATER_AMBIENT, 0.5F, 0.4F);
    public static final EntityType<?> VILLAGER = vanilla("villager", MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<?> WANDERING_TRADER = vanilla("wandering_trader", MobCategory.CREATURE, 0.6F, 1.95F);
    public static final EntityType<?> WITHER = vanilla("wither", MobCategory.MONSTER, 0.9F, 3.5F);
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = register("wolf", Builder.of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<?> ZOMBIFIED_PIGLIN = vanilla("zombified_piglin", MobCategory.MONSTER, 0.6F, 1.95F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize, boolean summon, boolean fireImmune) {
        this.fireImmune = fireImmune;
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.summon = summon;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    /** A vanilla animal whose entity class has no stand-in: a plain Animal of that type. */
    private static EntityType<?> animal(String id, float width, float height) {
        // Bee, goat and panda made here are plain Animal objects, not the real classes, so they
        // have none of those mobs' own behaviour.
        return register(id, Builder.<net.minecraft.world.entity.animal.Animal>of((type, level) -> new net.minecraft.world.entity.animal.Animal(type, level) {}, MobCategory.CREATURE).sized(width, height));
    }

    /** A vanilla type whose entity class has no stand-in: it is known by id and size, and makes nothing. */
    private static EntityType<?> vanilla(String id, MobCategory category, float width, float height) {
        // The factory returns null, so create gives null for these types where the game makes a
        // real entity; none is marked fire-immune either, though the real ender dragon, wither and
        // zombified piglin are.
        return register(id, Builder.createNothing(category).sized(width, height));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> by(CompoundTag tag) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id")));
    }

    /** Makes the entity the tag names and loads the tag into it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return by(tag).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public T create(ServerLevel level, java.util.function.Consumer<T> configure, BlockPos pos, MobSpawnType reason,
                    boolean alignPosition, boolean invertY) {
        T entity = create(level);
        if (entity == null) return null;
        // The spawn reason and both booleans are ignored, so the y position is never offset, and
        // no spawn setup runs on a mob as it does in the real method.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360, 0);
        if (configure != null) configure.accept(entity);
        return entity;
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean fireImmune() { return fireImmune; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true, summon = true, fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            summon = false;
            return this;
        }

        /**
         * The range is ignored; the real builder keeps it for entity tracking.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        /**
         * The interval is ignored; the real builder keeps it as the tracking update interval.
         */
        public Builder<T> updateInterval(int interval) {
            return this;
        }

        /**
         * The id goes unused; the real builder looks up a data-fixer type with it.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, summon, fireImmune);
        }
    }
}
