// Stand-in for Minecraft's FoodProperties: only the members this project calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
}
