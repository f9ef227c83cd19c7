/*
 * Lets PetMountCameraAnimation override the camera perspective that Options reports while it owns
 * the camera, and notifies it whenever the perspective is set through Options. Priority 1100 is
 * above Mixin's default of 1000.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.client.PetMountCameraAnimation;

import net.minecraft.client.CameraType;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Options.class, priority = 1100)
public abstract class PetMountCameraOptionsMixin {

    /**
     * While the animation owns the camera, getCameraType returns its shown type instead of the
     * stored option. Otherwise the stored value is returned unchanged.
     */
    @Inject(method = "getCameraType", at = @At("HEAD"), cancellable = true)
    private void edenpower$mountCameraType(final CallbackInfoReturnable<CameraType> callback) {
        if (PetMountCameraAnimation.ownsCamera()) {
            callback.setReturnValue(PetMountCameraAnimation.shownType());
        }
    }

    /**
     * Every setCameraType call is reported as an external change. The new value itself is not
     * inspected.
     */
    @Inject(method = "setCameraType", at = @At("HEAD"))
    private void edenpower$manualCamera(final CameraType ignored, final CallbackInfo callback) {
        PetMountCameraAnimation.externalCameraChange();
    }
}
