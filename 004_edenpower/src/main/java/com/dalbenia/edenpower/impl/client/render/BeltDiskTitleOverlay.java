/*
 * A HUD layer that decides whether and where the disk title strip appears, then hands drawing to
 * BeltDiskTitle. A static fade value moves toward 1 while any disk is active or a transition runs
 * and toward 0 otherwise, and clear resets it. The centred position is a fractional index into the
 * available disks, eased between source and target during transitions. The pose is moved to the
 * right edge at mid-height and scaled so that RadialMenuLayout units map to screen pixels.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.CosmicSleeveBeltClient;
import com.dalbenia.edenpower.impl.client.FunctionMenuBeltClient;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;

/** 碟片标题覆盖层：按激活状态淡入淡出，在屏幕右侧中部绘制标题条。 */
public class BeltDiskTitleOverlay implements LayeredDraw.Layer {
    private static float fade;

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        boolean want = BeltDiskManager.isAnyActive() || BeltDiskManager.isTransitioning();
        // Runs before any other early return, so once a player exists a fade-out keeps progressing
        // even on frames that draw nothing.
        updateFade(deltaTracker, want);
        if (fade <= 0.002f) {
            return;
        }
        int[] disks = BeltDiskManager.availableDisks();
        if (disks.length == 0) {
            return;
        }

        boolean transitioning = BeltDiskManager.isTransitioning();
        float pos;
        if (transitioning) {
            // 换盘时标题按 transitionStep × 缓动后的进度滑动。
            int from = BeltDiskManager.transitionFrom();
            int fromIndex = indexOf(disks, from);
            int center = BeltDiskManager.transitionTo();
            // If the source disk is gone, the slide starts from the target's index; if both are
            // missing the start index stays -1.
            if (fromIndex < 0) {
                fromIndex = indexOf(disks, center);
            }
            float p = BeltDiskManager.transitionProgress();
            // Eased with smoothstep, e.g. p 0.5 gives 0.5, so with fromIndex 2 and step -1 pos
            // passes 1.5 halfway through.
            float eased = p * p * (3.0f - 2.0f * p);
            pos = fromIndex + BeltDiskManager.transitionStep() * eased;
        } else {
            // At rest the selected disk is centred while one is active; otherwise, or when that
            // disk is missing from the list, pickCenter decides.
            int center = BeltDiskManager.isAnyActive() ? BeltDiskManager.selectedDisk() : pickCenter(disks);
            if (indexOf(disks, center) < 0) {
                center = pickCenter(disks);
            }
            pos = indexOf(disks, center);
        }

        float unit = RadialMenuLayout.unitPixels();
        // 由 GUI 宽度与屏幕像素宽度反算缩放比。
        float poseScale = (float) ((double) unit * graphics.guiWidth()
                / Math.max(1, minecraft.getWindow().getScreenWidth()));
        graphics.pose().pushPose();
        graphics.pose().translate(graphics.guiWidth(), graphics.guiHeight() / 2.0f, 0.0f);
        graphics.pose().scale(poseScale, poseScale, 1.0f);
        BeltDiskTitle.render(graphics, minecraft.font, fade, disks, pos,
                BeltDiskManager.canSwitch(), BeltDiskTitleOverlay::diskName);
        graphics.pose().popPose();
    }

    private static void updateFade(DeltaTracker deltaTracker, boolean want) {
        if (deltaTracker == null) {
            return;
        }
        // Each real tick moves fade by 0.5, so a full fade in or out takes two ticks, and the step
        // is capped at 1 on long frames.
        float step = Math.min(1.0f, deltaTracker.getRealtimeDeltaTicks() / 2.0f);
        if (step <= 0.0f) {
            return;
        }
        if (want) {
            fade = Math.min(1.0f, fade + step);
        } else {
            fade = Math.max(0.0f, fade - step);
        }
    }

    /** 待机居中盘取 alpha 最高者，平手取可用盘中较靠前者。 */
    private static int pickCenter(int[] disks) {
        // Every caller runs only after render has checked that disks is non-empty, so disks[0]
        // exists.
        int best = disks[0];
        float bestAlpha = -1.0f;
        for (int disk : disks) {
            float diskAlphaValue = diskAlpha(disk);
            if (diskAlphaValue > bestAlpha) {
                bestAlpha = diskAlphaValue;
                best = disk;
            }
        }
        return best;
    }

    private static float diskAlpha(int disk) {
        // Disk ids 0, 1 and -1 read their belt client's alpha; any other id counts as 0.
        return switch (disk) {
            case 0 -> CosmicSleeveBeltClient.alpha();
            case 1 -> FunctionMenuBeltClient.alpha();
            case -1 -> SoulHomecomingBeltClient.alpha();
            default -> 0.0f;
        };
    }

    private static String diskName(int disk) {
        // Unknown ids get an empty name, which BeltDiskTitle still draws over a small plate.
        return switch (disk) {
            case 0 ->
                    Component.translatable("gui.eden_power.cosmic_sleeve.title").getString();
            case 1 ->
                    Component.translatable("gui.eden_power.function_menu.title").getString();
            case -1 ->
                    Component.translatable("gui.eden_power.soul_homecoming.title").getString();
            default -> "";
        };
    }

    private static int indexOf(int[] disks, int disk) {
        // Returns the first matching position, or -1 when the disk is absent.
        for (int i = 0; i < disks.length; i++) {
            if (disks[i] == disk) {
                return i;
            }
        }
        return -1;
    }

    /** 重置淡入值。 */
    public static void clear() {
        fade = 0.0f;
    }
}
