/*
 * Registers a per-player attachment holding a codex page session: the subscribed subject, a page
 * token that only grows through subscribe, and a summary rate limit. The static helpers read the
 * attachment without creating it and fall back to false or 0.
 */
package com.dalbenia.edenpower.network;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CodexPageSessions {
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    public static final Supplier<AttachmentType<State>> DATA =
            TYPES.register("codex_page_session", () -> AttachmentType.builder(State::new).build());

    public static final class State {
        private ResourceLocation subject;
        private long pageToken;
        private long nextSummaryTick;

        public boolean allowSummary(ServerPlayer player) {
            var now = player.serverLevel().getGameTime();
            if (now < nextSummaryTick) {
                return false;
            }
            // Summaries are allowed at most once per 20 game ticks: a pass at tick 100 sets the
            // next to 120, so 110 is refused and 120 passes.
            nextSummaryTick = now + 20L;
            return true;
        }

        public boolean subscribe(ResourceLocation requested, long token) {
            // Tokens must strictly increase: with pageToken 5, token 5 is refused and 6 accepted.
            // A null subject is refused without touching state.
            if (requested == null || token <= pageToken) {
                return false;
            }
            subject = requested;
            pageToken = token;
            return true;
        }

        public boolean close(long token) {
            if (token != pageToken) {
                return false;
            }
            // Only the subject is cleared and pageToken stays, so the closed token can't subscribe
            // again.
            subject = null;
            return true;
        }

        public boolean subscribed(ResourceLocation requested) {
            return requested != null && requested.equals(subject);
        }

        public long pageToken() {
            return pageToken;
        }
    }

    private CodexPageSessions() {
    }

    public static State state(ServerPlayer player) {
        // getExistingDataOrNull does not create the attachment, so null comes back for a null
        // player or for one with no session yet.
        return player == null ? null : player.getExistingDataOrNull(DATA);
    }

    public static boolean subscribed(ServerPlayer player, ResourceLocation type) {
        var state = state(player);
        return state != null && state.subscribed(type);
    }

    public static long token(ServerPlayer player) {
        var state = state(player);
        return state == null ? 0L : state.pageToken();
    }

}
