/*
 * Performs containment capture and release for mobs and converts entity NBT to and from
 * size-bounded byte snapshots. `capture` works in order. It records a PREPARED entry with the mob
 * snapshot, takes the item and holds the fee, removes the mob, then marks the record captured and
 * commits the fee, saving the escrow after each fee change. If the steps stop partway,
 * `ContainmentEvents.recover` can settle the record from the escrow receipt. `confirmRelease`
 * hands a save of the released mob to the session's release tracking.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.inventory.ContainmentLedger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class ContainmentTransactions {
    public static final String SURVIVAL_CAPTURE = "JourneySurvivalCapture";
    public static final String CAPTURE_TOKEN = "eden_power:containment_capture_v2";
    public static final String RELEASE_TOKEN = "eden_power:containment_release_v2";

    private ContainmentTransactions() {}

    /**
     * Rejects tags estimated over 4 MiB before writing, then streams the NBT through a counting
     * sink capped at 1 MiB.
     */
    public static byte[] encodeEntity(CompoundTag entity) throws IOException {
        if (entity.sizeInBytes() > 4194304L) throw new IOException("实体 NBT 内存预算超过 4 MiB");
        var bytes = new ByteArrayOutputStream();
        // Counts written bytes and fails as soon as the snapshot would exceed 1 MiB
        try (var output = new DataOutputStream(new OutputStream() {
            private int count;
            @Override public void write(int value) throws IOException { reserve(1); bytes.write(value); }
            @Override public void write(byte[] source, int offset, int length) throws IOException {
                reserve(length); bytes.write(source, offset, length); }
            private void reserve(int length) throws IOException {
                // Written as `length > 1048576 - count` so the sum cannot overflow. For example,
                // with count 1048570 a 10-byte write fails because 10 > 6.
                if (length < 0 || length > 1048576 - count) throw new IOException("实体快照超过 1 MiB");
                count += length;
            }
        })) { NbtIo.write(entity, output); }
        if (bytes.size() > 1048576) throw new IOException("实体快照超过 1 MiB");
        return bytes.toByteArray();
    }

    public static CompoundTag decodeEntity(byte[] blob) throws IOException {
        // Mirrors the encode limit: blobs over 1 MiB are refused before parsing, and the parse
        // itself is held to a 4 MiB NBT accounting budget.
        if (blob.length > 1048576) throw new IOException("实体快照超出预算");
        try (var input = new DataInputStream(new ByteArrayInputStream(blob))) {
            var result = NbtIo.read(input,
                    NbtAccounter.create(4L * 1024 * 1024));
            // Trailing bytes after one compound mean the blob is not a single snapshot, so it is
            // rejected.
            if (input.available() != 0) throw new IOException("实体快照有多余字节");
            return result;
        }
    }

    public static ContainmentLedger.Summary capture(
            ServerPlayer player, Mob mob, String type, int capacity, boolean survival) throws IOException {
        var world = ContainmentWorld.get(player.server);
        var store = world.store();
        if (!store.writable()) throw new IOException("收容写入尚未确认");
        // A negative slot means the player has no free slot of this type within `capacity`.
        var target = store.index().firstEmpty(player.getUUID(), type, capacity);
        if (target < 0) throw new IllegalStateException("收容空间已满");
        var escrow = player.getData(ContainmentEscrowData.DATA);
        var recordId = UUID.randomUUID();
        var captureOperation = UUID.randomUUID();
        // The held escrow is only computed here and is applied after the store has accepted the
        // prepared record.
        var nextEscrow = escrow.snapshot().hold(captureOperation, recordId);
        var entity = new CompoundTag();
        if (!mob.save(entity)) throw new IOException("实体拒绝序列化");
        var blob = encodeEntity(entity);
        var fallback = mob.getName().getString();
        // The stored fallback name is truncated to 128 characters.
        if (fallback.length() > 128) fallback = fallback.substring(0, 128);
        var prepared = new ContainmentLedger.Summary(
                recordId, player.getUUID(), mob.getUUID(), type, target, fallback,
                mob.getHealth(), mob.getMaxHealth(), survival, captureOperation,
                null, ContainmentLedger.Phase.PREPARED, "");
        try {
            store.prepare(prepared, blob);
        } finally {
            // Runs even when `prepare` throws. The mob is tagged with the capture token whenever
            // the guard index already lists the record, so the store can still tie it to the
            // partial capture.
            if (store.guardIndex().record(recordId) != null)
                mob.getPersistentData().putUUID(CAPTURE_TOKEN, captureOperation);
        }
        // The item is consumed and the fee held only after the prepare has succeeded.
        player.getMainHandItem().shrink(1);
        escrow.replace(nextEscrow);
        // The HELD receipt is saved before the mob is removed, so a crash after removal leaves a
        // PREPARED record with a HELD fee for recovery to complete.
        ContainmentDurability.port().saveEscrow(player, captureOperation);
        mob.discard();
        // If the mob is still present, the capture stays PREPARED and the exception leaves
        // recovery to settle it.
        if (!mob.isRemoved()) throw new IOException("来源移除未确认，账本将持续屏蔽来源");
        store.change(index -> index.captured(recordId, captureOperation));
        // The fee is committed only after the store has marked the record captured.
        escrow.replace(escrow.snapshot().commit(captureOperation));
        ContainmentDurability.port().saveEscrow(player, captureOperation);
        return store.index().record(recordId);
    }

    public static void confirmRelease(ServerPlayer player, Mob mob,
                                      ContainmentLedger.Summary record,
                                      UUID operation, Runnable completed, Consumer<Throwable> rejected) {
        var world = ContainmentWorld.get(player.server);
        // The supplier re-checks on each save attempt that the same live mob is still loaded and
        // still carries this operation's release token. If not, it returns a failed future instead
        // of saving.
        world.trackRelease(record.record(), operation, () -> {
            if (mob.isRemoved() || !mob.isAlive() || !(mob.level() instanceof ServerLevel level)
                    || level.getEntity(record.entity()) != mob
                    || !mob.getPersistentData().hasUUID(RELEASE_TOKEN)
                    || !operation.equals(mob.getPersistentData().getUUID(RELEASE_TOKEN)))
                return CompletableFuture.failedFuture(new IOException("放出实体或凭据不再匹配，不能重试保存"));
            return ContainmentDurability.port().saveReleased(level, mob, operation);
        }, () -> { if (player.server.getPlayerList().getPlayer(player.getUUID()) == player) completed.run(); },
                failure -> { if (player.server.getPlayerList().getPlayer(player.getUUID()) == player) rejected.accept(failure); });
    }

    /**
     * Builds the display tag for one record; the capture and release operation IDs are not
     * included.
     */
    public static CompoundTag summary(ContainmentLedger.Summary entry) {
        var data = new CompoundTag();
        data.putUUID("Record", entry.record());
        data.putUUID("UUID", entry.entity());
        data.putString("Type", entry.type());
        data.putInt("Slot", entry.slot());
        data.putString("Name", entry.name());
        data.putFloat("Health", entry.health());
        data.putFloat("MaxHealth", entry.maximumHealth());
        // The status is the phase name, such as PREPARED or STORED.
        data.putString("Status", entry.phase().name());
        data.putBoolean(SURVIVAL_CAPTURE, entry.survival());
        return data;
    }

}
