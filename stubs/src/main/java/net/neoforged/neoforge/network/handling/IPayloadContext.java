// Stand-in for NeoForge's IPayloadContext: only the members this project calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload it received. */
public interface IPayloadContext {
    /** The connection the payload came in on. */
    Connection connection();

    /** On the server the sending player; on the client the client's own player. */
    Player player();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    void disconnect(Component reason);
}
