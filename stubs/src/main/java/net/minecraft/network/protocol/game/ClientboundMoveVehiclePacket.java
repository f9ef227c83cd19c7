// Stand-in for Minecraft's ClientboundMoveVehiclePacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Carries the entity's id; the client reads the rest from its copy of the entity. */
public record ClientboundMoveVehiclePacket(int entityId) implements Packet<ClientGamePacketListener> {
    public ClientboundMoveVehiclePacket(Entity entity) {
        this(entity.getId());
    }
}
