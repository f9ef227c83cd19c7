/*
 * Tears down spell state when the server shuts down, in three steps ordered by event priority. At
 * HIGH priority on stopping, the active skill manager, phasing casts and each tracker are cleared
 * one after another, and each failure is logged without stopping the rest. At LOW priority the
 * spell runtime is drained. The runtime is closed once the server has fully stopped.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Server-stop cleanup for the spell trackers and the spell runtime. */
@EventBusSubscriber(modid = "eden_power")
public final class SpellLifecycle {

    private SpellLifecycle() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Without an overworld only this tracker cleanup is skipped, and the drain and close
        // handlers still run.
        if (server.overworld() == null) {
            return;
        }
        for (Runnable drain : java.util.List.<Runnable>of(
                () -> ActiveSkillManager.get().stopServer(server),
                () -> PhasingCastManager.clearAll(server),
                () -> MeteorStrikeTracker.clear(server),
                () -> PechCurseTracker.clear(server),
                () -> EarthShockTracker.clear(server),
                () -> FrostArrowSlowTracker.clear(server))) {
            try {
                drain.run();
            } catch (RuntimeException failure) {
                Edenpower.LOGGER.error("法术停服收尾失败，继续其余清理", failure);
            }
        }
    }

    /** Runs after the tracker cleanup above. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void drainBeforeSave(ServerStoppingEvent event) {
        try {
            SpellRuntime.drain(event.getServer());
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("法术运行态停服排空失败", failure);
        }
    }

    /** Closes the spell runtime once the server has stopped. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopped(ServerStoppedEvent event) {
        SpellRuntime.close(event.getServer());
    }
}
