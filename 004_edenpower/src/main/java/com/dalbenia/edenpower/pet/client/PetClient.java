/*
 * Sends pet action and rename requests to the server and routes each SPetPayload reply back to the
 * Listener that made the request, keyed by an increasing request id. listen switches the default
 * listener and drops the previous listener's pending requests. receive delivers each reply to the
 * mapped listener and forgets the mapping once a payload is marked last. clear resets this state
 * together with the other pet client caches.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.CPetRenamePayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetClickInterval;
import com.dalbenia.edenpower.pet.PetNames;
import com.dalbenia.edenpower.pet.PetRegistration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared client side of the Pets pages: action requests whose replies are
 * routed back to the listener that sent them. */
public final class PetClient {
    private static Listener listener;
    private static int sequence;

    public static void listen(Listener page) {
        if (listener != page) {
            close();
            listener = page;
        }
    }

    public static void close() {
        cancel(listener);
        listener = null;
    }

    public static void cancel(Listener target) {
        // Replies that arrive later for the removed requests find no entry and are ignored by
        // receive.
        REQUESTS.values().removeIf(value -> value == target);
    }

    private static final PetClickInterval CLICKS = new PetClickInterval();
    private static final Map<Integer, Listener> REQUESTS = new HashMap<>();

    public static void clear() {
        listener = null;
        REQUESTS.clear();
        CLICKS.clear();
        PetWheelLoadout.clear();
        PetPage.clear();
        PetRegistration.clearClient();
        PetMountArrivalClient.clear();
        PetMountInventoryPanel.clear();
        PetMountCamera.clear();
    }

    public static void receive(SPetPayload payload) {
        Listener target = REQUESTS.get(payload.request());
        if (target != null) {
            // The entry is removed before dispatch only on the last payload, so earlier partial
            // replies keep routing to the same listener.
            if (payload.last()) REQUESTS.remove(payload.request());
            target.receive(payload);
        }
    }

    /** Returns the request id that later replies carry. */
    public static int rename(UUID id, String name) {
        return rename(id, name, listener);
    }

    public static int rename(UUID id, String name, Listener target) {
        int request = ++sequence;
        // Once more than 64 requests are pending, the whole map is emptied, and replies to every
        // earlier request are then dropped.
        if (REQUESTS.size() > 64) REQUESTS.clear();
        // With a null target the packet is still sent, but its replies are not routed anywhere.
        if (target != null) REQUESTS.put(request, target);
        PacketDistributor.sendToServer(new CPetRenamePayload(request, id, PetNames.clean(name)),
                new CustomPacketPayload[0]);
        return request;
    }

    public static int request(int action, UUID id) {
        return request(action, id, listener);
    }

    public static int request(int action, UUID id, Listener target) {
        // When the click interval refuses this action for this pet, nothing is sent, the sequence
        // does not advance, and -1 is returned.
        if (!CLICKS.acquire(action, id, System.nanoTime() / 1_000_000L)) return -1;
        int request = ++sequence;
        if (REQUESTS.size() > 64) REQUESTS.clear();
        if (target != null) REQUESTS.put(request, target);
        PacketDistributor.sendToServer(new CPetPayload(request, action, id), new CustomPacketPayload[0]);
        return request;
    }

    /** Response sink for one pet request. */
    public interface Listener { void receive(SPetPayload payload); }
}
