/*
 * Keeps one static record of the screen a page was opened from. openedFrom or openedFromGame must
 * run before consume, which hands the record back once and clears it.
 */
package com.dalbenia.edenpower.impl.client.screen;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * 记录打开时的上一页，关闭时通过 {@link #consume()} 取回去向
 */
public final class YearsAmberOrigin {
    private static boolean recorded;
    @Nullable
    private static Screen parentScreen;

    private YearsAmberOrigin() {
    }

    /** 记录从哪个页面打开 */
    public static void openedFrom(@Nullable final Screen parent) {
        recorded = true;
        parentScreen = parent;
    }

    /** 游戏内直接打开（无上一页） */
    public static void openedFromGame() {
        recorded = true;
        parentScreen = null;
    }

    /** @return 记录的上一页；{@code null} 表示返回游戏 */
    @Nullable
    public static Screen consume() {
        // With no record, or after an earlier consume, this returns null, meaning return to the
        // game.
        final Screen parent = recorded ? parentScreen : null;
        recorded = false;
        parentScreen = null;
        return parent;
    }
}
