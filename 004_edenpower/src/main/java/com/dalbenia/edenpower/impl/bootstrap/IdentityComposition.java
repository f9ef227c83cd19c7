/*
 * Assembles identity behaviour by installing proficiency, connection, skill-point and change
 * services. These are built from Config suppliers and the server-side data attachments. select is
 * the transaction behind an identity switch: it checks the SP balance, deducts the cost, sets the
 * profession and records the spend. Notifications run the follow-ups after a change has been
 * committed. Each follow-up is wrapped in attempt, so a failing sync or journal check is logged
 * and never undoes or interrupts the commit.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.identity.ProficiencyCurve;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;
import com.dalbenia.edenpower.impl.server.attachments.BlockMarker;
import com.dalbenia.edenpower.impl.server.attachments.StatsTracker;
import com.dalbenia.edenpower.impl.server.crafting.CraftGuard;
import com.dalbenia.edenpower.impl.server.identity.IdentityChanges;
import com.dalbenia.edenpower.impl.server.identity.IdentityConnections;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;
import com.dalbenia.edenpower.impl.server.identity.IdentitySkillPoints;
import com.dalbenia.edenpower.impl.server.sp.SpExchange;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.network.IdentityProficiencyPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Assembles identity behavior from configuration and server services. */
public final class IdentityComposition {
    private IdentityComposition() {}

    public static void install() {
        // The supplier builds a fresh curve on each call from max level, cost base and cost step,
        // so the curve follows the current config values.
        IdentityProficiency.install(() -> new ProficiencyCurve(
                Config.IDENTITY_PROFICIENCY_MAX_LEVEL.get(),
                Config.IDENTITY_PROFICIENCY_COST_BASE.get(),
                Config.IDENTITY_PROFICIENCY_COST_STEP.get()));

        // Rules receive method references rather than values, so switch cost, gain percent and
        // wisdom percent are read whenever the rules are consulted.
        IdentityConnections.install(
                new IdentityConnections.Rules(Config.IDENTITY_SWITCH_COST::get,
                        IdentityComposition::gainPercent,
                        Config.IDENTITY_WISDOM_LIGHT_PERCENT_PER_LEVEL::get),
                IdentityComposition::select,
                new Notifications(),
                new Environment());
        // Supplies the allocated SP from SpExchange and the current SP from SpManager.
        IdentitySkillPoints.install(SpExchange::getAllocatedSp, SpManager::getSP);
        IdentityChanges.install();
    }

    /**
     * Returns false with nothing changed when SP is short. Throws on a negative cost or an unknown
     * identity. Example: SP 10, cost 4 commits SP 6, sets the profession and adds 4 to the
     * switch-spend stat. Cost 0 skips the commit but still switches.
     */
    static boolean select(ServerPlayer player, String identity, int cost) {
        IdentityConnections.requireOwner(player);
        if (cost < 0 || IdentityRegistry.getById(identity) == null) {
            throw new IllegalArgumentException("非法转职请求");
        }
        AbilityData account = player.getData(AbilityData.DATA);
        IdentityData data = player.getData(IdentityData.DATA);
        StatsTracker stats = player.getData(StatsTracker.DATA);
        // The balance check comes before any mutation, so a refused switch leaves SP, profession
        // and stats untouched.
        if (account.getSP() < cost) return false;
        if (cost > 0) account.commitPoints(account.getSP() - cost, 0);
        data.setProfession(identity);
        stats.addProfessionSwitchSpent(cost);
        return true;
    }

    /**
     * Adapts placed-block markers, craft validation, the spell registry and mana config to the
     * connections service.
     */
    private static final class Environment implements IdentityConnections.Environment {
        @Override
        public boolean playerPlaced(Level level, BlockPos pos) {
            return BlockMarker.IsPlayerPlaced(level, pos);
        }

        @Override
        public void clearPlaced(Level level, BlockPos pos) {
            BlockMarker.RemoveBlock(level, pos);
        }

        @Override
        public boolean eligibleCraft(ServerPlayer player, PlayerEvent.ItemCraftedEvent event) {
            CraftGuard.Result result = CraftGuard.check(player, event);
            // A craft counts only when CraftGuard says it counts and it cannot be reversed. This
            // stops reversible crafts from earning progress.
            return result.counts() && !result.reversible();
        }

        @Override
        public boolean knownSpell(String id) {
            return ActiveSkillRegistry.get(id) != null;
        }

        @Override
        public int manaPerExperience() {
            return Config.MAGE_MANA_PER_XP.get();
        }
    }

    /**
     * Each callback step runs in its own attempt, so one failing step does not skip the ones after
     * it.
     */
    private static final class Notifications implements IdentityConnections.Notifications {
        @Override
        public void income(ServerPlayer player) {
            attempt(player, () -> JourneyService.identityIncome(player));
        }

        @Override
        public void changed(ServerPlayer player) {
            attempt(player, () -> SpManager.syncCommitted(player));
            // A change first syncs committed SP, then runs the same journal check and profession
            // sync as journalChanged.
            journalChanged(player);
        }

        @Override
        public void journalChanged(ServerPlayer player) {
            attempt(player, () -> JourneyService.checkIdentity(player));
            attempt(player, () -> ClientSynchronizer.syncProfession(player));
        }

        @Override
        public void proficiencyChanged(ServerPlayer player,
                String identity,
                int points,
                boolean leveled) {
            // The identity journal is rechecked only on a level-up. The proficiency payload is
            // sent on every change.
            if (leveled) attempt(player, () -> JourneyService.checkIdentity(player));
            attempt(player, () -> PacketDistributor.sendToPlayer(player,
                    new IdentityProficiencyPayload(identity, points)));
        }
    }

    /**
     * Only RuntimeException is caught; it is logged with the player's UUID as a post-commit
     * notification failure, and Errors still propagate.
     */
    private static void attempt(ServerPlayer player, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("身份已提交但通知失败；玩家={}", player.getUUID(), failure);
        }
    }

    /**
     * Maps each of the ten built-in identity ids to its own gain-percent config. Any other id,
     * such as one from a third-party registration, gets 100.
     */
    private static int gainPercent(String id) {
        return switch (id) {
            case "warrior" -> Config.IDENTITY_PROFICIENCY_GAIN_WARRIOR.get();
            case "miner" -> Config.IDENTITY_PROFICIENCY_GAIN_MINER.get();
            case "scholar" -> Config.IDENTITY_PROFICIENCY_GAIN_SCHOLAR.get();
            case "farmer" -> Config.IDENTITY_PROFICIENCY_GAIN_FARMER.get();
            case "rancher" -> Config.IDENTITY_PROFICIENCY_GAIN_RANCHER.get();
            case "fisher" -> Config.IDENTITY_PROFICIENCY_GAIN_FISHER.get();
            case "tourist" -> Config.IDENTITY_PROFICIENCY_GAIN_TOURIST.get();
            case "merchant" -> Config.IDENTITY_PROFICIENCY_GAIN_MERCHANT.get();
            case "chef" -> Config.IDENTITY_PROFICIENCY_GAIN_CHEF.get();
            case "mage" -> Config.IDENTITY_PROFICIENCY_GAIN_MAGE.get();
            default -> 100;
        };
    }
}
