/*
 * Exposes the entry list of a WeightedBakedModel, letting callers reach every variant BakedModel
 * together with its weight instead of only the one picked per position.
 */
package com.dalbenia.edenpower.mixin;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.util.random.WeightedEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WeightedBakedModel.class)
public interface AerialSlamWeightedModelAccessor {
    @Accessor("list")
    List<WeightedEntry.Wrapper<BakedModel>> edenpower$aerialSlamModels();
}
