/*
 * Keeps each player's containment fee receipts as an NBT attachment and registers both attachment
 * types used by the containment code. `serializeNBT` writes every receipt as an operation UUID, a
 * record UUID and a status name inside a wrapped "containment_escrow" payload. `deserializeNBT`
 * reverses this but rejects oversized lists, non-compound entries and receipts with missing or
 * wrong-typed fields. Other code reads the current escrow through `snapshot()` and installs a
 * changed copy through `replace`.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.inventory.ContainmentEscrow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ContainmentEscrowData implements INBTSerializable<CompoundTag> {
    /**
     * Starts empty, so a player with no saved attachment has no receipts.
     */
    private ContainmentEscrow escrow = new ContainmentEscrow(List.of());

    public ContainmentEscrow snapshot() { return escrow; }

    /**
     * Rejects null so that `snapshot()` never returns null to recovery or capture code.
     */
    public void replace(ContainmentEscrow next) { escrow = Objects.requireNonNull(next); }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var data = new CompoundTag();
        var receipts = new ListTag();
        for (var receipt : escrow.snapshot()) {
            var tag = new CompoundTag();
            tag.putUUID("operation", receipt.operation());
            tag.putUUID("record", receipt.record());
            tag.putString("status", receipt.state().name());
            receipts.add(tag);
        }
        data.put("receipts", receipts);
        return SmallStateFormat.wrap("containment_escrow", data);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        var shape = new CompoundTag();
        shape.put("receipts", new ListTag());
        var data = SmallStateFormat.read("containment_escrow", tag, shape);
        // The cast relies on the shape passed to `SmallStateFormat.read` naming "receipts" as a
        // list.
        var receipts = (ListTag) data.get("receipts");
        // Receipts must be a bounded list of compounds
        if (receipts.size() > 4096 || (!receipts.isEmpty() && receipts.getElementType() != Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("收容费用凭据列表非法");
        var decoded = new ArrayList<ContainmentEscrow.Receipt>();
        for (Tag element : receipts) {
            var value = (CompoundTag) element;
            SmallStateFormat.exactKeys(value, Set.of("operation", "record", "status"));
            // Each receipt must carry both UUIDs and a string status; a missing field fails the
            // whole load instead of dropping one receipt.
            if (!value.hasUUID("operation") || !value.hasUUID("record") || !value.contains("status", Tag.TAG_STRING))
                throw new IllegalArgumentException("收容费用凭据非法");
            // `State.valueOf` throws `IllegalArgumentException` for a status name the enum does
            // not define, so unknown states also abort the load.
            decoded.add(new ContainmentEscrow.Receipt(value.getUUID("operation"), value.getUUID("record"),
                    ContainmentEscrow.State.valueOf(value.getString("status"))));
        }
        // The field is assigned only after every receipt has decoded, so any exception leaves the
        // previous escrow in place.
        escrow = new ContainmentEscrow(decoded);
    }

    /**
     * Both attachment types are registered under the "eden_power" namespace through this one
     * register.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
    public static final Supplier<AttachmentType<ContainmentEscrowData>> DATA = TYPES.register(
            "containment_escrow", () -> AttachmentType.builder(ContainmentEscrowData::new).build());
    /**
     * The per-server containment session type is registered here alongside the escrow type.
     */
    public static final Supplier<AttachmentType<ContainmentWorld>> WORLD = TYPES.register(
            "containment_world_session", () -> AttachmentType.builder(ContainmentWorld::new).build());
}
