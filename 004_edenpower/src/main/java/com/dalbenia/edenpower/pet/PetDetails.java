package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.network.CPetDetailPayload;
import com.dalbenia.edenpower.network.SPetDetailPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Answers the client's detail requests: state, health, where the pet is or was last seen, and its
 * appearance since the revision the client holds.
 */
public final class PetDetails {
    /**
     * Each player may ask BUDGET times per WINDOW game ticks; the client retries a dropped request
     * on its own.
     */
    private static final int BUDGET = 64;
    private static final long WINDOW = 20L;
    private static final Map<UUID, long[]> LIMITS = new HashMap<>();

    private PetDetails() {}

    public static void send(ServerPlayer player, CPetDetailPayload p) {
        if (!rate(player)) return;
        PetData data = PetData.get(player.server);
        PetRecord record = PetConfig.ENABLED.get() ? data.owned(player.getUUID(), p.id()) : null;
        // An unknown, foreign or disabled pet is answered as unavailable, which also clears the
        // client's appearance.
        if (record == null) {
            PacketDistributor.sendToPlayer(player, new SPetDetailPayload(p.id(), p.request(), "", false, false, false,
                    -1.0f, -1.0f, "", 0, 0, 0, new CompoundTag()));
            return;
        }
        boolean stored = data.isStored(record.id());
        // Stored and dead pets have no live body; a loaded one reports its current values.
        LivingEntity live = stored || record.dead() || !(PetService.locate(player.server, record.id()) instanceof LivingEntity living) ? null : living;
        float health = live != null ? live.getHealth() : data.lastHealth(record.id());
        float maxHealth = live != null ? live.getMaxHealth() : data.lastMaxHealth(record.id());
        String dimension = live != null ? live.level().dimension().location().toString() : record.dimension();
        int x = live != null ? live.blockPosition().getX() : record.x();
        int y = live != null ? live.blockPosition().getY() : record.y();
        int z = live != null ? live.blockPosition().getZ() : record.z();
        var detail = new SPetDetailPayload(record.id(), p.request(), record.type(), true, stored, live != null,
                health, maxHealth, dimension, x, y, z, new CompoundTag(), record.dead(), data.canRevive(record.id()));
        if (p.appearance()) {
            detail = detail.withAppearance(data.appearanceSince(player.getUUID(), record.id(), p.appearanceId(), p.appearanceRevision()));
        }
        PacketDistributor.sendToPlayer(player, detail);
    }

    private static boolean rate(ServerPlayer player) {
        long now = PetService.now(player);
        // [0] is the window start, [1] the requests counted in it.
        long[] window = LIMITS.computeIfAbsent(player.getUUID(), unused -> new long[2]);
        if (now - window[0] >= WINDOW || now < window[0]) {
            window[0] = now;
            window[1] = 0;
        }
        return ++window[1] <= BUDGET;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        LIMITS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LIMITS.clear();
    }
}
