/*
 * Stores captured entities by type in a per-player NBT attachment, with at most SIZE slots for
 * each type. contents holds a StorageVersion of 2 and a "Species" compound keyed by type id. Each
 * type group maps slot keys "0" to "2" to stored entity tags and may carry a "LegacyOverflow"
 * list. Entries that did not fit during migration of the older flat layout wait in that list, and
 * they block new insertions for their type until remove() has moved them into freed slots. The
 * busy flag lets callers hold the box for one operation at a time; it is not saved and resets on
 * load. Registration exposes the attachment type.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ContainmentBox implements INBTSerializable<CompoundTag> {
    public static final int SIZE = 3;
    private CompoundTag contents = new CompoundTag();
    private boolean busy;

    public ContainmentBox() {
        // New boxes are marked with the current layout version, so deserializeNBT skips migration
        // for data they produce.
        contents.putInt("StorageVersion", 2);
    }

    /**
     * Clamps a level to the usable slot count: level 5 gives 3, level 2 gives 2, and level -1
     * gives 0.
     */
    public static int capacity(int level) {
        return Math.max(0, Math.min(SIZE, level));
    }

    private CompoundTag species() {
        return contents.getCompound("Species");
    }

    private CompoundTag group(ResourceLocation type) {
        return species().getCompound(type.toString());
    }

    public Set<String> types() {
        return Set.copyOf(species().getAllKeys());
    }

    public CompoundTag entry(ResourceLocation type, int slot) {
        // Returns a copy, so callers cannot change stored data through it. A slot outside 0 to
        // SIZE-1 gives an empty tag.
        return slot >= 0 && slot < SIZE ? group(type).getCompound(Integer.toString(slot)).copy() : new CompoundTag();
    }

    public int legacyCount(ResourceLocation type) {
        return group(type).getList("LegacyOverflow", Tag.TAG_COMPOUND).size();
    }

    public int firstEmpty(ResourceLocation type, int level) {
        // New entries are refused while any overflow entry for this type is still waiting for a
        // slot.
        if (legacyCount(type) > 0) return -1;
        for (int i = 0; i < capacity(level); i++) if (entry(type, i).isEmpty()) return i;
        return -1;
    }

    public boolean put(ResourceLocation type, int slot, CompoundTag stored) {
        // An entry is accepted only into an empty, in-range slot. It must be non-empty, carry a
        // UUID, and have a "Type" string equal to the group's type id.
        if (slot < 0 || slot >= SIZE || stored.isEmpty() || !stored.hasUUID("UUID")
                || !type.toString().equals(stored.getString("Type")) || !entry(type, slot).isEmpty()
                || legacyCount(type) > 0) return false;
        // The same UUID may not sit in two slots of one type.
        for (int i = 0; i < SIZE; i++) if (matches(type, i, stored.getUUID("UUID"))) return false;
        // getCompound hands back a detached empty compound when the key is absent, so the group
        // and species compounds are written back explicitly.
        CompoundTag all = species(), group = group(type);
        group.put(Integer.toString(slot), stored.copy());
        all.put(type.toString(), group);
        contents.put("Species", all);
        return true;
    }

    public boolean matches(ResourceLocation type, int slot, java.util.UUID uuid) {
        CompoundTag stored = entry(type, slot);
        return stored.hasUUID("UUID") && stored.getUUID("UUID").equals(uuid);
    }

    public boolean remove(ResourceLocation type, int slot, java.util.UUID uuid) {
        if (!matches(type, slot, uuid)) return false;
        CompoundTag group = group(type);
        group.remove(Integer.toString(slot));
        net.minecraft.nbt.ListTag overflow = group.getList("LegacyOverflow", Tag.TAG_COMPOUND);
        if (!overflow.isEmpty()) {
            // When overflow is waiting, its first entry moves straight into the freed slot. The
            // list key is removed once it empties.
            group.put(Integer.toString(slot), overflow.remove(0));
            if (overflow.isEmpty()) group.remove("LegacyOverflow");
        }
        return true;
    }

    /**
     * Returns false while another operation holds the box. A caller that gets true must call
     * endOperation to release it.
     */
    public boolean beginOperation() {
        if (busy) return false;
        busy = true;
        return true;
    }

    public void endOperation() {
        busy = false;
    }

    /**
     * Builds a display-only view of a type's occupied slots with their slot index, UUID, name and
     * health values, plus the overflow count.
     */
    public CompoundTag summary(ResourceLocation type) {
        CompoundTag result = new CompoundTag();
        result.putString("Type", type.toString());
        result.putInt("LegacyCount", legacyCount(type));
        net.minecraft.nbt.ListTag slots = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < SIZE; i++) {
            CompoundTag stored = entry(type, i);
            if (stored.isEmpty()) continue;
            CompoundTag display = new CompoundTag();
            display.putInt("Slot", i);
            if (stored.hasUUID("UUID")) display.putUUID("UUID", stored.getUUID("UUID"));
            display.putString("Name", stored.getString("Name"));
            display.putFloat("Health", stored.getFloat("Health"));
            display.putFloat("MaxHealth", stored.getFloat("MaxHealth"));
            slots.add(display);
        }
        result.put("Slots", slots);
        return result;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return contents.copy();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        contents = tag.copy();
        busy = false;
        // Tags already at version 2 or later are taken as they are.
        if (contents.getInt("StorageVersion") >= 2) return;
        // Older data kept up to nine entities under top-level keys "0" to "8". Each with a
        // parseable Type and a UUID goes to the first free slot of its type. Otherwise, such as
        // for a fourth entry of one type or a duplicate UUID, it is appended to LegacyOverflow.
        // Entries lacking a valid type or UUID stay under their old key.
        for (int oldSlot = 0; oldSlot < 9; oldSlot++) {
            String key = Integer.toString(oldSlot);
            CompoundTag stored = contents.getCompound(key);
            ResourceLocation type = ResourceLocation.tryParse(stored.getString("Type"));
            if (type == null || !stored.hasUUID("UUID")) continue;
            // Passing SIZE as the level makes all slots of the type available during migration.
            int slot = firstEmpty(type, SIZE);
            if (slot < 0 || !put(type, slot, stored)) {
                CompoundTag all = species(), group = group(type);
                net.minecraft.nbt.ListTag overflow = group.getList("LegacyOverflow", Tag.TAG_COMPOUND);
                overflow.add(stored.copy());
                group.put("LegacyOverflow", overflow);
                all.put(type.toString(), group);
                contents.put("Species", all);
                contents.remove(key);
            } else contents.remove(key);
        }
        contents.putInt("StorageVersion", 2);
    }

    /**
     * Registers the attachment as "containment_box" in the "eden_power" namespace. It is built
     * from the no-argument constructor, serialized through this class's NBT methods, and copied on
     * death so the stored entities carry over to the respawned player.
     */
    public static final class Registration {
    private Registration() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
    public static final Supplier<AttachmentType<ContainmentBox>> DATA = ATTACHMENT_TYPES.register(
            "containment_box",
            () -> AttachmentType.serializable(ContainmentBox::new).copyOnDeath().build()
    );
    }
}
