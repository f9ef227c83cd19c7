/*
 * Tells a caller whether adding an entity survived its join event. add marks the attempt in a
 * thread-local, and a lowest-priority listener that also sees cancelled events keeps the join
 * event for that same entity object. The final cancel state of that event decides the result.
 */
package com.dalbenia.edenpower.impl.benefits;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** 记录本线程添加实体时的加入事件，以得知生成是否被取消。 */
public final class BenefitSpawnGate {
    private static final ThreadLocal<Attempt> CURRENT = new ThreadLocal<>();

    private static final class Attempt {
        Entity entity;
        EntityJoinLevelEvent event;
    }

    public static boolean add(Entity entity, ServerLevel level) {
        Attempt attempt = new Attempt();
        attempt.entity = entity;
        CURRENT.set(attempt);
        try {
            level.addFreshEntity(entity);
            // If no join event was seen for this entity, the add counts as a success.
            return attempt.event == null || !attempt.event.isCanceled();
        } finally {
            // This is cleared in finally, so an add that throws leaves no stale attempt on the
            // thread.
            CURRENT.remove();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void join(EntityJoinLevelEvent event) {
        Attempt attempt = CURRENT.get();
        if (attempt != null && attempt.entity == event.getEntity()) {
            attempt.event = event;
        }
    }

    private BenefitSpawnGate() {
    }
}
