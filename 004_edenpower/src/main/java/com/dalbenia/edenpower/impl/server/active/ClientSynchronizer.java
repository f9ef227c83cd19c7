/*
 * Pushes server-side player state to clients as network payloads through PacketDistributor. It
 * covers skills and unlocks, config flags, core SP data and stats, profession, auto-exchange,
 * keepsake slots and furnace bindings. Furnace bindings have two paths. syncFurnaceBindings sends
 * one player the full current snapshot, page by page. flushFurnaceBindingChanges drains the shared
 * pending publication to all players, a few pages per call, acknowledging each page after it is
 * broadcast. clearPendingFurnaceChanges drops whatever is still queued.
 */
package com.dalbenia.edenpower.impl.server.active;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.data.FurnaceOwnershipData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.impl.server.stats.SkillPointStat;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.AutoExchangeStatePayload;
import com.dalbenia.edenpower.network.ConfigSyncPayload;
import com.dalbenia.edenpower.network.IdentitySyncPayload;
import com.dalbenia.edenpower.network.KeepsakeSlotsPayload;
import com.dalbenia.edenpower.network.SActiveSkillUnlocksPayload;
import com.dalbenia.edenpower.network.SFurnaceBindingsPayload;
import com.dalbenia.edenpower.network.SkillSyncPayload;
import com.dalbenia.edenpower.world.FurnacePublication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class ClientSynchronizer {

    /**
     * Only skills with a level above 0 go into the level map, so any skill missing from it reads
     * as level 0 on the client. The full catalog list is still sent.
     */
    public static void syncSkillList(ServerPlayer serverPlayer) {
        SkillStateAccess.View server = SkillStateService.get().view(serverPlayer);
        SpellData spellData = serverPlayer.getData(SpellData.DATA);
        SkillCatalog.Configuration catalog = SkillCatalog.get().configuration();
        List<Skill> skillList = catalog.skills();
        Map<String, Integer> skillLevels = new HashMap<>();
        for (Skill skill : skillList) {
            int lvl = server.getSkillLevel(skill.getID());
            if (lvl > 0) {
                skillLevels.put(skill.getID(), lvl);
            }
        }
        // The active-skill unlock payload goes out before the skill list, so the client has unlock
        // state when it processes the list.
        PacketDistributor.sendToPlayer(serverPlayer,
                new SActiveSkillUnlocksPayload(
                        spellData.getActiveSkillUnlocks(),
                        spellData.getActiveSkillUnlockProgress()
                ));
        // Carries the catalog generation alongside categories, bookmarks and disabled ids, so the
        // client can tell which catalog version these levels belong to.
        PacketDistributor.sendToPlayer(serverPlayer,
                new SkillSyncPayload(skillList, skillLevels, server.getBookmarks(), server.getDisabledSkillIds(), catalog.categories(), catalog.generation()));
    }

    /**
     * Sends four server config values the client needs: the purchase system flag, exchange cost,
     * exchange point multiplier and the skyward-steps fall-clear flag.
     */
    public static void syncConfig(ServerPlayer serverPlayer) {
        PacketDistributor.sendToPlayer(serverPlayer, new ConfigSyncPayload(
                Config.PURCHASE_SYSTEM.get(),
                Config.EXCHANGE_COST.get(),
                Config.EXCHANGE_POINT_MULTIPLIER.get(),
                Config.SKYWARD_STEPS_CLEAR_FALL.get()
        ));
    }

    public static void syncMainData(ServerPlayer serverPlayer) {
        SpManager.syncClient(serverPlayer);
    }

    public static void syncStats(ServerPlayer serverPlayer) {
        SkillPointStat.sync(serverPlayer);
    }

    public static void syncProfession(ServerPlayer serverPlayer) {
        IdentityData identityData = serverPlayer.getData(IdentityData.DATA);
        PacketDistributor.sendToPlayer(serverPlayer,
                new IdentitySyncPayload(
                        identityData.getProfession(),
                        identityData.getProfessionJournals(),
                        identityData.getProfessionJournalTimes(),
                        identityData.getProfessionJournalDetails(),
                        identityData.getProfessionProficiencyMap()
                ));
    }

    public static void syncAutoExchange(ServerPlayer serverPlayer) {
        PacketDistributor.sendToPlayer(serverPlayer,
                new AutoExchangeStatePayload(serverPlayer.getData(AbilityData.DATA).isAutoExchange()));
    }

    /**
     * The hotbar memory is refreshed first, so the marks computed next and the hotbar items in the
     * payload reflect current inventory.
     */
    public static void syncKeepsakeSlots(ServerPlayer serverPlayer) {
        KeepsakeData data = serverPlayer.getData(KeepsakeData.DATA);
        KeepsakeEffect.refreshHotbarMemory(serverPlayer, data);
        List<Integer> effectiveInventory = KeepsakeEffect.effectiveInventoryMarks(serverPlayer, data);
        // Curio marks are computed knowing how many inventory marks were already counted, and box
        // marks know both counts. The three lists together make up the used total sent beside the
        // capacity.
        List<String> effectiveCurios = KeepsakeEffect.effectiveCurioMarks(serverPlayer, data, effectiveInventory.size());
        List<String> effectiveBoxes = KeepsakeEffect.effectiveBoxMarks(
                serverPlayer,
                data,
                effectiveInventory.size(),
                effectiveCurios.size()
        );
        // The used count is the sum of the three effective list sizes. For example, 3 inventory, 1
        // curio and 2 box marks report 6 against capacityFor(player).
        PacketDistributor.sendToPlayer(
                serverPlayer,
                new KeepsakeSlotsPayload(
                        effectiveInventory,
                        effectiveCurios,
                        effectiveBoxes,
                        KeepsakeEffect.capacityFor(serverPlayer),
                        effectiveInventory.size() + effectiveCurios.size() + effectiveBoxes.size(),
                        data.getKeepsakeHotbarItems()
                )
        );
    }

    /**
     * Sends the whole current publication snapshot to one player, one payload per page, without
     * touching the pending queue that flushes broadcast.
     */
    public static void syncFurnaceBindings(ServerPlayer player) {
        FurnacePublication publication = FurnaceOwnershipData.get(player.server).publication();
        for (FurnacePublication.Page page : publication.snapshot())
            PacketDistributor.sendToPlayer(player, new SFurnaceBindingsPayload(page));
    }

    public static void flushFurnaceBindingChanges(MinecraftServer server) {
        FurnaceOwnershipData data = FurnaceOwnershipData.get(server);
        FurnacePublication pending = data.publication();
        // At most four pages are sent per flush
        for (int i = 0; i < 4 && !pending.empty(); i++) {
            // The snapshot supplier lets the publication build the next page from the current
            // ownership data instead of a stale copy.
            FurnacePublication.Page page = pending.next(data::snapshot);
            PacketDistributor.sendToAllPlayers(new SFurnaceBindingsPayload(page));
            // A page is acknowledged only after it has been broadcast. Any pages left after the
            // limit stay pending for the next flush.
            pending.acknowledge(page);
        }
    }

    public static void clearPendingFurnaceChanges(MinecraftServer server) {
        // With no overworld loaded the call does nothing, so pending changes are left as they are
        // at that point.
        if (server.overworld() != null)
            FurnaceOwnershipData.get(server).publication().clear();
    }

}
