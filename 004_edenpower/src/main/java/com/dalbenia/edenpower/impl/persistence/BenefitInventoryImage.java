/*
 * Converts item stacks to and from size-limited NBT byte images, and uses those images to plan,
 * check and fingerprint a one-slot reward change. plan picks the slot and records its before-image
 * and after-image. compare tells whether an inventory shows every before-image, every after-image
 * or neither, and digest hashes the images so that a receipt's stored digest can be checked
 * against its contents. inventory rebuilds the 36 main slots from a saved player file, so the same
 * comparison can be run against what is on disk.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.identity.BenefitRecovery;
import com.dalbenia.edenpower.identity.BenefitState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class BenefitInventoryImage {
    private BenefitInventoryImage() {}

    /**
     * Writes the stack's saved form as uncompressed NBT and boxes the bytes into an unmodifiable
     * list. Images above 262144 bytes are refused, so a receipt stays bounded.
     */
    public static List<Byte> encode(ItemStack stack, HolderLookup.Provider registries) {
        try {
            var buffer = new ByteArrayOutputStream();
            try (var output = new DataOutputStream(buffer)) {
                NbtIo.write((CompoundTag) stack.saveOptional(registries), output);
            }
            if (buffer.size() > 262144) {
                throw new IllegalArgumentException("福利物品像超预算");
            }
            var values = new ArrayList<Byte>(buffer.size());
            for (var value : buffer.toByteArray()) values.add(value);
            return List.copyOf(values);
        } catch (IOException failure) {
            throw new IllegalArgumentException("福利物品编码失败", failure);
        }
    }

    public static ItemStack decode(List<Byte> image, HolderLookup.Provider registries) {
        // Accepts only the range encode can produce: 1 to 262144 bytes.
        if (image.isEmpty() || image.size() > 262144) {
            throw new IllegalArgumentException("福利物品像长度非法");
        }
        var bytes = new byte[image.size()];
        for (int index = 0; index < bytes.length; index++) bytes[index] = image.get(index);
        try (var input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The accounter caps the memory spent building the tag at 2097152 bytes, separately
            // from the byte length.
            var tag = NbtIo.read(input, NbtAccounter.create(2097152L));
            // Any byte left after the tag means the image is not exactly one tag.
            if (input.read() != -1) throw new IllegalArgumentException("福利物品像尾部有多余数据");
            // An empty compound is the image of an empty slot and becomes ItemStack.EMPTY instead
            // of going through the codec.
            if (tag.isEmpty()) return ItemStack.EMPTY;
            return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                    .getOrThrow(message -> new IllegalArgumentException("福利物品像损坏：" + message));
        } catch (IOException failure) {
            throw new IllegalArgumentException("福利物品像读取失败", failure);
        }
    }

    /**
     * Rebuilds main slots 0 to 35 from the root's Inventory list, and any slot missing from the
     * list stays empty.
     */
    public static List<ItemStack> inventory(CompoundTag player, HolderLookup.Provider registries) {
        // An empty list is accepted whatever its element type, but a non-empty list must hold
        // compounds.
        if (!(player.get("Inventory") instanceof ListTag tags)
                || !tags.isEmpty() && tags.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("原版玩家背包缺失或类型错误");
        }
        var result = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
        var seen = new HashSet<Integer>();
        for (var element : tags) {
            var entry = (CompoundTag) element;
            if (!entry.contains("Slot", Tag.TAG_BYTE)) throw new IllegalArgumentException("原版背包槽位类型错误");
            // The byte is read unsigned, so slots span 0 to 255. A duplicate is rejected even for
            // slots outside the main inventory, which are then skipped.
            int slot = entry.getByte("Slot") & 255;
            if (!seen.add(slot)) throw new IllegalArgumentException("原版背包槽位重复");
            if (slot >= 36) continue;
            var stack = ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), entry)
                    .getOrThrow(message -> new IllegalArgumentException("原版背包物品损坏：" + message));
            // A listed entry that parses to an empty stack is treated as corrupt.
            if (stack.isEmpty()) throw new IllegalArgumentException("原版背包非空条目为空");
            result.set(slot, stack);
        }
        return List.copyOf(result);
    }

    public static List<BenefitState.SlotChange> plan(
            List<ItemStack> inventory, ItemStack reward, HolderLookup.Provider registries
    ) {
        // Only a single item going into the 36 main slots is supported, so each plan changes
        // exactly one slot.
        if (inventory.size() != 36 || reward.isEmpty() || reward.getCount() != 1) {
            throw new IllegalArgumentException("福利计划只接受主背包和单件奖励");
        }
        // First try to grow a matching stack, then fall back to the first empty slot.
        for (boolean stackingPass : new boolean[]{true, false}) {
            for (int slot = 0; slot < 36; slot++) {
                var before = inventory.get(slot);
                // Stacking is capped at the smaller of 64 and the item's max stack size. For
                // example, a slot with 63 of the same item and components and a max of 64 gets its
                // 64th item, while a full slot of 64 is skipped and the first empty slot is used
                // instead.
                boolean eligible = stackingPass
                        ? !before.isEmpty() && ItemStack.isSameItemSameComponents(before, reward)
                          && before.getCount() < Math.min(64, before.getMaxStackSize())
                        : before.isEmpty();
                if (!eligible) continue;
                var after = before.isEmpty() ? reward.copy() : before.copyWithCount(before.getCount() + 1);
                return List.of(new BenefitState.SlotChange(slot, encode(before, registries), encode(after, registries)));
            }
        }
        // An empty list means neither pass found a slot, which deliver reports as a full
        // inventory.
        return List.of();
    }

    public static BenefitRecovery.Slots compare(
            List<ItemStack> inventory, BenefitState.Receipt receipt, HolderLookup.Provider registries
    ) {
        if (inventory.size() != 36) throw new IllegalArgumentException("福利核验只接受36格主背包");
        boolean before = true, after = true;
        // Every listed slot must match by item, count and components to count as BEFORE or AFTER.
        // BEFORE is tested first, and an empty change list yields BEFORE.
        for (var change : receipt.slotChanges()) {
            var current = inventory.get(change.slot());
            before &= ItemStack.matches(current, decode(change.before(), registries));
            after &= ItemStack.matches(current, decode(change.after(), registries));
        }
        return before ? BenefitRecovery.Slots.BEFORE : after ? BenefitRecovery.Slots.AFTER : BenefitRecovery.Slots.MISMATCH;
    }

    public static String digest(List<BenefitState.SlotChange> changes) {
        try {
            var buffer = new ByteArrayOutputStream();
            try (var output = new DataOutputStream(buffer)) {
                // The change count and each image's length are written ahead of the data, so
                // different splits of the same bytes hash differently. The result is 64 lowercase
                // hex characters of SHA-256.
                output.writeInt(changes.size());
                for (var change : changes) {
                    output.writeInt(change.slot());
                    for (var image : List.of(change.before(), change.after())) {
                        output.writeInt(image.size());
                        for (byte value : image) output.writeByte(value);
                    }
                }
            }
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(buffer.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
