// Stand-in for Minecraft's Packet: only the members this project calls. Packets here only carry their data.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** Hands the packet to the receiving side's listener; packets that side has no use for here are dropped. */
    default void handle(T listener) {
    }
}
