/*
 * Holds process-wide interaction preferences and a click-sound callback that are installed exactly
 * once; every accessor goes through preferences(), which throws until install has run.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.presentation.InteractionPreferences;

import java.util.Objects;

/** 界面交互偏好的进程级门面:拖拽与列表模式两个偏好的读取、翻转及点击音效,语义见 InteractionPreferences */
public final class UiInteractionSettings {

    private static volatile InteractionPreferences preferences;

    private static Runnable clickSound;

    private UiInteractionSettings() {
    }

    /** 装配入口:注入存储访问器与音效播放器,只能装配一次 */
    public static synchronized void install(InteractionPreferences.Store store, Runnable sound) {
        if (preferences != null) {
            throw new IllegalStateException("展示偏好已完成装配");
        }
        // Both arguments are checked before any field is written, so a null argument leaves the
        // holder uninstalled and install can be called again.
        InteractionPreferences candidate = new InteractionPreferences(Objects.requireNonNull(store));
        Runnable candidateSound = Objects.requireNonNull(sound);
        // clickSound is written before the volatile preferences write, so a thread that reads
        // preferences as non-null also sees clickSound.
        clickSound = candidateSound;
        preferences = candidate;
    }

    private static InteractionPreferences preferences() {
        if (preferences == null) {
            throw new IllegalStateException("展示偏好尚未装配");
        }
        return preferences;
    }

    public static boolean isDraggingAllowed() {
        return preferences().dragging();
    }

    public static boolean isListAllowed() {
        return preferences().listMode();
    }

    public static void toggleDraggingAllowed() {
        preferences().toggleDragging();
    }

    public static void toggleListAllowed() {
        preferences().toggleListMode();
    }

    /** 播放交互点击音效;未装配时抛出异常 */
    public static void playClick() {
        // Called only for its installation check.
        preferences();
        clickSound.run();
    }
}
