/*
 * Makes the Wings camera animator stand aside while PetMountCameraAnimation owns the camera. On
 * each setup it overwrites the animator's static fields with the pet animation's shown type,
 * target type and progress, then cancels Wings' own setup. While ownership lasts, the animator
 * also reports itself as not animating. Any vanilla perspective cycle that Wings handles is
 * forwarded as an external camera change whether or not the pet animation owns the camera.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.client.PetMountCameraAnimation;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 骑乘镜头动画接管期间，让 Wings 的镜头动画器让出控制权。
 */
@Pseudo
@Mixin(targets = "me.paulf.wings.client.camera.CameraAnimator", remap = false)
public abstract class PetMountWingsCameraMixin {

    @Shadow private static CameraType mode;
    @Shadow private static CameraType modeBeforeSetup;
    @Shadow private static CameraType targetMode;
    @Shadow private static CameraType lastOriginal;
    @Shadow private static float distance;
    @Shadow private static boolean snapPending;

    @Inject(method = "cameraSetup", at = @At("HEAD"), cancellable = true)
    private static void edenpower$mountOwnsCamera(final Camera camera, final CallbackInfo callback) {
        if (!PetMountCameraAnimation.ownsCamera()) {
            return;
        }
        // Each pair receives the same value, so Wings' current and pre-setup modes agree with what
        // the pet animation displays, and both target fields agree with its target.
        mode = modeBeforeSetup = PetMountCameraAnimation.shownType();
        targetMode = lastOriginal = PetMountCameraAnimation.targetType();
        // distance takes the animation's progress value, and snapPending is cleared before the
        // Wings setup is cancelled.
        distance = PetMountCameraAnimation.progress();
        snapPending = false;
        callback.cancel();
    }

    @Inject(method = "onVanillaCameraCycle", at = @At("HEAD"))
    private static void edenpower$mountManualYield(final CameraType resolved, final CallbackInfo callback) {
        PetMountCameraAnimation.externalCameraChange();
    }

    @Inject(method = "isAnimating", at = @At("HEAD"), cancellable = true)
    private static void edenpower$mountFadingOnce(final CallbackInfoReturnable<Boolean> callback) {
        if (PetMountCameraAnimation.ownsCamera()) {
            callback.setReturnValue(false);
        }
    }
}
