// Stand-in for Minecraft's PacketListener: only the members this project calls.
package net.minecraft.network;

public interface PacketListener {
}
