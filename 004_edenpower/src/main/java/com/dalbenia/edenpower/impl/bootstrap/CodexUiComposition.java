/*
 * Connects the client codex UI to the mod's client config and to the server. The preferences store
 * maps list order, favorites and detail card order to Config entries, and reads sort mode from
 * SortingTools. The request sink turns each UI action into one packet sent to the server.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.codex.client.CodexPreferences;
import com.dalbenia.edenpower.codex.client.CodexRequests;
import com.dalbenia.edenpower.impl.client.tools.SortingTools;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.network.CCodexPagePayload;
import com.dalbenia.edenpower.network.CContainmentReleasePayload;
import com.dalbenia.edenpower.network.RefundPointPacket;
import com.dalbenia.edenpower.network.RequestBestiarySyncPacket;
import com.dalbenia.edenpower.network.RequestCodexObservationSyncPacket;
import com.dalbenia.edenpower.network.SpendPointPacket;
import com.dalbenia.edenpower.network.ToggleCodexPerkPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CodexUiComposition {
    private CodexUiComposition() {}

    public static void install() {
        CodexPreferences.install(new CodexPreferences.Store() {
            // Getters return List.copyOf results, which are unmodifiable, so UI code cannot change
            // the config lists through them. List.copyOf throws if an element is null.
            @Override public List<String> order() {
                return List.copyOf(Config.BESTIARY_ORDER.get());
            }
            // Each setter sets the value and saves at once, so every preference change is
            // persisted immediately rather than batched.
            @Override public void order(List<String> value) {
                Config.BESTIARY_ORDER.set(value);
                Config.BESTIARY_ORDER.save();
            }
            @Override public List<String> favorites() {
                return List.copyOf(Config.BESTIARY_FAVORITES.get());
            }
            @Override public void favorites(List<String> value) {
                Config.BESTIARY_FAVORITES.set(value);
                Config.BESTIARY_FAVORITES.save();
            }
            @Override public List<String> detailOrder() {
                return List.copyOf(Config.BESTIARY_DETAIL_CARD_ORDER.get());
            }
            @Override public void detailOrder(List<String> value) {
                Config.BESTIARY_DETAIL_CARD_ORDER.set(value);
                Config.BESTIARY_DETAIL_CARD_ORDER.save();
            }
            // Sort mode is read from SortingTools on each call and is not stored in Config.
            @Override public boolean sortByName() {
                return SortingTools.isNameSort();
            }
            @Override public boolean descending() {
                return SortingTools.getCurrentSortingDirection() == Enums.SortingDirection.DESCENDING;
            }
        });
        CodexRequests.install(new CodexRequests.Sink() {
            @Override public void fullSnapshot() {
                PacketDistributor.sendToServer(new RequestBestiarySyncPacket());
            }
            @Override public void observationCooldowns() {
                PacketDistributor.sendToServer(new RequestCodexObservationSyncPacket());
            }
            // The token identifies the page session that this open belongs to, and the mob id is
            // sent as its string form.
            @Override public void openDetail(ResourceLocation mob, long token) {
                // 1: open detail page
                PacketDistributor.sendToServer(new CCodexPagePayload(
                        1, mob.toString(), token));
            }
            // A close needs no mob, so an empty string fills the mob field while the token still
            // identifies the session.
            @Override public void closeDetail(long token) {
                // 2: close detail page
                PacketDistributor.sendToServer(new CCodexPagePayload(
                        2, "", token));
            }
            // spend, refund and toggle each pass the mob and perk ids unchanged to their own
            // packet.
            @Override public void spend(ResourceLocation mob, ResourceLocation perk) {
                PacketDistributor.sendToServer(new SpendPointPacket(mob, perk));
            }
            @Override public void refund(ResourceLocation mob, ResourceLocation perk) {
                PacketDistributor.sendToServer(new RefundPointPacket(mob, perk));
            }
            @Override public void toggle(ResourceLocation mob, ResourceLocation perk) {
                PacketDistributor.sendToServer(new ToggleCodexPerkPacket(mob, perk));
            }
            // Nothing is checked here; all six values go to the server exactly as given.
            @Override public void release(ResourceLocation mob, int slot, UUID entity, UUID record,
                    long revision, UUID operation) {
                PacketDistributor.sendToServer(new CContainmentReleasePayload(
                        mob, slot, entity, record, revision, operation));
            }
        });
    }
}
