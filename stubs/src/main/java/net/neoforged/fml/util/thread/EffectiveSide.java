// Stand-in for FML's EffectiveSide: only the members this project calls.
package net.neoforged.fml.util.thread;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class EffectiveSide {
    private EffectiveSide() {}

    /** The server side on the running server's thread; the client side elsewhere. */
    public static LogicalSide get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.isSameThread() ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
