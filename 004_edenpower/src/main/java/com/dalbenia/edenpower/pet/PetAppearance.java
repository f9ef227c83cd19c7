/*
 * Turns a pet's saved entity NBT into a shareable appearance view and keeps its changeable parts
 * versioned so they can be synced as small deltas. sanitize strips private keys, mutable picks out
 * the changeable keys, readChanges turns a live entity into a patch with a "set" compound and a
 * "remove" list of key names, and applyPatch merges such a patch into a mutable compound. Profile
 * holds the fixed part and the mutable part apart. Each accepted update bumps one revision and
 * stamps the changed keys with it, so since can answer a client's known id and revision with
 * either a delta or a full view. save and load round-trip the profile and validate it on load.
 */
package com.dalbenia.edenpower.pet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;

/**
 * 宠物外观数据：从实体存档中去掉私有字段得到外观视图，并把可变外观字段拆出来按版本增量同步。
 *
 * <p>
 * 可变字段：
 * <ul>
 * <li>装备槽：{@code ArmorItems}、{@code HandItems}、{@code body_armor_item}</li>
 * <li>鞍：马类的 {@code SaddleItem}，其他可鞍化生物的 {@code Saddle}</li>
 * <li>箱子：带箱马类的 {@code ChestedHorse}</li>
 * <li>颈圈：狼 / 猫的 {@code CollarColor}</li>
 * </ul>
 */
public final class PetAppearance {
    /** 外观字段 + 档案体积上限。 */
    public static final int MAX_BYTES = 64 * 1024;
    /** 装备槽能力位。 */
    public static final int EQUIPMENT = 1;
    /** 鞍能力位。 */
    public static final int SADDLE = 2;
    /** 箱子能力位。 */
    public static final int CHEST = 4;
    /** 颈圈能力位（狼 / 猫颜色）。 */
    public static final int COLLAR = 8;
    /** 全部外观能力位。 */
    public static final int ALL = EQUIPMENT | SADDLE | CHEST | COLLAR;
    /**
     * Keys dropped from every view by sanitize; a loaded fixed part must already lack them.
     */
    private static final List<String> PRIVATE_KEYS = List.of(
            "UUID", "Pos", "Motion", "Rotation", "Passengers", "Leash", "Brain",
            "Inventory", "Items", "EnderItems", "ForgeCaps", "ForgeData", "NeoForgeData",
            "neoforge:attachments", "BukkitValues", "Command", "Offers", "LootTable",
            "DeathLootTable", "Health", "eden_display_max_health", "HurtTime", "HurtByTimestamp", "DeathTime",
            "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown", "FallFlying",
            "AbsorptionAmount", "active_effects", "ArmorDropChances", "HandDropChances",
            "body_armor_drop_chance", "AngerTime", "AngryAt");
    /**
     * Whitelist of keys a patch may set or remove; applyPatch, since and load only touch or accept
     * these.
     */
    private static final List<String> MUTABLE_KEYS = List.of(
            "ArmorItems", "HandItems", "body_armor_item", "SaddleItem", "Saddle", "ChestedHorse", "CollarColor");

    private PetAppearance() {
    }

    /**
     * Works on a copy, so the caller's tag is untouched; an oversized result comes back as an
     * empty tag, which Profile.create treats as a refusal.
     */
    public static CompoundTag sanitize(CompoundTag saved) {
        CompoundTag view = saved.copy();
        PRIVATE_KEYS.forEach(view::remove);
        return view.sizeInBytes() <= MAX_BYTES ? view : new CompoundTag();
    }

    /**
     * Copies only the whitelisted keys that are present. create uses it to split a view, and load
     * uses it to check both halves.
     */
    public static CompoundTag mutable(CompoundTag saved) {
        CompoundTag result = new CompoundTag();
        for (String key : MUTABLE_KEYS) {
            if (saved.contains(key)) {
                result.put(key, saved.get(key).copy());
            }
        }
        return result;
    }

