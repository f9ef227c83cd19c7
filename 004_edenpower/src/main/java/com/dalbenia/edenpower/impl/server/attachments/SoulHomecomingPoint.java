package com.dalbenia.edenpower.impl.server.attachments;

import java.util.UUID;

import net.minecraft.ResourceLocationException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One Soul Homecoming point. sableAnchor names a Sable tracking point the position follows, with
 * anchorYOffset added above it; a plain world point has no anchor.
 */
public record SoulHomecomingPoint(ResourceLocation dimension, double x, double y, double z, float yaw, float pitch,
                                  String name, @Nullable UUID sableAnchor, double anchorYOffset) {
    /** Names are capped at 64 characters, the same limit the payload applies. */
    public static final int MAX_NAME = 64;

    public SoulHomecomingPoint {
        name = name == null ? "" : name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }

    public SoulHomecomingPoint(ResourceLocation dimension, double x, double y, double z, float yaw, float pitch,
                               String name) {
        this(dimension, x, y, z, yaw, pitch, name, null, 0.0D);
    }

    public SoulHomecomingPoint withName(String name) {
        return new SoulHomecomingPoint(dimension, x, y, z, yaw, pitch, name, sableAnchor, anchorYOffset);
    }

    public SoulHomecomingPoint withSableAnchor(UUID key, double yOffset) {
        return new SoulHomecomingPoint(dimension, x, y, z, yaw, pitch, name, key, yOffset);
    }

    public boolean hasName() {
        return !name.isEmpty();
    }

    /** The keys stay clear of slot and journey_*, which SoulHomecomingBox adds to the same tag. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", dimension.toString());
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putFloat("yaw", yaw);
        tag.putFloat("pitch", pitch);
        tag.putString("name", name);
        if (sableAnchor != null) {
            tag.putUUID("sable_anchor", sableAnchor);
            tag.putDouble("anchor_y_offset", anchorYOffset);
        }
        return tag;
    }

    /** Null when the dimension is missing or malformed or a number is not finite. */
    @Nullable
    public static SoulHomecomingPoint load(CompoundTag tag) {
        if (!tag.contains("dimension", Tag.TAG_STRING)) return null;
        ResourceLocation dimension;
        try {
            dimension = ResourceLocation.parse(tag.getString("dimension"));
        } catch (ResourceLocationException invalid) {
            return null;
        }
        double x = tag.getDouble("x"), y = tag.getDouble("y"), z = tag.getDouble("z");
        float yaw = tag.getFloat("yaw"), pitch = tag.getFloat("pitch");
        double offset = tag.getDouble("anchor_y_offset");
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw)
                || !Float.isFinite(pitch) || !Double.isFinite(offset)) return null;
        UUID anchor = tag.hasUUID("sable_anchor") ? tag.getUUID("sable_anchor") : null;
        return new SoulHomecomingPoint(dimension, x, y, z, yaw, pitch, tag.getString("name"), anchor,
                anchor == null ? 0.0D : offset);
    }
}
