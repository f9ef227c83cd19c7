/*
 * Backs the UI interaction preferences with the mod's Config entries and passes
 * SoundPlayer::PlayUIClick as the second argument to UiInteractionSettings.install. The getters
 * read the dragging and list-mode flags live on every call.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.presentation.InteractionPreferences;

public final class PresentationComposition {
    private PresentationComposition() {}

    public static void install() {
        UiInteractionSettings.install(new InteractionPreferences.Store() {
            @Override public boolean dragging() { return Config.ALLOW_UI_DRAGGING.get(); }
            @Override public boolean listMode() { return Config.ALLOW_LIST_MODE.get(); }
            // Each save sets the value and persists it straight away. A single toggle therefore
            // reaches the config file without any separate flush step, and the same holds for list
            // mode below.
            @Override public void saveDragging(boolean allowed) {
                Config.ALLOW_UI_DRAGGING.set(allowed);
                Config.ALLOW_UI_DRAGGING.save();
            }
            @Override public void saveListMode(boolean listMode) {
                Config.ALLOW_LIST_MODE.set(listMode);
                Config.ALLOW_LIST_MODE.save();
            }
        }, SoundPlayer::PlayUIClick);
    }
}
