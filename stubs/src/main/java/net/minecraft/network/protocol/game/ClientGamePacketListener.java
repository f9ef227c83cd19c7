// Stand-in for Minecraft's ClientGamePacketListener: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleSetExperience(ClientboundSetExperiencePacket packet);
}
