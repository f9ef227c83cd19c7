// Stand-in for Minecraft's IntegratedServer: only the members this project calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory, Path worldDirectory) {
        super(serverDirectory, worldDirectory);
    }
}
