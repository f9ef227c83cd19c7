/*
 * Carries a pet row and its hint lines as a tooltip component, which the row widget reads to draw
 * the docked detail.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.network.SPetPayload;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public record PetTooltipData(SPetPayload.Row row, List<Component> hints) implements TooltipComponent {}
