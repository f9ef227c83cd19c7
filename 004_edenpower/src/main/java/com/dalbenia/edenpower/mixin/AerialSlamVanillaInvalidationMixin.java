/*
 * Keeps AerialSlamVanillaPrebuild in step with vanilla's rebuild triggers. A dirty section clears
 * only that section, while a full reload or renderer close clears everything.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.render.AerialSlamVanillaPrebuild;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class AerialSlamVanillaInvalidationMixin {
    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"))
    private void edenpower$changed(int x, int y, int z, boolean important, CallbackInfo ci) {
        // x, y, z are section coordinates; the important flag plays no part in invalidation.
        AerialSlamVanillaPrebuild.invalidateSection(x, y, z);
    }

    @Inject(method = {"allChanged", "close"}, at = @At("HEAD"))
    private void edenpower$reset(CallbackInfo ci) {
        // One handler serves both allChanged and close, since each discards the whole prebuild.
        AerialSlamVanillaPrebuild.invalidate();
    }
}
