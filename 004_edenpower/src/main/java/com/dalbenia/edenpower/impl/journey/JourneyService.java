/*
 * Tracks each player's journey progress on the server and mirrors completed journey nodes into
 * advancements under the "eden_power" namespace. Event handlers and public hooks update the
 * JourneyProgress held in the player's JourneyData attachment, either by completing a node
 * directly or by scanning ability, identity, spell and codex state. Most hooks then call flush,
 * which summarizes progress against the current rules and awards the "learned" criterion for each
 * completed node not yet in the synced set. Rules are read at most once per server tick per player
 * and sent to the client only when they differ from the copy last sent. Login, dimension change
 * and a server-wide datapack sync clear the synced set, so every completed node is awarded again.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;
import com.dalbenia.edenpower.impl.server.identity.IdentityWisdomLight;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.SJourneyRulesPayload;

import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class JourneyService {
    private JourneyService() {}

    /**
     * True only for a non-null player who is neither spectator nor creative, so adventure mode
     * counts as survival here.
     */
    public static boolean survival(ServerPlayer player) {
        return player != null && !player.isSpectator() && !player.isCreative();
    }

    public static void record(ServerPlayer player, JourneyNode node) {
        if (!survival(player)) return;
        // Flushing right after completing the node lets the advancement appear in the same call.
        player.getData(JourneyData.DATA).progress.complete(node);
        flush(player);
    }

    private static void flush(ServerPlayer player) {
        var data = player.getData(JourneyData.DATA);
        var rules = rules(player);
        // Outside survival, no summary is made, but nodes already completed are still pushed to
        // advancements below.
        if (survival(player)) data.progress.summarize(rules);
        for (var node : data.progress.completed()) {
            if (data.synced.contains(node)) continue;
            AdvancementHolder holder = player.server.getAdvancements()
                    .get(ResourceLocation.fromNamespaceAndPath(
                            "eden_power", node.path()));
            // A node with no matching advancement in the loaded data stays out of the synced set,
            // so every later flush tries it again.
            if (holder == null) continue;
            var p = player.getAdvancements().getOrStartProgress(holder);
            // A node whose advancement is already done counts as synced without a new award; if
            // the award fails, the node is left unsynced and retried on the next flush.
            if (p.isDone() || player.getAdvancements().award(holder, "learned")) {
                data.synced.add(node);
            }
        }
    }

    /**
     * Caches the rules per tick: two flushes in tick 100 share one JourneyAvailability.current()
     * result, and the first call in tick 101 reads it again. Setting checkedRules to null forces a
     * read within the same tick.
     */
    private static JourneyRules rules(ServerPlayer player) {
        var data = player.getData(JourneyData.DATA);
        int now = player.server.getTickCount();
        if (data.checkedRules == null || data.rulesTick != now) {
            data.checkedRules = JourneyAvailability.current();
            data.rulesTick = now;
        }
        // sentRules is null after login, so the first call on a connection always sends the
        // payload.
        if (!data.checkedRules.equals(data.sentRules)) {
            PacketDistributor.sendToPlayer(player,
                    new SJourneyRulesPayload(data.checkedRules.unavailable()),
                    new CustomPacketPayload[0]);
            data.sentRules = data.checkedRules;
        }
        return data.checkedRules;
    }

    /**
     * Clearing the cached rules makes the flush below read availability again. The synced set is
     * kept, so only nodes newly completed here get awarded.
     */
    public static void refreshRules(MinecraftServer server) {
        for (var player : server.getPlayerList().getPlayers()) {
            var data = player.getData(JourneyData.DATA);
            data.checkedRules = null;
            checkState(player);
            flush(player);
        }
    }

    @SubscribeEvent
    public static void datapackReload(OnDatapackSyncEvent event) {
        // Only the server-wide sync is handled; per-player syncs are skipped.
        if (event.getPlayer() != null) return;
        // Reloaded data can change which advancements exist, so the synced set is cleared and
        // every completed node is checked against the new set.
        for (var player : event.getPlayerList().getPlayers()) {
            var data = player.getData(JourneyData.DATA);
            data.synced.clear();
            data.checkedRules = null;
            checkState(player);
            flush(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var data = player.getData(JourneyData.DATA);
        // Login resets the per-session state: the synced set, cached rules and the main-page gate
        // and read pages that pageShown relies on.
        data.synced.clear();
        // Force the current rules to be sent again on this connection.
        data.sentRules = null;
        data.checkedRules = null;
        data.mainPageSeen = false;
        data.readPages.clear();
        // A00 is completed for any non-spectator, creative players included, because this step
        // runs before any survival check.
        if (!player.isSpectator()) data.progress.complete(JourneyNode.A00);
        checkState(player);
        flush(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clearing the synced set makes the flush re-award every completed node after the
        // dimension change.
        player.getData(JourneyData.DATA).synced.clear();
        checkState(player);
        flush(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.isSpectator()) {
            checkState(player);
            flush(player);
        }
    }

    /**
     * applyAbilityState does not flush on its own; its A04 reaches the advancements through the
     * flush inside checkIdentity, which runs next. checkIdentity, checkSpells and checkCodex each
     * flush by themselves.
     */
    public static void checkState(ServerPlayer player) {
        if (!survival(player)) return;
        var state = player.getData(AbilityData.DATA);
        var progress = player.getData(JourneyData.DATA).progress;
        applyAbilityState(state, progress);
        checkIdentity(player);
        checkSpells(player);
        checkCodex(player);
        JourneyLifeService.checkStorage(player);
        JourneyLifeService.checkFurnaces(player);
        JourneySafetyService.checkMarks(player);
        JourneySafetyService.checkHome(player);
    }

    /**
     * A04 completes when any owned skill is purchasable, not an active skill, and has a level from
     * 1 to its maximum. With a maximum of 5, level 3 counts, while level 0 or 6 does not.
     */
    static void applyAbilityState(AbilityData state, JourneyProgress progress) {
        if (progress.has(JourneyNode.A04)) return;
        for (String id : state.getOwnedSkillIds()) {
            Skill skill = SkillCatalog.get().getSkill(id);
            int level = state.getSkillLevel(id);
            if (skill != null && skill.isPurchasable()
                    && !ActiveSkillRegistry.contains(id)
                    && level > 0 && level <= skill.getMaximumLevel()) {
                progress.complete(JourneyNode.A04);
                return;
            }
        }
    }

    /**
     * An unknown skill gives a maximum of 0, and since level must then be above 0 and at most 0,
     * it never passes.
     */
    private static boolean validSpell(SpellData state, String id) {
        Skill skill = SkillCatalog.get().getSkill(id);
        int level = state.getSkillLevel(id);
        return validSpellState(ActiveSkillRegistry.contains(id),
                state.isActiveSkillUnlocked(id), level,
                skill == null ? 0 : skill.getMaximumLevel());
    }

    /**
     * With maximumLevel 3, levels 1 to 3 pass when the skill is registered and unlocked; level 0
     * or 4 fails.
     */
    static boolean validSpellState(boolean registered, boolean unlocked,
            int level, int maximumLevel) {
        return registered && unlocked
                && level > 0 && level <= maximumLevel;
    }

    /**
     * Any proficiency points, or a level of two or more, count as practice.
     */
    static boolean hasPracticeEvidence(int level, int points) {
        return points > 0 || level >= 2;
    }

    public static void checkSpells(ServerPlayer player) {
        if (!survival(player)) return;
        applySpellState(player.getData(SpellData.DATA),
                player.getData(JourneyData.DATA).progress);
        flush(player);
    }

    /**
     * The loop does not stop at the first valid spell, because C05 may come only from a later
     * spell that shows practice. For example, a level-1 spell with 0 points gives C02, and a
     * second one with 4 points then gives C05.
     */
    static void applySpellState(SpellData state, JourneyProgress progress) {
        if (!progress.has(JourneyNode.C02) || !progress.has(JourneyNode.C05)) {
            for (String id : state.getActiveSkillUnlocks()) {
                if (!validSpell(state, id)) continue;
                progress.complete(JourneyNode.C02);
                if (hasPracticeEvidence(state.getSkillLevel(id),
                        state.getActiveSkillProficiency(id))) {
                    progress.complete(JourneyNode.C05);
                }
            }
        }
        if (!progress.has(JourneyNode.C03)) {
            for (String id : state.wheelSlots()) {
                // Empty strings mark unused wheel slots. A slot counts only when its spell is both
                // valid and enabled.
                if (!id.isEmpty() && validSpell(state, id)
                        && state.isSkillEnabled(id)) {
                    progress.complete(JourneyNode.C03);
                    return;
                }
            }
        }
    }

    /**
     * Callers take this value when a cast starts and hand it back to spellCast; -1 outside
     * survival makes that later call do nothing.
     */
    public static int castEpoch(ServerPlayer player) {
        return survival(player)
            ? player.getData(JourneyData.DATA).modeEpoch
            : -1;
    }

    @SubscribeEvent
    public static void gameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var data = player.getData(JourneyData.DATA);
        // Bumping the epoch invalidates every cast started before the mode change, and the three
        // sequences are broken so they cannot continue across modes.
        data.modeEpoch++;
        data.progress.breakManaSequence();
        data.progress.breakHoldSequence();
        data.progress.breakKeepsakeSequence();
    }

    public static void spellCast(ServerPlayer player, String id,
            float paidMana, int epoch) {
        // A cast begun in another game mode, or begun outside survival (epoch -1), is dropped
        // without touching progress.
        if (epoch < 0 || epoch != player.getData(JourneyData.DATA).modeEpoch) {
            return;
        }
        spellCast(player, id, paidMana);
    }

    private static void spellCast(ServerPlayer player, String id,
            float paidMana) {
        if (!survival(player)
                || !validSpell(player.getData(SpellData.DATA), id)) {
            return;
        }
        player.getData(JourneyData.DATA).progress.spellCast(id, paidMana);
        // checkSpells both rescans spell state and flushes, so anything completed by this cast is
        // awarded too.
        checkSpells(player);
    }

    public static void spellPractice(ServerPlayer player, String id,
            int oldLevel, int newLevel) {
        if (!survival(player)
                || !validSpell(player.getData(SpellData.DATA), id)) {
            return;
        }
        player.getData(JourneyData.DATA).progress.spellPractice(oldLevel, newLevel);
        flush(player);
    }

    public static void naturalMana(ServerPlayer player, float increase) {
        var progress = player.getData(JourneyData.DATA).progress;
        // Mana gained outside survival breaks the running mana sequence, so gains cannot chain
        // across a mode switch.
        if (!survival(player)) {
            progress.breakManaSequence();
            return;
        }
        progress.naturalMana(increase);
    }

    public static void checkCodex(ServerPlayer player) {
        if (!survival(player)) return;
        JourneyCodexBridge.check(player,
                player.getData(JourneyData.DATA).progress);
        flush(player);
    }

    public static void codexChanged(ServerPlayer player, ResourceLocation species) {
        if (!survival(player)) return;
        JourneyCodexBridge.changed(player, species,
                player.getData(JourneyData.DATA).progress);
        flush(player);
    }

    public static void codexToggle(ServerPlayer player, ResourceLocation species,
                                   ResourceLocation perkId) {
        if (!survival(player)) return;
        JourneyCodexBridge.toggled(player, species, perkId,
                player.getData(JourneyData.DATA).progress);
        flush(player);
    }

    private static boolean validCaptureRecord(ResourceLocation type,
                                              CompoundTag stored, UUID expected) {
        return JourneyCodexBridge.captureRecord(type, stored, expected);
    }

    public static void captured(ServerPlayer player, ResourceLocation type,
                                CompoundTag stored, UUID expected) {
        if (!survival(player)) return;
        if (validCaptureRecord(type, stored, expected)) {
            record(player, JourneyNode.D06);
        }
    }

    public static void released(ServerPlayer player, ResourceLocation type,
                                CompoundTag stored, UUID expected) {
        if (!survival(player)) return;
        if (!validCaptureRecord(type, stored, expected)) return;
        var progress = player.getData(JourneyData.DATA).progress;
        // A valid release also completes D06, so D07 never stands without the capture node before
        // it.
        progress.complete(JourneyNode.D06);
        progress.complete(JourneyNode.D07);
        flush(player);
    }

    public static void checkIdentity(ServerPlayer player) {
        if (!survival(player)) {
            return;
        }
        applyIdentityState(player.getData(IdentityData.DATA),
                player.getData(JourneyData.DATA).progress);
        flush(player);
    }

    /**
     * A02 needs a profession found in the registry. B02 needs a positive journal count for any
     * identity's passive, and B04 needs a proficiency level of at least 1 for any identity. The
     * registry scan is skipped once both are done.
     */
    static void applyIdentityState(IdentityData state, JourneyProgress progress) {
        if (IdentityRegistry.getById(state.getProfession()) != null) {
            progress.complete(JourneyNode.A02);
        }
        if (!progress.has(JourneyNode.B02) || !progress.has(JourneyNode.B04)) {
            for (Identity identity : IdentityRegistry.getAll()) {
                IdentityPassive passive = identity.getPassive();
                if (passive != null
                        && state.getJournalCount(passive.journalId()) > 0) {
                    progress.complete(JourneyNode.B02);
                }
                if (IdentityProficiency.levelFor(
                        state.getProfessionProficiency(identity.getId())) >= 1) {
                    progress.complete(JourneyNode.B04);
                }
            }
        }
        if (!progress.has(JourneyNode.B05)
                && IdentityWisdomLight.totalBonusPercent(
                        state::getProfessionProficiency,
                        state::getJournalCount) > 0f) {
            progress.complete(JourneyNode.B05);
        }
    }

    public static void identityIncome(ServerPlayer player) {
        // B01 is recorded and flushed first; the identity rescan then picks up any other nodes the
        // income made reachable.
        record(player, JourneyNode.B01);
        checkIdentity(player);
    }

    /**
     * An empty-subject view of the main page opens the gate once per session. Other pages count
     * only after that, and each page name counts once per session, because readPages is cleared at
     * login. A view that fails its checks is not added to readPages, so a later valid view can
     * still count.
     */
    public static void pageShown(ServerPlayer player, String page, String subject) {
        if (player.isSpectator()) return;
        var data = player.getData(JourneyData.DATA);
        if ("main".equals(page) && subject.isEmpty()) {
            if (data.mainPageSeen) return;
            data.mainPageSeen = true;
            data.progress.complete(JourneyNode.A00);
            data.progress.complete(JourneyNode.A01);
            checkState(player);
            flush(player);
            return;
        }
        if (!data.mainPageSeen || data.readPages.contains(page)) return;
        // Only the page for the player's own registered profession completes B03.
        if ("identity".equals(page) && !subject.isBlank()
                && subject.equals(player.getData(IdentityData.DATA).getProfession())
                && IdentityRegistry.getById(subject) != null) {
            data.readPages.add(page);
            data.progress.complete(JourneyNode.B03);
            checkIdentity(player);
            flush(player);
        } else if ("spell".equals(page) && !subject.isBlank()
                && ActiveSkillRegistry.contains(subject)
                && SkillCatalog.get().getSkill(subject) != null) {
            data.readPages.add(page);
            data.progress.complete(JourneyNode.C01);
            checkSpells(player);
            flush(player);
        } else if ("codex".equals(page)) {
            // A subject that cannot be parsed, or that the codex bridge rejects, returns early
            // without marking the page read.
            var species = ResourceLocation.tryParse(subject);
            if (species == null
                    || !JourneyCodexBridge.pageShown(player, species)) return;
            data.readPages.add(page);
            data.progress.complete(JourneyNode.D02);
            checkCodex(player);
            flush(player);
        }
    }

    /**
     * Skill-change events count here only for survival players and only for skills that are not
     * registered active skills.
     */
    private static boolean ability(SkillChange event) {
        return survival(event.player())
            && !ActiveSkillRegistry.contains(event.skillId());
    }

    public static void purchase(SkillChange event) {
        if (!ability(event)) return;
        event.player().getData(JourneyData.DATA).progress.purchase();
        flush(event.player());
    }

    public static void refund(SkillChange event) {
        if (!ability(event)) return;
        event.player().getData(JourneyData.DATA).progress.refund();
    }

    public static void toggle(SkillChange event) {
        // Active-skill toggles go to the spell scan instead, since C03 depends on a wheel spell
        // being enabled.
        if (ActiveSkillRegistry.contains(event.skillId())) {
            checkSpells(event.player());
            return;
        }
        if (!ability(event)) return;
        var player = event.player();
        // Toggling a passive skill the player holds at level 0 or below is ignored.
        if (player.getData(AbilityData.DATA).getSkillLevel(event.skillId()) <= 0) {
            return;
        }
        player.getData(JourneyData.DATA).progress
            .toggle(event.skillId(), event.enabled());
        flush(player);
    }

    public static void level(SkillChange event) {
        // This runs without a survival check, so a skill dropping to level 0 or below is reported
        // whatever the game mode.
        if (event.newLevel() <= 0) {
            event.player().getData(JourneyData.DATA).progress.levelLost(event.skillId());
        }
    }
}
