/*
 * Client-side copy of the benefit-claim state, held entirely in static fields. Server views arrive
 * through apply(), which keeps the newest revision per session and turns the answer to the pending
 * request into a notice. claim() builds a request from the latest view and hands it to the
 * consumer set by install(); until install runs, claims are silently dropped. The read methods
 * answer from the stored view: availability, claimability, status text, rule text and notice.
 * clear() forgets the view, the pending request and the notice together.
 */
package com.dalbenia.edenpower.identity.client;

import com.dalbenia.edenpower.identity.BenefitDescriptions;
import com.dalbenia.edenpower.identity.BenefitRequests;
import com.dalbenia.edenpower.identity.BenefitView;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class BenefitProjection {
    /**
     * Latest accepted view; null before the first apply and after clear, in which case every read
     * returns false or an empty component.
     */
    private static BenefitView view;
    /**
     * At most one outstanding request; a view answers it when its request sequence equals this
     * request's sequence.
     */
    private static BenefitRequests.Request pending;
    private static Component notice = Component.empty();
    /**
     * Identity the current notice belongs to, so a notice is shown only beside that identity.
     */
    private static String noticeIdentity = "";
    private static Consumer<BenefitRequests.Request> sender;

    private BenefitProjection() {
    }

    public static void install(Consumer<BenefitRequests.Request> value) { sender = value; }

    public static void clear() {
        view = null;
        pending = null;
        clearNotice();
    }

    private static void clearNotice() {
        notice = Component.empty();
        noticeIdentity = "";
    }

    public static void apply(BenefitView value) {
        // Drops out-of-order views: with stored revision 5, an incoming revision 4 of the same
        // session is ignored, while revision 5 or higher replaces it.
        if (view != null && view.session().equals(value.session()) && value.revision() < view.revision()) return;
        // A new session invalidates the pending request and notice, since their sequence belongs
        // to the old session.
        if (view == null || !view.session().equals(value.session())) {
            pending = null;
            clearNotice();
        }
        view = value;
        // Only the view answering the pending request's sequence produces a notice; other views
        // just update the stored state.
        if (pending == null || value.requestSequence() != pending.sequence()) return;
        String identity = pending.identity();
        // Any other rejection keeps the request pending, so a later claim() for the same identity
        // resends that exact request instead of building a new one.
        if (value.accepted() || value.result() == BenefitRequests.Result.STALE_REQUEST) pending = null;
        noticeIdentity = identity;
        // COOLDOWN reuses status(), which reads the view stored just above, and some results
        // deliberately leave the notice empty.
        notice = switch (value.result()) {
            case OK -> Component.literal("已领取一张").append(Component.translatable("item.eden_power." + BenefitDescriptions.scrollPath(identity)));
            case INVENTORY_FULL -> Component.literal("背包满了，腾出一格再领");
            case INVENTORY_BUSY -> Component.literal("请关闭容器并放下光标物品");
            case COOLDOWN -> status(identity);
            case STALE_STATE, STALE_REQUEST -> Component.literal("状态已刷新，请重新领取");
            case STORAGE_UNAVAILABLE, STATE_UNCERTAIN -> Component.literal("领取未能确认，存档不可用");
            case WRONG_IDENTITY, NO_IDENTITY -> Component.literal("只有").append(identityName(identity)).append("能领");
            case DISABLED, CONFIG_INVALID -> Component.literal("暂不能领");
            case RATE_LIMITED, PENDING_RECOVERY, SYNC -> Component.empty();
            default -> Component.literal("领取失败");
        };
    }

    /**
     * Falls back to the raw id as literal text when the registry has no entry for it.
     */
    private static Component identityName(String identity) {
        Identity profession = IdentityRegistry.getById(identity);
        return profession == null ? Component.literal(identity) : Component.translatable(profession.getDisplayName());
    }

    public static boolean available(String identity) {
        return view != null && view.enabled().contains(identity);
    }

    /**
     * Claimable only when the view's identity matches, the identity is enabled and its cooldown is
     * zero; a missing cooldown entry counts as zero.
     */
    public static boolean canClaim(String identity) {
        return view != null && view.identity().equals(identity) && available(identity)
                && view.cooldowns().getOrDefault(identity, 0L) == 0L;
    }

    /**
     * While a request is pending, a claim for the same identity resends it and a claim for another
     * identity does nothing. Otherwise a new request is built from the current view, the old
     * notice is cleared and the request is sent.
     */
    public static void claim(String identity) {
        if (sender == null || view == null) return;
        if (pending != null) {
            if (pending.identity().equals(identity)) sender.accept(pending);
            return;
        }
        if (!canClaim(identity)) return;
        pending = new BenefitRequests.Request(view.session(), view.next(), identity, view.revision(), view.generation());
        clearNotice();
        sender.accept(pending);
    }

    /**
     * Checks run in a fixed order: no view, not enabled, wrong identity, cooldown, then ready.
     */
    public static Component status(String identity) {
        if (view == null) return Component.empty();
        if (!available(identity)) return Component.literal("暂不能领");
        if (!view.identity().equals(identity)) return Component.literal("只有").append(identityName(identity)).append("能领");
        long cooldown = view.cooldowns().getOrDefault(identity, 0L);
        if (cooldown > 0) {
            // cooldown is in ticks; round up to whole seconds
            long seconds = (cooldown + 19) / 20;
            return Component.literal("再在线 " + (seconds >= 60 ? seconds / 60 + " 分 " : "") + seconds % 60 + " 秒可领");
        }
        return Component.literal("左键领取");
    }

    public static Component claimRule(String identity) {
        return identityName(identity).copy().append("可以免费领一张。领过后，再在线满 60 分钟就能领下一张。各职业分开计时。");
    }

    /**
     * A notice recorded for another identity yields an empty component here.
     */
    public static Component notice(String identity) { return noticeIdentity.equals(identity) ? notice : Component.empty(); }
    public static boolean pending() { return pending != null; }
}
