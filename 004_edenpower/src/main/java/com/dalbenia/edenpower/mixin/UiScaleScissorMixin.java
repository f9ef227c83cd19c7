/*
 * Makes GuiGraphics consistent with the scaled UI viewport. Every scissor rectangle is passed
 * through UiViewport before it is applied. While the viewport is active, guiWidth and guiHeight
 * return the design size. While tooltip clamping is active, tooltips use UiViewport's clamped
 * positioner instead of the one given.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.tools.UiViewport;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps GUI scissors aligned with the scaled UI viewport and reports the design GUI size while it is active.
 */
@Mixin(GuiGraphics.class)
public class UiScaleScissorMixin {
	/**
	 * No isActive check happens here, so every applyScissor call goes through
	 * UiViewport.toScreenScissor, which alone decides whether the rectangle changes.
	 */
	@ModifyVariable(method = "applyScissor(Lnet/minecraft/client/gui/navigation/ScreenRectangle;)V", at = @At("HEAD"), argsOnly = true)
	private ScreenRectangle edenPower$rescaleScissor(ScreenRectangle rect) {
		return UiViewport.toScreenScissor(rect);
	}

	/**
	 * Cancelling at the head replaces the vanilla result outright, so layouts measure against the
	 * design width instead of the window's scaled width.
	 */
	@Inject(method = "guiWidth", at = @At("HEAD"), cancellable = true)
	private void edenPower$designGuiWidth(CallbackInfoReturnable<Integer> cir) {
		if (UiViewport.isActive()) cir.setReturnValue(UiViewport.designGuiWidth());
	}

	@Inject(method = "guiHeight", at = @At("HEAD"), cancellable = true)
	private void edenPower$designGuiHeight(CallbackInfoReturnable<Integer> cir) {
		if (UiViewport.isActive()) cir.setReturnValue(UiViewport.designGuiHeight());
	}

	@ModifyVariable(
			method = "renderTooltipInternal(Lnet/minecraft/client/gui/Font;Ljava/util/List;IILnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;)V",
			at = @At("HEAD"), argsOnly = true)
	private ClientTooltipPositioner edenPower$clampTooltipPositioner(ClientTooltipPositioner positioner) {
		return UiViewport.isTooltipClampActive() ? UiViewport.clampedTooltipPositioner() : positioner;
	}
}
