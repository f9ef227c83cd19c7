// Stand-in for Minecraft's ClientAdvancements: only the members this project calls.
package net.minecraft.client.multiplayer;

public class ClientAdvancements {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
    }
}
