/*
 * Persists the two outcomes of a containment operation by installing a ContainmentDurability.Port.
 * saveEscrow writes the player's data, but only once the escrow snapshot holds a receipt for the
 * operation. saveReleased forces the mob's chunk to be stored inside a ContainmentSaveScope and
 * hands back that scope's persisted future. Both operations must run on the server thread;
 * off-thread calls throw IllegalStateException before any work is done.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.persistence.ContainmentSaveScope;
import com.dalbenia.edenpower.impl.persistence.PlayerRepository;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentDurability;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData;
import com.dalbenia.edenpower.inventory.ContainmentEscrow;
import com.dalbenia.edenpower.mixin.ContainmentLevelAccessor;
import com.dalbenia.edenpower.mixin.ContainmentSectionInvoker;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/** Wires containment durability to the real escrow saver and saved-entity store. */
public final class ContainmentDurabilityComposition {
    private ContainmentDurabilityComposition() {}

    /**
     * Registers a single anonymous port; every later durability call goes through these two
     * methods.
     */
    public static void install() {
        ContainmentDurability.install(new ContainmentDurability.Port() {
            @Override
            public void saveEscrow(ServerPlayer player, UUID operation) throws IOException {
                // The thread check throws instead of returning, so the caller fails at once and
                // nothing is written.
                if (!player.server.isSameThread()) throw new IllegalStateException("费用提交线程非法");
                // Looks up the receipt recorded for this exact operation in a snapshot of the
                // player's escrow attachment.
                ContainmentEscrow.Receipt expected = player.getData(ContainmentEscrowData.DATA)
                        .snapshot().receipt(operation);
                // A missing receipt aborts before PlayerRepository.save, so player data is never
                // saved for an operation that left no receipt.
                if (expected == null) throw new IOException("收容费用凭据不存在");
                PlayerRepository.save(player);
            }

            @Override
            public CompletableFuture<Void> saveReleased(ServerLevel level, Mob mob, UUID operation) {
                MinecraftServer server = level.getServer();
                // This check sits outside the try below, so the IllegalStateException reaches the
                // caller directly rather than being wrapped in a failed future.
                if (!server.isSameThread()) {
                    throw new IllegalStateException("实体提交线程非法");
                }
                // The scope is keyed by mob UUID and operation. try-with-resources closes it after
                // the return value has been computed, so the future from persisted() is obtained
                // while the scope is still open.
                try (ContainmentSaveScope scope = ContainmentSaveScope.open(mob.getUUID(), operation)) {
                    PersistentEntitySectionManager<Entity> manager =
                            ((ContainmentLevelAccessor) level).edenpower$entities();
                    // Stores the chunk holding the mob, addressed by its packed long chunk
                    // position. The empty consumer means no extra per-entity work is done.
                    boolean submitted = ((ContainmentSectionInvoker) manager)
                            .edenpower$storeChunk(mob.chunkPosition().toLong(), entity -> {});
                    // A chunk that was not stored yields a failed IOException future, so the
                    // caller cannot take an unsaved mob as confirmed.
                    if (!submitted) {
                        return CompletableFuture.failedFuture(new IOException("实体区块尚未加载完成，禁止假确认"));
                    }
                    return scope.persisted();
                } catch (RuntimeException failure) {
                    return CompletableFuture.failedFuture(failure);
                }
            }
        });
    }
}
