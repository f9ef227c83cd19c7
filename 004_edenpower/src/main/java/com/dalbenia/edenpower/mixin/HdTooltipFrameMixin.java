/*
 * When high-resolution mode is active, the three tooltip frame line helpers are replaced by HdDraw
 * calls that draw lines HdDraw.px(2) thick. Otherwise each handler returns at once and the vanilla
 * line is drawn. Each handler cancels before drawing, so the vanilla line and the HD line are
 * never both drawn.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tools.HiRes;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * HD 模式下，tooltip 边框的竖线、渐变竖线和横线改由 HdDraw 以 2 像素宽绘制。
 * require = 0：目标方法不存在时注入不生效。
 */
@Mixin(TooltipRenderUtil.class)
public class HdTooltipFrameMixin {

    @Inject(method = "renderVerticalLine(Lnet/minecraft/client/gui/GuiGraphics;IIIII)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void edenPower$hdVerticalLine(GuiGraphics gui, int x, int y, int height, int z, int color, CallbackInfo ci) {
        if (!HiRes.isActive()) return;
        ci.cancel();
        // The thickness along x becomes HdDraw.px(2), and the unit conversion lives in HdDraw. The
        // start point and the height are kept exactly as the caller passed them.
        HdDraw.fill(gui, x, y, x + HdDraw.px(2), y + height, z, color);
    }

    @Inject(method = "renderVerticalLineGradient(Lnet/minecraft/client/gui/GuiGraphics;IIIIII)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void edenPower$hdVerticalLineGradient(GuiGraphics gui, int x, int y, int height, int z, int top, int bottom, CallbackInfo ci) {
        if (!HiRes.isActive()) return;
        ci.cancel();
        // This is the same rectangle as the plain vertical line, with the colour blended from top
        // at y to bottom at y + height.
        HdDraw.gradientV(gui, x, y, x + HdDraw.px(2), y + height, z, top, bottom);
    }

    @Inject(method = "renderHorizontalLine(Lnet/minecraft/client/gui/GuiGraphics;IIIII)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void edenPower$hdHorizontalLine(GuiGraphics gui, int x, int y, int width, int z, int color, CallbackInfo ci) {
        if (!HiRes.isActive()) return;
        ci.cancel();
        // This is the horizontal counterpart: the caller's width is kept and the thickness along y
        // becomes HdDraw.px(2).
        HdDraw.fill(gui, x, y, x + width, y + HdDraw.px(2), z, color);
    }
}
