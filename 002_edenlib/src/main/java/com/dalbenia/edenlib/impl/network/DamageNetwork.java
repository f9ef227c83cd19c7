/*
 * Registers the client-bound damage sync payload under protocol version "1" with its codec, and
 * forwards each received payload to a receiver that install() sets exactly once.
 */
package com.dalbenia.edenlib.impl.network;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 受伤同步 payload 注册与客户端接收器装配。 */
public final class DamageNetwork {
    /**
     * volatile so that a receiver set by install() is visible to the thread that runs the payload
     * handler.
     */
    private static volatile BiConsumer<DamageSyncPayload, IPayloadContext> receiver;
    private DamageNetwork() {}

    public static void install(BiConsumer<DamageSyncPayload, IPayloadContext> handler) {
        if (receiver != null) throw new IllegalStateException("受伤同步客户端重复装配");
        receiver = Objects.requireNonNull(handler);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(DamageSyncPayload.TYPE, DamageSyncCodec.INSTANCE, (payload, context) -> {
            // The receiver is read once into a local so that the null check and the call see the
            // same value.
            BiConsumer<DamageSyncPayload, IPayloadContext> handler = receiver;
            if (handler == null) throw new IllegalStateException("受伤同步客户端接收器未装配");
            handler.accept(payload, context);
        });
    }
}
