// Stand-in for Minecraft's ClientboundSetExperiencePacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The player's experience as the server holds it: progress in the level, the total points and the level. */
public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetExperience(this);
    }
}
