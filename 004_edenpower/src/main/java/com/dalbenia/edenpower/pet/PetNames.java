/*
 * Cleans player-supplied pet names and writes a name change onto a pet, either into a saved entity
 * tag or onto a live entity. Each change carries a revision UUID that is stored in the entity's
 * data alongside the name. On a live entity, that stored revision lets a change that was already
 * applied be skipped.
 */
package com.dalbenia.edenpower.pet;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class PetNames {
    public static final int MAX_LENGTH = 64;

    private static final String STAMP = "eden_pet_name_revision";

    /**
     * A name paired with the revision UUID that identifies this particular rename; save writes
     * both into a small tag.
     */
    record Change(String name, UUID revision) {
        CompoundTag save() {
            var tag = new CompoundTag();
            tag.putString("name", name);
            tag.putUUID("revision", revision);
            return tag;
        }
    }

    public static String clean(String input) {
        if (input == null) return "";
        // Control characters and the section sign are removed before stripping, so surrounding
        // whitespace left behind by the removal is trimmed too.
        var name = input.replaceAll("[\\p{Cntrl}§]", "").strip();
        if (name.length() > MAX_LENGTH) {
            var end = MAX_LENGTH;
            // If the 64th char is a high surrogate, the cut moves back by one. For example, a
            // 70-char name whose index 63 starts a surrogate pair keeps 63 chars, so the pair is
            // never split.
            if (Character.isHighSurrogate(name.charAt(end - 1))) end--;
            name = name.substring(0, end);
        }
        return name;
    }

    static void apply(CompoundTag entity, Change change) {
        // An empty tag is left untouched, so no name or stamp is written into it.
        if (entity.isEmpty()) return;
        var literal = new JsonObject();
        literal.addProperty("text", change.name());
        entity.putString("CustomName", literal.toString());
        // The existing NeoForgeData compound is copied, given the stamp, then put back, so its
        // other keys survive.
        var data = entity.getCompound("NeoForgeData").copy();
        data.putUUID(STAMP, change.revision());
        entity.put("NeoForgeData", data);
    }

    static void apply(Entity entity, Change change) {
        var tag = entity.getPersistentData();
        // If the entity already holds this revision, nothing is done.
        if (tag.hasUUID(STAMP) && change.revision().equals(tag.getUUID(STAMP))) return;
        entity.setCustomName(Component.literal(change.name()));
        tag.putUUID(STAMP, change.revision());
    }

    private PetNames() {
    }
}
