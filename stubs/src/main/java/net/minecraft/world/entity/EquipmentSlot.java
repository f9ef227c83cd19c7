// Stand-in for Minecraft's EquipmentSlot: only the members this project calls.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }
