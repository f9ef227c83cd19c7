/*
 * Wires the codex into the rest of the mod by passing four anonymous adapters to three static
 * install or bind calls. The journey port reads a player's codex book and containment records to
 * complete journey nodes. The sync output turns codex state into packets for one player. The
 * connection facts forward codex events to JourneyService, and the damage policy sorts damage
 * sources by the tracker that caused them. install also registers the codex hold rule with
 * HoldProtection and AutomaticTargeting under one shared id.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenlib.api.protection.HoldProtection;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.ContainmentPerk;
import com.dalbenia.edenpower.codex.data.perk.HoldPerk;
import com.dalbenia.edenpower.codex.data.perk.Perk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.domain.ObservationProgress;
import com.dalbenia.edenpower.codex.server.CodexConnections;
import com.dalbenia.edenpower.codex.server.CodexPerkEffects;
import com.dalbenia.edenpower.codex.server.CodexSync;
import com.dalbenia.edenpower.codex.server.ContainmentService;
import com.dalbenia.edenpower.codex.util.CodexBossRules;
import com.dalbenia.edenpower.codex.util.CodexMobs;
import com.dalbenia.edenpower.impl.combat.targeting.AutomaticTargeting;
import com.dalbenia.edenpower.impl.journey.JourneyCodexBridge;
import com.dalbenia.edenpower.impl.journey.JourneyCodexRules;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyProgress;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentTransactions;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentWorld;
import com.dalbenia.edenpower.impl.server.effects.SoulLanternTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.inventory.ContainmentLedger;
import com.dalbenia.edenpower.network.BestiaryBatchSyncPacket;
import com.dalbenia.edenpower.network.BestiarySyncPacket;
import com.dalbenia.edenpower.network.CodexObservationProgressPacket;
import com.dalbenia.edenpower.network.CodexObservationSyncPacket;
import com.dalbenia.edenpower.network.CodexPageSessions;
import com.dalbenia.edenpower.network.ConfigSyncPacket;
import com.dalbenia.edenpower.network.SContainmentPayload;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CodexComposition {
    private CodexComposition() {}

    /**
     * CodexFeatureProvider.install calls this after registering the page session types and before
     * Codex.register, so the adapters exist before the codex module registers itself.
     */
    public static void install() {
        JourneyCodexBridge.install(new JourneyCodexBridge.Port() {
            // Adds to out the journey nodes that this configuration cannot support. Points count
            // as possible only if MAX_SPECIAL_BUFF_POINTS is above zero and MAX_LEVEL reaches
            // LEVELS_PER_SPECIAL_BUFF_POINT. For example, 3 points with max level 10 and 20 levels
            // per point gives 10 < 20, so D04 through D07 are added.
            @Override public void availability(Set<JourneyNode> out) {
                boolean pointFacts = CodexCommonConfig.MAX_SPECIAL_BUFF_POINTS.get() > 0
                        && CodexCommonConfig.MAX_LEVEL.get() >= CodexCommonConfig.LEVELS_PER_SPECIAL_BUFF_POINT.get();
                if (!pointFacts)
                    out.addAll(Set.of(JourneyNode.D04, JourneyNode.D05, JourneyNode.D06, JourneyNode.D07));
                // D03 depends on the hold perk being present in PerkRegistry.
                if (PerkRegistry.get(HoldPerk.ID) == null) out.add(JourneyNode.D03);
                Perk<?> containment = PerkRegistry.get(ContainmentPerk.ID);
                // A missing containment perk, or one whose max level is zero or less, adds D06 and
                // D07. If the point check already added them, the set stays unchanged.
                if (containment == null || containment.getMaxLevel() <= 0)
                    out.addAll(Set.of(JourneyNode.D06, JourneyNode.D07));
            }

            // Runs two independent passes: codex evidence for D01, D04 and D05, then containment
            // records for D06. Each pass is skipped once its nodes are complete.
            @Override public void check(ServerPlayer player, JourneyProgress progress) {
                CodexManager book = CodexPlayerStore.get(player);
                // The evidence pass needs a book that exists and reports persistence as safe. It
                // runs while any one of D01, D04 or D05 is still missing, and feeds each tracked
                // mob's evidence in the book to JourneyCodexRules.apply.
                if (book != null && book.isPersistenceSafe()
                        && (!progress.has(JourneyNode.D01) || !progress.has(JourneyNode.D04) || !progress.has(JourneyNode.D05))) {
                    for (Map.Entry<ResourceLocation, CodexEntry> entry : book.getAllData().entrySet()) {
                        if (CodexMobs.isTracked(entry.getKey(), LogicalSide.SERVER))
                            JourneyCodexRules.apply(progress, book.getJourneyEvidence(entry.getKey()));
                    }
                }
                if (!progress.has(JourneyNode.D06)) {
                    // Walks the containment records owned by this player's UUID in the server-wide
                    // store. It completes D06 at the first record that passes captureRecord and
                    // stops there.
                    for (ContainmentLedger.Summary summary
                            : ContainmentWorld.get(player.server).store().index().owned(player.getUUID())) {
                        // Records keep the type as a string, so it is parsed back into an id
                        // before the captureRecord test.
                        ResourceLocation type = ResourceLocation.parse(summary.type());
                        if (captureRecord(type, ContainmentTransactions.summary(summary), summary.entity())) {
                            progress.complete(JourneyNode.D06);
                            break;
                        }
                    }
                }
            }

            // Re-applies one mob's evidence after its codex entry changes. Untracked mobs, and
            // books that are absent or not persistence-safe, leave progress untouched.
            @Override public void changed(ServerPlayer player, ResourceLocation id, JourneyProgress progress) {
                if (!CodexMobs.isTracked(id, LogicalSide.SERVER)) return;
                CodexManager book = CodexPlayerStore.get(player);
                if (book != null && book.isPersistenceSafe())
                    JourneyCodexRules.apply(progress, book.getJourneyEvidence(id));
            }

            // Only a toggle of the hold perk on a tracked mob is recorded. The perk id must
            // resolve in PerkRegistry to a perk whose id is HoldPerk.ID, and the entry's current
            // holdEnabled state is stored under the mob id string. Other perks, and mobs with no
            // entry yet, are ignored.
            @Override public void toggled(ServerPlayer player, ResourceLocation id, ResourceLocation perk,
                    JourneyProgress progress) {
                if (!CodexMobs.isTracked(id, LogicalSide.SERVER)) return;
                Perk<?> holdPerk = PerkRegistry.get(perk);
                CodexManager book = CodexPlayerStore.get(player);
                if (holdPerk != null && HoldPerk.ID.equals(holdPerk.getId()) && book != null && book.isPersistenceSafe()) {
                    CodexEntry entry = book.getDataIfPresent(id);
                    if (entry != null) progress.hold(id.toString(), entry.holdEnabled());
                }
            }

            // A record counts only if JourneyCodexRules accepts it and the type is tracked. Both
            // checks run first, so the registry lookup is reached only for tracked types. The
            // entity type must then be serializable, not protected by CodexBossRules, and not in
            // the ContainmentService.BLACKLIST tag.
            @Override public boolean captureRecord(ResourceLocation type, CompoundTag data, UUID stableId) {
                if (!JourneyCodexRules.captureRecord(type, data, stableId) || !CodexMobs.isTracked(type, LogicalSide.SERVER))
                    return false;
                EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(type);
                return entityType.canSerialize()
                        && !CodexBossRules.isProtected(entityType)
                        && !entityType.is(ContainmentService.BLACKLIST);
            }

            // A page counts as shown only for a tracked mob whose persistence-safe book holds an
            // entry with cognition above zero and whose journey evidence has its lowest bit set.
            // Evidence 6 (binary 110) fails and 7 passes.
            @Override public boolean pageShown(ServerPlayer player, ResourceLocation id) {
                if (!CodexMobs.isTracked(id, LogicalSide.SERVER)) return false;
                CodexManager book = CodexPlayerStore.get(player);
                if (book == null || !book.isPersistenceSafe()) return false;
                CodexEntry entry = book.getDataIfPresent(id);
                return entry != null && entry.cognition() > 0
                        && (book.getJourneyEvidence(id) & 1) != 0;
            }
        });

        // The same id string is registered with AutomaticTargeting below and checked by
        // CodexFeatureProvider once loading completes, so all three must stay identical.
        HoldProtection.register(ResourceLocation.parse("eden_power:codex_hold"),
                CodexPerkEffects::holdsDamage);
        AutomaticTargeting.register("eden_power:codex_hold", HoldProtection::excludesAutomaticTarget);

        // Each Output method sends one packet to one player. The exceptions are subscribed and
        // pageToken, which read the player's page session state from CodexPageSessions.
        CodexSync.install(new CodexSync.Output() {
            @Override public void snapshot(ServerPlayer player, Map<ResourceLocation, CodexEntry> entries) {
                PacketDistributor.sendToPlayer(player, new BestiarySyncPacket(entries));
            }
            @Override public void delta(ServerPlayer player, CodexSync.Batch batch) {
                PacketDistributor.sendToPlayer(player,
                        new BestiaryBatchSyncPacket(batch.entries(), batch.levelUps()));
            }
            @Override public void observationCooldowns(ServerPlayer player,
                    Map<ResourceLocation, Integer> cooldowns) {
                PacketDistributor.sendToPlayer(player, new CodexObservationSyncPacket(cooldowns));
            }
            @Override public void observationProgress(ServerPlayer player, ObservationProgress progress) {
                // The progress packet carries the dimension the player is in at the moment it is
                // sent.
                PacketDistributor.sendToPlayer(player, new CodexObservationProgressPacket(
                        player.serverLevel().dimension().location(), progress));
            }
            @Override public void containment(ServerPlayer player, CompoundTag data) {
                PacketDistributor.sendToPlayer(player, new SContainmentPayload(data));
            }
            @Override public void configuration(ServerPlayer player, CodexClientConfigStore facts) {
                PacketDistributor.sendToPlayer(player, new ConfigSyncPacket(facts));
            }
            @Override public boolean subscribed(ServerPlayer player, ResourceLocation mob) {
                return CodexPageSessions.subscribed(player, mob);
            }
            @Override public long pageToken(ServerPlayer player) {
                return CodexPageSessions.token(player);
            }
        });

        // Every Facts callback forwards to JourneyService inside safe. An exception in journey
        // handling is therefore logged and does not reach the codex code that raised the event.
        CodexConnections.bind(new CodexConnections.Facts() {
            @Override public void ready(ServerPlayer player) {
                safe(() -> JourneyService.checkCodex(player));
            }
            @Override public void changed(ServerPlayer player, ResourceLocation mob) {
                safe(() -> JourneyService.codexChanged(player, mob));
            }
            @Override public void captured(ServerPlayer player, ResourceLocation type,
                    CompoundTag data, UUID stableId) {
                safe(() -> JourneyService.captured(player, type, data, stableId));
            }
            @Override public void released(ServerPlayer player, ResourceLocation type,
                    CompoundTag data, UUID stableId) {
                safe(() -> JourneyService.released(player, type, data, stableId));
            }
            @Override public void rulesChanged(MinecraftServer server) {
                safe(() -> JourneyService.refreshRules(server));
            }
        }, new CodexConnections.DamagePolicy() {
            // fixed is a superset of settled. Soul lantern damage is both, while myriad sword and
            // six star guiding damage are only fixed.
            @Override public boolean fixed(DamageSource source) {
                return settled(source)
                        || MyriadSwordsTracker.isMyriadSwordDamage(source)
                        || SixStarGuidingTracker.isSixStarGuidingDamage(source);
            }
            @Override public boolean settled(DamageSource source) {
                return SoulLanternTracker.isSoulLanternDamage(source);
            }
        });
    }

    /**
     * Catches only RuntimeException, so Errors still propagate. A failed step is logged once and
     * not retried, and the caller carries on as if it had succeeded.
     */
    private static void safe(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException error) {
            Edenpower.LOGGER.error("图鉴已提交，教学消费者异常不回滚权威状态", error);
        }
    }
}