    /** 按能力掩码读取实体当前的可变外观字段，生成补丁；不写实体。 */
    public static CompoundTag readChanges(LivingEntity pet, int fields) {
        // The patch always has both parts, even when empty, so applyPatch and Profile.update can
        // read it the same way whatever the mask was.
        CompoundTag patch = new CompoundTag();
        CompoundTag set = new CompoundTag();
        ListTag remove = new ListTag();
        if ((fields & EQUIPMENT) != 0) {
            // saveOptional writes empty slots too, so the lists always hold four armor entries
            // (feet to head) and two hand entries in slot order.
            ListTag armor = new ListTag();
            ListTag hands = new ListTag();
            for (EquipmentSlot slot : List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) {
                armor.add(pet.getItemBySlot(slot).saveOptional(pet.registryAccess()));
            }
            for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)) {
                hands.add(pet.getItemBySlot(slot).saveOptional(pet.registryAccess()));
            }
            set.put("ArmorItems", armor);
            set.put("HandItems", hands);
            ItemStack body = pet.getItemBySlot(EquipmentSlot.BODY);
            // An empty body slot goes into "remove" rather than "set", so applying the patch
            // deletes the stored body armor key.
            if (body.isEmpty()) {
                remove.add(StringTag.valueOf("body_armor_item"));
            } else {
                set.put("body_armor_item", body.saveOptional(pet.registryAccess()));
            }
        }
        if ((fields & SADDLE) != 0) {
            // Horses keep the saddle as an item in inventory slot 0; other saddleable mobs only
            // have a saddled flag.
            if (pet instanceof AbstractHorse horse) {
                ItemStack saddle = horse.getInventory().getItem(0);
                if (saddle.isEmpty()) {
                    remove.add(StringTag.valueOf("SaddleItem"));
                } else {
                    set.put("SaddleItem", saddle.saveOptional(pet.registryAccess()));
                }
            } else if (pet instanceof Saddleable saddle) {
                set.putBoolean("Saddle", saddle.isSaddled());
            }
        }
        // The CHEST bit adds a key only for chested horses; for other pets it is silently ignored.
        if ((fields & CHEST) != 0 && pet instanceof AbstractChestedHorse horse) {
            set.putBoolean("ChestedHorse", horse.hasChest());
        }
        if ((fields & COLLAR) != 0) {
            if (pet instanceof Wolf wolf) {
                set.putByte("CollarColor", (byte) wolf.getCollarColor().getId());
            } else if (pet instanceof Cat cat) {
                set.putByte("CollarColor", (byte) cat.getCollarColor().getId());
            }
        }
        patch.put("set", set);
        patch.put("remove", remove);
        return patch;
    }

    /**
     * Applies "set" first and then "remove", so a key named in both ends up removed. Keys outside
     * the whitelist are ignored in either part, and a missing part reads as empty.
     */
    public static CompoundTag applyPatch(CompoundTag current, CompoundTag patch) {
        CompoundTag next = current.copy();
        CompoundTag set = patch.getCompound("set");
        for (String key : MUTABLE_KEYS) {
            if (set.contains(key)) {
                next.put(key, set.get(key).copy());
            }
        }
        for (Tag tag : patch.getList("remove", Tag.TAG_STRING)) {
            if (MUTABLE_KEYS.contains(tag.getAsString())) {
                next.remove(tag.getAsString());
            }
        }
        return next;
    }

    /**
     * When patch is true, data is a set/remove delta over the caller's known revision; when false,
     * data is a complete view to replace whatever the caller holds.
     */
    public record Update(java.util.UUID id, long revision, boolean patch, CompoundTag data) {
        public static Update empty() {
            return new Update(PetData.INITIAL, 0L, false, new CompoundTag());
        }
    }

    /** 单只宠物的内存外观档案。 */
    public static final class Profile {
        /**
         * Random per-profile id; a client holding another profile's id always gets a full view
         * from since.
         */
        private final java.util.UUID id;
        /**
         * Sanitized data without mutable keys; it never changes after construction.
         */
        private final CompoundTag fixed;
        private CompoundTag mutable;
        /**
         * Starts at 1 and grows by one per accepted update.
         */
        private long revision;
        /**
         * Maps each mutable key to the revision at which it last changed. Keys untouched since
         * creation are absent, which since reads as 0.
         */
        private final Map<String, Long> changes = new HashMap<>();

        private Profile(java.util.UUID id, CompoundTag fixed, CompoundTag mutable, long revision) {
            this.id = id;
            this.fixed = fixed;
            this.mutable = mutable;
            this.revision = revision;
        }

        /**
         * Returns null when sanitize rejected the tag or nothing survived it.
         */
        public static Profile create(CompoundTag saved) {
            CompoundTag fixed = sanitize(saved);
            if (fixed.isEmpty()) {
                return null;
            }
            CompoundTag mutable = PetAppearance.mutable(fixed);
            MUTABLE_KEYS.forEach(fixed::remove);
            // The sizes are summed as long so the sum cannot overflow int. The halves are checked
            // again because they are stored as two separate tags.
            if (fixed.sizeInBytes() + (long) mutable.sizeInBytes() > MAX_BYTES) {
                return null;
            }
            return new Profile(java.util.UUID.randomUUID(), fixed, mutable, 1L);
        }

        /**
         * The two halves never share keys, so the merge only combines them.
         */
        public CompoundTag view() {
            CompoundTag view = fixed.copy();
            view.merge(mutable.copy());
            return view;
        }

        /**
         * Returns false, leaving the revision alone, for a patch that changes nothing or would
         * push the combined size over MAX_BYTES.
         */
        public boolean update(CompoundTag patch) {
            CompoundTag next = applyPatch(mutable, patch);
            if (next.equals(mutable) || fixed.sizeInBytes() + (long) next.sizeInBytes() > MAX_BYTES) {
                return false;
            }
            // Objects.equals also catches keys that were added or removed. Example: at revision 3,
            // a patch that changes only SaddleItem moves the revision to 4 and sets
            // changes[SaddleItem] to 4.
            revision++;
            for (String key : MUTABLE_KEYS) {
                if (!Objects.equals(next.get(key), mutable.get(key))) {
                    changes.put(key, revision);
                }
            }
            mutable = next;
            return true;
        }

        /**
         * A different id, a revision below 1, or a revision ahead of this profile means the
         * caller's state can't be trusted, so a full view is sent.
         */
        public Update since(java.util.UUID knownId, long knownRevision) {
            if (!id.equals(knownId) || knownRevision < 1L || knownRevision > revision) {
                return new Update(id, revision, false, view());
            }
            CompoundTag patch = new CompoundTag();
            CompoundTag set = new CompoundTag();
            ListTag remove = new ListTag();
            for (String key : MUTABLE_KEYS) {
                // Example: with a known revision of 3 and changes {ArmorItems: 2, SaddleItem: 4},
                // only SaddleItem is sent, as "set" if present and as "remove" if now absent. A
                // known revision equal to the current one yields an empty patch.
                if (changes.getOrDefault(key, 0L) > knownRevision) {
                    if (mutable.contains(key)) {
                        set.put(key, mutable.get(key).copy());
                    } else {
                        remove.add(StringTag.valueOf(key));
                    }
                }
            }
            patch.put("set", set);
            patch.put("remove", remove);
            // A delta larger than the limit falls back to a full view.
            return patch.sizeInBytes() <= MAX_BYTES
                    ? new Update(id, revision, true, patch)
                    : new Update(id, revision, false, view());
        }

        /**
         * Writes the layout that load expects: id, revision, fixed, mutable and changes.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putLong("revision", revision);
            tag.put("fixed", fixed.copy());
            tag.put("mutable", mutable.copy());
            CompoundTag versions = new CompoundTag();
            changes.forEach(versions::putLong);
            tag.put("changes", versions);
            return tag;
        }

        public static Profile load(CompoundTag tag) {
            if (!tag.hasUUID("id") || tag.getLong("revision") < 1L
                    || !(tag.get("fixed") instanceof CompoundTag) || !(tag.get("mutable") instanceof CompoundTag)
                    || !(tag.get("changes") instanceof CompoundTag)) {
                throw new IllegalArgumentException("宠物外观档案不完整");
            }
            CompoundTag fixed = tag.getCompound("fixed");
            CompoundTag mutable = tag.getCompound("mutable");
            // fixed must already be in sanitized form and hold no mutable keys, and mutable must
            // hold only whitelisted keys; this mirrors what create produces.
            if (!sanitize(fixed).equals(fixed) || !PetAppearance.mutable(fixed).isEmpty()
                    || !PetAppearance.mutable(mutable).equals(mutable)
                    || fixed.sizeInBytes() + (long) mutable.sizeInBytes() > MAX_BYTES) {
                throw new IllegalArgumentException("宠物外观字段异常");
            }
            Profile result = new Profile(tag.getUUID("id"), fixed.copy(), mutable.copy(), tag.getLong("revision"));
            CompoundTag versions = tag.getCompound("changes");
            for (String key : versions.getAllKeys()) {
                long value = versions.getLong(key);
                // Stamps start at 2 because creation is revision 1 and update stamps after
                // incrementing; no stamp may exceed the stored revision.
                if (!MUTABLE_KEYS.contains(key) || value < 2L || value > result.revision) {
                    throw new IllegalArgumentException("宠物外观版本异常");
                }
                result.changes.put(key, value);
            }
            return result;
        }
    }
}
