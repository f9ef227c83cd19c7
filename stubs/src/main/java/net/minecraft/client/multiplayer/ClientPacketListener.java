// Stand-in for Minecraft's ClientPacketListener: only the members this project calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientPacketListener(Connection connection, GameProfile localGameProfile) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() { return connection; }
    public GameProfile getLocalGameProfile() { return localGameProfile; }
    public ClientAdvancements getAdvancements() { return advancements; }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    @Override
    public void handleSetExperience(ClientboundSetExperiencePacket packet) {
        // This stub makes no hand-off to the client thread, whereas Minecraft first calls
        // PacketUtils.ensureRunningOnSameThread so the update runs on the main thread.
        Minecraft.getInstance().player.setExperienceValues(packet.experienceProgress(), packet.totalExperience(), packet.experienceLevel());
    }
}
