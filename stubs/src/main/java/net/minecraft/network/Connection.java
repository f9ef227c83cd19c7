// Stand-in for Minecraft's Connection: only the members this project calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** One end of a link to a client in this process; vanilla packets have no receiver here and are dropped. */
public class Connection {
    private Component disconnectedReason;

    public void send(Packet<?> packet) {
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }

    public void disconnect(Component reason) {
        if (disconnectedReason == null) disconnectedReason = reason;
    }
}
