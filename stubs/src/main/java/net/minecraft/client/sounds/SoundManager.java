// Stand-in for Minecraft's SoundManager: only the members this project calls.
// There is no audio device: nothing plays, so no sound is ever active.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public void stop(SoundInstance sound) {
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
