// Stand-in for Minecraft's InventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }

    /** Draws nothing: there is no renderer. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }

    /** Draws nothing: there is no renderer. */
    public static void renderEntityInInventory(GuiGraphics guiGraphics, float x, float y, float scale, Vector3f translation,
            Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }

    /**
     * Draws neither the background image nor the player, unlike Minecraft's.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }
}
