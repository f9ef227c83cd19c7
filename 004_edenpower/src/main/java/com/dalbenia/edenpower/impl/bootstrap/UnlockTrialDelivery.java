package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.server.data.WorldAbilityData;
import com.dalbenia.edenpower.impl.server.data.WorldTrialInbox;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.spell.ActiveSkillUnlockConditions;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.world.TrialInbox;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** Host service delivering pending unlock trials from the world inbox to a player. */
public final class UnlockTrialDelivery {
    /**
     * Limits how many receipts a player may hold while waiting for an inbox acknowledgement. Once
     * the limit is reached, new messages are refused.
     */
    private static final int MAX_UNACKNOWLEDGED_RECEIPTS = 4096;

    private UnlockTrialDelivery() {}

    /**
     * Applies every pending inbox message once per receipt and unlocks skills whose progress
     * has reached the required count. Must run on the server thread.
     */
    public static void deliver(ServerPlayer player) {
        // Inbox and player data are changed here without any locking, so calls from other threads
        // are rejected.
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("试炼投递必须在服务器线程");
        }
        WorldTrialInbox inbox = WorldTrialInbox.get(player.server);
        WorldAbilityData worldData = player.getData(WorldAbilityData.DATA);
        SpellData spells = player.getData(SpellData.DATA);
        for (TrialInbox.Message message : inbox.pending(player.getUUID())) {
            // A required count of zero or less marks an unknown condition. The throw leaves the
            // message in the inbox and skips later messages and the final sync, but earlier
            // messages stay applied.
            int required = ActiveSkillUnlockConditions.requiredCount(message.skill());
            if (required <= 0) {
                throw new IllegalStateException("无法投递未知试炼条件，保留事实："
                        + message.skill());
            }
            // The receipt check ensures each message advances progress at most once, even when it
            // is pending again before acknowledgement.
            if (!worldData.receivedTrial(message.receipt())) {
                if (worldData.trialReceipts().size() >= MAX_UNACKNOWLEDGED_RECEIPTS) {
                    // Too many receipts are still unacknowledged; refuse further delivery.
                    throw new IllegalStateException("试炼接收凭据尚未确认，拒绝超预算投递");
                }
                // Progress is advanced before the receipt is stored. If the advance throws, no
                // receipt is kept and the message is applied on the next delivery.
                spells.advanceUniqueActiveSkillUnlock(message.skill(), message.source());
                worldData.receiveTrial(message.receipt());
            }
            // Checked for every message, including already received ones, so progress from earlier
            // deliveries can still complete the unlock.
            if (spells.getActiveSkillUnlockProgress(message.skill()) >= required) {
                SpellUnlockService.unlock(player, message.skill());
            }
        }
        // Runs once after the loop, even when nothing was pending.
        SpellUnlockService.syncUnlocks(player);
    }

    /** Acknowledges the player's stored trial receipts in the inbox and then forgets them. */
    public static void saved(ServerPlayer player) {
        // Uses getExistingDataOrNull so that saving never creates the attachment; a player without
        // data or receipts has nothing to acknowledge.
        WorldAbilityData worldData = player.getExistingDataOrNull(WorldAbilityData.DATA);
        if (worldData == null || worldData.trialReceipts().isEmpty()) {
            return;
        }
        try {
            Set<String> receipts = worldData.trialReceipts();
            // The inbox is acknowledged before the receipts are forgotten. If acknowledge throws,
            // the receipts remain, the next save retries, and deliver still skips them.
            WorldTrialInbox.get(player.server).acknowledge(player.getUUID(), receipts);
            worldData.forgetTrials(receipts);
        } catch (RuntimeException exception) {
            // Inbox and player receipts are kept as they are.
            Edenpower.LOGGER.error("试炼持久确认失败，保留收件箱与玩家凭据：{}",
                    player.getUUID(), exception);
        }
    }
}
