// Stand-in for Minecraft's LocalPlayer: only the members this project calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.PlayerRideableJumping;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    /** The experience the server synced. */
    public void setExperienceValues(float progress, int total, int level) {
        experienceProgress = progress;
        totalExperience = total;
        experienceLevel = level;
    }

    /**
     * Checks any vehicle the player rides, where Minecraft checks only a vehicle the player
     * controls.
     */
    public PlayerRideableJumping jumpableVehicle() {
        return getVehicle() instanceof PlayerRideableJumping jumping && jumping.canJump() ? jumping : null;
    }
}
