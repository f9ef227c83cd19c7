// Stand-in for Minecraft's AdvancementsScreen: only the members this project calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen implements ClientAdvancements.Listener {
    private AdvancementsScreen() {
        super(Component.empty());
    }

    public void onAdvancementsCleared() {
    }
}
