// Stand-in for Minecraft's ClientboundSystemChatPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message for the client: in the chat, or over the hotbar (the action bar) when overlay is set. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
}
