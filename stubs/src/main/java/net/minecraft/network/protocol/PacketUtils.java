// Stand-in for Minecraft's PacketUtils: only the members this project calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {}

    /** Packets are handled on the server thread only; a call from any other thread is refused. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Packet " + packet + " handled off the server thread");
    }
}
