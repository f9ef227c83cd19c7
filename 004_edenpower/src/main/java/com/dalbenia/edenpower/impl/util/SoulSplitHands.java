/*
 * Captures a living entity's hand state as a value that can be sent over the network with
 * STREAM_CODEC, rebuilt into item stacks with main and off, and compared with a live entity
 * through matches. The constructor normalises its input so that equal hand states give equal
 * records: missing item data becomes an empty tag, and usedHand is forced to MAIN_HAND whenever no
 * item is in use.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Snapshot of an entity's hands: both held items as saved NBT, the main arm,
 * and whether and with which hand an item is being used.
 *
 * <p>The item data is copied on the way in and out, so the record stays immutable.
 */
public record SoulSplitHands(CompoundTag mainData, CompoundTag offData, HumanoidArm mainArm,
    boolean using, InteractionHand usedHand) {
    public static final SoulSplitHands EMPTY = new SoulSplitHands(new CompoundTag(), new CompoundTag(),
        HumanoidArm.RIGHT, false, InteractionHand.MAIN_HAND);

    /**
     * Field order on the wire must match the read order in the decoder below; readNbt may yield
     * null, which the constructor turns into an empty tag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulSplitHands> STREAM_CODEC = StreamCodec.of(
        (buf, hands) -> {
            buf.writeNbt(hands.mainData);
            buf.writeNbt(hands.offData);
            buf.writeEnum(hands.mainArm);
            buf.writeBoolean(hands.using);
            buf.writeEnum(hands.usedHand);
        },
        buf -> new SoulSplitHands(buf.readNbt(), buf.readNbt(), buf.readEnum(HumanoidArm.class),
            buf.readBoolean(), buf.readEnum(InteractionHand.class))
    );

    public SoulSplitHands {
        mainData = mainData == null ? new CompoundTag() : mainData.copy();
        offData = offData == null ? new CompoundTag() : offData.copy();
        mainArm = Objects.requireNonNull(mainArm);
        usedHand = Objects.requireNonNull(usedHand);
        // Without this, two idle captures that differ only in a stale used hand would not be
        // equal, and matches would report a change.
        if (!using) {
            usedHand = InteractionHand.MAIN_HAND;
        }
    }

    public CompoundTag mainData() {
        return mainData.copy();
    }

    public CompoundTag offData() {
        return offData.copy();
    }

    /**
     * Parses a copy of the stored tag; parseOptional gives an empty stack for empty data.
     */
    public ItemStack main(HolderLookup.Provider registries) {
        return ItemStack.parseOptional(registries, mainData.copy());
    }

    public ItemStack off(HolderLookup.Provider registries) {
        return ItemStack.parseOptional(registries, offData.copy());
    }

    public static SoulSplitHands capture(LivingEntity player) {
        RegistryAccess registries = player.registryAccess();
        return new SoulSplitHands(
            (CompoundTag) player.getMainHandItem().saveOptional(registries),
            (CompoundTag) player.getOffhandItem().saveOptional(registries),
            player.getMainArm(), player.isUsingItem(), player.getUsedItemHand());
    }

    /**
     * True only when every component, including the saved item NBT, equals a fresh capture of the
     * entity.
     */
    public boolean matches(LivingEntity player) {
        return this.equals(capture(player));
    }
}
