// Stand-in for Minecraft's MultiPlayerGameMode: only the members this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public boolean canHurtPlayer() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }
}
