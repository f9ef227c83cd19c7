/*
 * One global slot for the object that sends codex requests to the server, under the same
 * install-once rule: install rejects null and a second call, and sink() throws until install has
 * run. The volatile field lets other threads see the installed sink without locking.
 */
package com.dalbenia.edenpower.codex.client;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

// 百科向服务端发起的请求出口；实现由外部装配，只能装配一次。
public final class CodexRequests {
    private static volatile Sink sink;

    private CodexRequests() {
    }

    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        if (sink != null) {
            throw new IllegalStateException("图鉴请求已装配");
        }
        sink = target;
    }

    public static Sink sink() {
        // Reading the field once keeps the check and the returned sink consistent even if install
        // runs concurrently.
        Sink target = sink;
        if (target == null) {
            throw new IllegalStateException("图鉴请求尚未装配");
        }
        return target;
    }

    public interface Sink {
        void fullSnapshot();

        void observationCooldowns();

        void openDetail(ResourceLocation mobId, long observerEntityId);

        void closeDetail(long observerEntityId);

        void spend(ResourceLocation mobId, ResourceLocation perkId);

        void refund(ResourceLocation mobId, ResourceLocation perkId);

        void toggle(ResourceLocation mobId, ResourceLocation perkId);

        void release(ResourceLocation entityType, int entityId, UUID owner, UUID key,
                long chargeTick, UUID requestId);
    }
}
