// Stand-in for Minecraft's ItemStack: only the members this project calls. An item, a count and the
// item's data components with this stack's changes on top.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, Map.of());
    /**
     * Sends the whole stack as one NBT tag. Minecraft's stream codec writes a count, then the item
     * and its component patch, instead.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), (CompoundTag) buf.readNbt()));
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                buf.writeVarInt(list.size());
                for (ItemStack stack : list) OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                int size = buf.readVarInt();
                List<ItemStack> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(OPTIONAL_STREAM_CODEC.decode(buf));
                return list;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    /**
     * Damage is a field here, outside the component map, where Minecraft keeps it as the damage
     * component. So get and has never see it, and the codec writes it by hand.
     */
    private int damage;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, item.asItem().components);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public Stream<TagKey<Item>> getTags() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).tags();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count, components);
        copy.damage = damage;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /** The pop animation is only drawn. */
    public void setPopTime(int popTime) {
    }

    // data components: the item's own, with this stack's changes

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Gives null for every empty stack, a count-zero one too; Minecraft's get reads the
        // components whatever the count.
        return isEmpty() ? null : (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    // rules of the item

    public int getMaxStackSize() {
        // Reads the item's field, so a stack cannot carry its own limit the way Minecraft's max
        // stack size component lets it.
        return getItem().maxStackSize;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        // Looks only at the item's durability; Minecraft also needs the stack to lack the
        // unbreakable component.
        return getItem().maxDamage > 0;
    }

    public int getMaxDamage() {
        return getItem().maxDamage;
    }

    public int getDamageValue() {
        return Math.clamp(damage, 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        this.damage = Math.clamp(damage, 0, getMaxDamage());
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool == null ? 1.0F : tool.getMiningSpeed(state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public FoodProperties getFoodProperties(LivingEntity entity) {
        return getItem().food;
    }

    public boolean hasCraftingRemainingItem() {
        return getItem().hasCraftingRemainingItem();
    }

    /** Wears the stack down; a stack worn past its durability breaks. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike Minecraft, this runs on either side, no enchantment lessens the wear, and nothing
        // is told when the stack breaks.
        if (!isDamageableItem() || entity instanceof Player player && player.getAbilities().instabuild) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public void forEachModifier(EquipmentSlotGroup group, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the item's own modifiers; Minecraft reads the stack's attribute modifier component
        // and adds those of its enchantments.
        getItem().attributeModifiers.forEach(group, action);
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getItem().attributeModifiers.forEach(slot, action);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public Component getHoverName() {
        // Ignores any custom name component, which Minecraft's hover name puts first.
        return getItem().getName(this);
    }

    // comparing

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // saving: {id, count, components: {type id: value, "!type id": {} for one the stack dropped}}

    @SuppressWarnings("unchecked")
    private static Registry<DataComponentType<?>> componentTypes() {
        return (Registry<DataComponentType<?>>) BuiltInRegistries.REGISTRY.get(Registries.DATA_COMPONENT_TYPE.location());
    }

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Cannot encode empty ItemStack");
            T map = ops.mergeToMap(ops.emptyMap(), "id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString())).getOrThrow();
            map = ops.mergeToMap(map, "count", ops.createNumeric(stack.count)).getOrThrow();
            T patch = ops.emptyMap();
            boolean any = stack.damage > 0;
            if (any) patch = ops.mergeToMap(patch, "minecraft:damage", ops.createNumeric(stack.damage)).getOrThrow();
            for (DataComponentType<?> type : componentTypes()) {
                Object own = stack.components.get(type), base = stack.item.components.get(type);
                if (Objects.equals(own, base)) continue;
                String key = componentTypes().getKey(type).toString();
                if (own == null) {
                    patch = ops.mergeToMap(patch, "!" + key, ops.emptyMap()).getOrThrow();
                    any = true;
                } else if (type.codec() != null) {
                    patch = ops.mergeToMap(patch, key, encode(ops, type, own).getOrThrow()).getOrThrow();
                    any = true;
                }
            }
            return DataResult.success(any ? ops.mergeToMap(map, "components", patch).getOrThrow() : map);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "id").flatMap(ops::getStringValue).flatMap(id -> {
                Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElse(null);
                if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item " + id);
                // Takes any count, with 1 when it is absent; Minecraft's codec keeps the count
                // within 1 to 99.
                int count = ops.get(input, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
                ItemStack stack = new ItemStack(item, count);
                ops.get(input, "components").result().ifPresent(patch -> {
                    ops.get(patch, "minecraft:damage").flatMap(ops::getNumberValue).result().ifPresent(d -> stack.setDamageValue(d.intValue()));
                    for (DataComponentType<?> type : componentTypes()) {
                        String key = componentTypes().getKey(type).toString();
                        if (ops.get(patch, "!" + key).isSuccess()) stack.components.remove(type);
                        else if (type.codec() != null) ops.get(patch, key).result().ifPresent(value -> decode(ops, type, value, stack));
                    }
                });
                return DataResult.success(stack);
            });
        }
    };

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encode(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static <T, V> void decode(DynamicOps<T> ops, DataComponentType<V> type, T value, ItemStack stack) {
        type.codec().parse(ops, value).result().ifPresent(v -> stack.set(type, v));
    }

    public Tag save(HolderLookup.Provider registries) {
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
