// Stand-in for Minecraft's ReceivingLevelScreen: only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private ReceivingLevelScreen() {
        super(Component.empty());
    }
}
