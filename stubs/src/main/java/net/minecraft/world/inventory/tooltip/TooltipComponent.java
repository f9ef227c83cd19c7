// Stand-in for Minecraft's TooltipComponent: only the members this project calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
