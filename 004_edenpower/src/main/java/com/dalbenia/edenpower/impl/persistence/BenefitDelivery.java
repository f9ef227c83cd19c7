/*
 * Delivers one reward item into a player's 36-slot main inventory as a checked two-phase commit,
 * and later finishes a delivery that was left half done. deliver records a prepared receipt in the
 * player's benefit state and saves. It then applies the slot change, stamps a matching credential
 * into the player file and reads the saved file back to confirm both were written, before
 * confirming the receipt and saving again. recover looks at a pending receipt, the in-memory
 * credential and the live slots, and lets BenefitRecovery.decide choose to apply, only confirm, do
 * nothing or refuse. Both run on the server thread and share the ACTIVE set, so neither can nest
 * inside the other for the same player, and any failure inside their transaction isolates and
 * disconnects the player.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.identity.BenefitRecovery;
import com.dalbenia.edenpower.identity.BenefitState;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.mixin.ContainmentPlayerSaveInvoker;

import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class BenefitDelivery {
    /**
     * Players with a delivery or recovery in progress, compared by instance. The set is
     * unsynchronized, which is why requireOwner allows calls only on the server thread.
     */
    private static final Set<ServerPlayer> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());

    private BenefitDelivery() {}

    public enum Result { OK, COOLDOWN, INVENTORY_FULL, INVENTORY_BUSY, PENDING_RECOVERY }
    public static boolean active(ServerPlayer player) {return ACTIVE.contains(player);}

    public static Result deliver(
            ServerPlayer player, String identityId, ItemStack template,
            UUID operation, long requestedAt, String payloadDigest
    ) {
        requireOwner(player);
        PlayerFormatGuard.requireWritable(player);
        // A call made while this player's delivery or recovery is still running is refused without
        // touching anything.
        if (active(player)) return Result.PENDING_RECOVERY;
        // An open container or an item on the cursor could change the inventory outside the
        // 36-slot view that plan and compare work on, so delivery waits until both are clear.
        if (player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) {
            return Result.INVENTORY_BUSY;
        }
        var benefits = player.getData(IdentityData.DATA).benefits();
        // An unconfirmed receipt must be settled by recover before a new one is issued.
        if (benefits.snapshot().pending() != null) return Result.PENDING_RECOVERY;
        if (benefits.remaining(identityId) > 0L) return Result.COOLDOWN;
        // plan only computes the change. Nothing is written until the receipt has been prepared
        // and saved.
        var changes = BenefitInventoryImage.plan(player.getInventory().items, template,
                                                 player.registryAccess());
        if (changes.isEmpty()) return Result.INVENTORY_FULL;

        // Added before any save, so that a nested deliver or recover for this player during the
        // saves below is refused.
        ACTIVE.add(player);
        try {
            initialize(player);
            // The new sequence is one past the stored delivery sequence. addExact throws at
            // Long.MAX_VALUE, which ends in isolate like any other failure.
            var receipt = new BenefitState.Receipt(
                    Math.addExact(benefits.snapshot().deliverySequence(), 1L), operation, requestedAt,
                    identityId, payloadDigest, changes, BenefitInventoryImage.digest(changes)
            );
            // initialize may have saved the player, so the slots are checked again to make sure
            // they still hold the planned before-image.
            if (BenefitInventoryImage.compare(player.getInventory().items, receipt,
                                              player.registryAccess()) != BenefitRecovery.Slots.BEFORE) {
                throw new IllegalStateException("福利准备前背包被保存回调修改");
            }
            // The prepared receipt is persisted first and only then is the inventory changed, so a
            // stop between the steps leaves a pending receipt for recover to resolve.
            benefits.prepare(receipt);
            PlayerRepository.save(player);
            applyAndSave(player, receipt);
            // Confirmation comes only after applyAndSave has read back a saved file holding the
            // after-image and credential.
            benefits.confirm(receipt.sequence());
            PlayerRepository.save(player);
            verifyLive(player, receipt);
            player.inventoryMenu.broadcastChanges();
            return Result.OK;
        } catch (Exception failure) {
            // Any failure is wrapped, the player is rejected and disconnected, and the wrapped
            // error is rethrown; finally still clears ACTIVE.
            throw isolate(player, failure);
        } finally {
            ACTIVE.remove(player);
        }
    }

    /**
     * Finishes whatever the last delivery left behind, using the pending receipt, the in-memory
     * credential and whether the live slots show the before-image or the after-image.
     */
    public static void recover(ServerPlayer player) {
        requireOwner(player);
        PlayerFormatGuard.requireWritable(player);
        // This check sits before the try block, so a nested call throws directly without isolating
        // the player, and the outer call keeps its ACTIVE entry.
        if (!ACTIVE.add(player)) throw new IllegalStateException("福利恢复重入");
        try {
            var benefits = player.getData(IdentityData.DATA).benefits();
            var snapshot = benefits.snapshot();
            var credential = BenefitPlayerFile.current(player);
            var pending = snapshot.pending();
            // A receipt whose stored digest does not match the hash of its own slot changes is not
            // replayed.
            if (pending != null && !BenefitInventoryImage.digest(pending.slotChanges())
                    .equals(pending.payloadDigest())) {
                throw new IllegalStateException("福利回执内容与摘要不一致");
            }
            // Without a pending receipt there are no slots to compare, so MISMATCH is passed and
            // the decision rests on the state and the credential alone.
            var slots = pending == null ? BenefitRecovery.Slots.MISMATCH
                    : BenefitInventoryImage.compare(player.getInventory().items, pending, player.registryAccess());
            switch (BenefitRecovery.decide(snapshot, credential, slots)) {
                // Nothing is left to finish, so no confirm or save follows.
                case INITIALIZE, READY -> {
                    return;
                }
                // APPLY_PREPARED writes the after-image and credential, while CONFIRM_PREPARED
                // only saves and checks that they are already on disk; both then fall through to
                // the confirm below.
                case APPLY_PREPARED -> applyAndSave(player, pending);
                case CONFIRM_PREPARED -> saveAndVerify(player, pending);
                case QUARANTINE -> throw new IllegalStateException("福利领域与玩家文件不一致，禁止自动补发");
                default -> {}
            }
            benefits.confirm(pending.sequence());
            PlayerRepository.save(player);
            verifyLive(player, pending);
        } catch (Exception failure) {
            throw isolate(player, failure);
        } finally {
            ACTIVE.remove(player);
        }
    }

    /**
     * Runs before each delivery to make sure the player file carries a credential that agrees with
     * the benefit state. Passing MISMATCH keeps the slots out of the decision. On INITIALIZE the
     * player is saved, given the initial credential and saved again with only the credential
     * checked, because there is no receipt.
     */
    private static void initialize(ServerPlayer player) throws Exception {
        var state = player.getData(IdentityData.DATA).benefits().snapshot();
        var credential = BenefitPlayerFile.current(player);
        var action = BenefitRecovery.decide(state, credential, BenefitRecovery.Slots.MISMATCH);
        if (action == BenefitRecovery.Action.INITIALIZE) {
            PlayerRepository.save(player);
            BenefitPlayerFile.set(player, BenefitRecovery.Credential.initial());
            saveAndVerify(player, null);
        } else if (action != BenefitRecovery.Action.READY) {
            throw new IllegalStateException("福利领取前凭据与领域高水位不一致");
        }
    }

    private static void applyAndSave(
            ServerPlayer player, BenefitState.Receipt receipt
    ) throws Exception {
        // Checked again here because recover also calls this method, and the slots may have
        // changed since the receipt was made.
        if (BenefitInventoryImage.compare(player.getInventory().items, receipt,
                                          player.registryAccess()) != BenefitRecovery.Slots.BEFORE) {
            throw new IllegalStateException("福利提交前背包不再匹配前像");
        }
        // All after-images are decoded before any slot is written, so a corrupt image throws while
        // the inventory is still untouched.
        var after = receipt.slotChanges().stream()
                .map(c -> BenefitInventoryImage.decode(c.after(), player.registryAccess())).toList();
        for (int index = 0; index < after.size(); index++) {
            player.getInventory().setItem(receipt.slotChanges().get(index).slot(), after.get(index));
        }
        // The credential names this receipt's sequence and digest, and saveAndVerify demands
        // exactly that value in the saved file.
        BenefitPlayerFile.set(player, new BenefitRecovery.Credential(
                receipt.sequence(), receipt.payloadDigest()));
        saveAndVerify(player, receipt);
    }

    /**
     * Saves through the player list's own save routine, then reads back the player's .dat file
     * from the world's player data folder. It checks that the credential was written and, when a
     * receipt is given, the after-image too, and finally checks the live inventory.
     */
    private static void saveAndVerify(
            ServerPlayer player, BenefitState.Receipt receipt
    ) throws Exception {
        ((ContainmentPlayerSaveInvoker) player.server.getPlayerList()).edenpower$savePlayer(player);
        // The save may have marked the player unwritable, so this is checked again before the file
        // is trusted.
        PlayerFormatGuard.requireWritable(player);
        var file = player.server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.getStringUUID() + ".dat");
        var saved = BenefitPlayerFile.read(file, player.getUUID(), player.registryAccess());
        BenefitPlayerFile.verify(saved, BenefitPlayerFile.current(player), receipt,
                                 player.registryAccess());
        if (receipt != null) verifyLive(player, receipt);
    }

    /**
     * The live slots must show the after-image. A result of BEFORE or MISMATCH here means the
     * inventory was changed during the save steps.
     */
    private static void verifyLive(ServerPlayer player, BenefitState.Receipt receipt) {
        if (BenefitInventoryImage.compare(player.getInventory().items, receipt,
                                          player.registryAccess()) != BenefitRecovery.Slots.AFTER) {
            throw new IllegalStateException("福利提交屏障期间背包被外部回调修改");
        }
    }

    /**
     * Builds the error around the original cause, marks the player rejected and disconnects them
     * if they are still connected; the caller throws the returned exception.
     */
    private static IllegalStateException isolate(ServerPlayer player, Exception failure) {
        var error = new IllegalStateException("福利保存状态不明，已隔离玩家并保留待交付证据", failure);
        PlayerFormatGuard.reject(player, error);
        if (player.connection != null) player.connection.disconnect(Component.literal(
                "职业福利存档核验失败，已停止操作。请管理员检查日志及完整玩家存档。"));
        return error;
    }

    private static void requireOwner(ServerPlayer player) {
        // The ACTIVE set, the player data and the save calls are only touched from the server
        // thread, and any other thread is refused outright.
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("福利交付只能在服务器主线程执行");
        }
    }
}
