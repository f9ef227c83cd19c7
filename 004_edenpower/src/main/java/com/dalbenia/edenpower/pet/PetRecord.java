package com.dalbenia.edenpower.pet;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * A registered pet: its id, owner, entity type id, display name, and the dimension id and block
 * position where it was last seen. The save keys id, owner and type are shared with tombstones.
 */
public record PetRecord(UUID id, UUID owner, String type, String name, String dimension, int x, int y, int z,
                        boolean dead) {
    public PetRecord {
        Objects.requireNonNull(id);
        Objects.requireNonNull(owner);
        if (type == null || type.isEmpty() || dimension == null) throw new IllegalArgumentException("宠物记录缺少类型或维度");
        name = text(name);
    }

    /** The same cleanup as PetNames.clean, so names fit the 64-char wire limit. */
    public static String text(String raw) {
        return PetNames.clean(raw);
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("owner", owner);
        tag.putString("type", type);
        tag.putString("name", name);
        tag.putString("dimension", dimension);
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        tag.putBoolean("dead", dead);
        return tag;
    }

    /**
     * Other keys in the tag are ignored. A missing or mistyped field throws, so a damaged entry is
     * never read as a default pet.
     */
    public static PetRecord load(CompoundTag tag) {
        if (!tag.hasUUID("id") || !tag.hasUUID("owner") || !tag.contains("type", Tag.TAG_STRING)
                || !tag.contains("name", Tag.TAG_STRING) || !tag.contains("dimension", Tag.TAG_STRING)
                || !tag.contains("x", Tag.TAG_INT) || !tag.contains("y", Tag.TAG_INT) || !tag.contains("z", Tag.TAG_INT)
                || !tag.contains("dead", Tag.TAG_BYTE))
            throw new IllegalArgumentException("宠物记录字段缺失或类型错误");
        return new PetRecord(tag.getUUID("id"), tag.getUUID("owner"), tag.getString("type"), tag.getString("name"),
                tag.getString("dimension"), tag.getInt("x"), tag.getInt("y"), tag.getInt("z"), tag.getBoolean("dead"));
    }
}
