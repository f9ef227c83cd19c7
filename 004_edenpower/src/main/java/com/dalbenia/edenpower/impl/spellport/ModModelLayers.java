/*
 * Holds the spell bat model layer key, eden_power:spell_bat with layer main, used when the layer
 * definition is registered.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class ModModelLayers {
    public static final ModelLayerLocation SPELL_BAT =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("eden_power", "spell_bat"), "main");

    private ModModelLayers() {
    }
}
