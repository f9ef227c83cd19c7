/*
 * Registers two things with AbilityTransactions. The first is a rules supplier that builds a new
 * Rules record from the current Config values each time it is called. The second is a set of
 * AfterCommit hooks for ability-point changes: a rejection resends the account, a change
 * invalidates keepsake state, and a sync pushes the account and notifies identity handling.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.ability.AbilityTransactions;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.identity.IdentityChanges;
import com.dalbenia.edenpower.impl.server.sp.SpManager;

import net.minecraft.server.level.ServerPlayer;

/** Wires ability-point rules to their account, synchronization, and derived-state effects. */
public final class AbilityTransactionsComposition {
    private AbilityTransactionsComposition() {}

    public static void install() {
        // Because the rules are supplied lazily, a changed config value applies to the next
        // transaction without reinstalling.
        AbilityTransactions.install(
                () -> new AbilityTransactions.Rules(
                        Config.PURCHASE_SYSTEM.get(),
                        Config.MAX_SP.get(),
                        Config.MAX_SP_GAIN.get()),
                new AbilityTransactions.AfterCommit() {
                    @Override
                    public void rejected(ServerPlayer player) {
                        // Resend the account so a rejected predictive UI repairs itself.
                        SpManager.syncClient(player);
                    }

                    @Override
                    public void invalidateDerived(ServerPlayer player) {
                        // Account changes invalidate the keepsake state.
                        player.getData(KeepsakeData.DATA).invalidate();
                    }

                    @Override
                    public void syncAccount(ServerPlayer player) {
                        // Sends the committed account to the client first, then reports the
                        // skill-point change to identity handling.
                        SpManager.syncCommitted(player);
                        IdentityChanges.skillPointsChanged(player);
                    }
                });
    }
}
