// Stand-in for Minecraft's ServerGamePacketListener: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
