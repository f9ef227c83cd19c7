/*
 * Server-side handling of profession benefit scrolls: it registers the scroll items, keeps one
 * request session per logged-in player and answers scroll claims. Each claim passes the checks in
 * decide before delivery. Each answer, like the periodic refresh, goes through sync, which bumps
 * the session revision and pushes a full view to the client. A claim must carry the revision,
 * config generation and identity of the latest view, so any sync in between makes older requests
 * stale.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.identity.BenefitRequests;
import com.dalbenia.edenpower.identity.BenefitView;
import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.persistence.BenefitDelivery;
import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;
import com.dalbenia.edenpower.network.SIdentityBenefitsPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BenefitService {
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("eden_power");
    /**
     * Loading this class registers every catalog scroll into ITEMS.
     */
    private static final Map<String, Supplier<? extends BenefitScrollItem>> SCROLLS =
            BenefitScrollCatalog.register(ITEMS);
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Per-player state: the request tracker under a random id, plus the revision, identity and
     * config generation last sent by sync; generation starts at -1 and identity starts empty until
     * the first sync.
     */
    private static final class Session {
        final BenefitRequests requests = new BenefitRequests(UUID.randomUUID());
        long revision;
        String identity = "";
        long generation = -1;
    }

    private BenefitService() {
    }

    /**
     * Adds the scrolls to the tools tab in catalog order.
     */
    public static void creativeContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            SCROLLS.values()
                    .forEach(scroll -> event.accept(new ItemStack(scroll.get()),
                            CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
        }
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(new BenefitDefinitions());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SESSIONS.put(player.getUUID(), new Session());
            // Pushes an initial view with no request attached, marked by -1.
            sync(player, -1, BenefitRequests.Result.SYNC, false);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SESSIONS.remove(player.getUUID());
            HoldBenefitScrollItem.clear(player);
            TreasureReveal.clear(player);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        SESSIONS.clear();
        BenefitDefinitions.clear();
        HoldBenefitScrollItem.clearAll();
        TreasureReveal.clearAll();
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Clears hold state for the player entity being replaced.
        if (event.getOriginal() instanceof ServerPlayer player) {
            HoldBenefitScrollItem.clear(player);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HoldBenefitScrollItem.tick(player);
            Session session = SESSIONS.get(player.getUUID());
            // Resyncs every 20 ticks, and at once when the profession or config generation differs
            // from what was last sent.
            if (session != null && (player.tickCount % 20 == 0 || !session.identity.equals(
                    player.getData(IdentityData.DATA).getProfession())
                    || session.generation != BenefitDefinitions.current().generation())) {
                sync(player, -1, BenefitRequests.Result.SYNC, false);
            }
        }
    }

    public static void claim(ServerPlayer player, BenefitRequests.Request request) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        BenefitRequests.Reply reply;
        try {
            reply = session.requests.execute(request, player.server.getTickCount(),
                    () -> decide(player, session, request));
            sync(player, request.sequence(), reply.result(), reply.accepted());
        } catch (RuntimeException failure) {
            // 结果无法确认时回报 STATE_UNCERTAIN，并标记为已受理。
            Edenpower.LOGGER.error("职业福利请求未能确认：{}",
                    player.getUUID(), failure);
            sync(player, request.sequence(), BenefitRequests.Result.STATE_UNCERTAIN, true);
        }
    }

    /**
     * The checks run in a fixed order and the first failure decides: storage, alive and not
     * spectating, has an identity, matches the requested identity, request not stale, identity
     * defined, identity enabled, scroll registered, then delivery.
     */
    private static BenefitRequests.Result decide(ServerPlayer player, Session session,
                                                 BenefitRequests.Request request) {
        if (PlayerFormatGuard.rejected(player)) {
            return BenefitRequests.Result.STORAGE_UNAVAILABLE;
        }
        if (!player.isAlive() || player.isSpectator()) {
            return BenefitRequests.Result.DISABLED;
        }
        IdentityData data = player.getData(IdentityData.DATA);
        BenefitDefinitions.Snapshot config = BenefitDefinitions.current();
        String identity = data.getProfession();
        if (identity.isEmpty()) return BenefitRequests.Result.NO_IDENTITY;
        if (!identity.equals(request.identity())) {
            return BenefitRequests.Result.WRONG_IDENTITY;
        }
        // Every sync bumps revision, so a claim sent just before a periodic resync comes back
        // STALE_STATE.
        if (request.revision() != session.revision
                || request.generation() != config.generation()
                || !identity.equals(session.identity)) {
            return BenefitRequests.Result.STALE_STATE;
        }
        if (!config.definitions().containsKey(identity)) {
            return BenefitRequests.Result.CONFIG_INVALID;
        }
        if (!config.enabled(identity)) {
            return BenefitRequests.Result.DISABLED;
        }
        Supplier<? extends BenefitScrollItem> scroll = SCROLLS.get(identity);
        if (scroll == null) {
            return BenefitRequests.Result.CONFIG_INVALID;
        }
        // The delivery result is mapped by constant name, so valueOf throws
        // IllegalArgumentException if a delivery result has no Result constant of the same name.
        return BenefitRequests.Result.valueOf(BenefitDelivery.deliver(player,
                identity,
                new ItemStack(scroll.get()), request.session(), request.sequence(),
                config.definitions().get(identity).hash()).name());
    }

    private static void sync(ServerPlayer player, long request, BenefitRequests.Result result,
                             boolean accepted) {
        // Does nothing once the player has logged out.
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        IdentityData data = player.getData(IdentityData.DATA);
        BenefitDefinitions.Snapshot config = BenefitDefinitions.current();
        session.identity = data.getProfession();
        session.generation = config.generation();
        // addExact throws rather than wrapping if the revision ever overflows.
        session.revision = Math.addExact(session.revision, 1L);
        Set<String> enabled = new HashSet<>();
        // The enabled set is taken from each definition's own enabled flag.
        config.definitions().forEach((id, value) -> {
            if (value.enabled()) enabled.add(id);
        });
        // request is -1 for unsolicited views; otherwise it is the claim's sequence, sent with its
        // result and accepted flag.
        PacketDistributor.sendToPlayer(player, new SIdentityBenefitsPayload(new BenefitView(
                session.requests.session(), session.requests.next(), session.revision,
                config.generation(), session.identity,
                data.benefits().snapshot().cooldowns(), enabled, request, result, accepted)));
    }
}
