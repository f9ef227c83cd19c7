// Stand-in for Minecraft's SoundManager: only the members this project calls.
// There is no audio device: nothing plays, so no sound is ever active. The last sound asked for is
// kept, so a test can see what would have played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private SoundInstance lastPlayed;

    public void play(SoundInstance sound) {
        lastPlayed = sound;
    }

    public SoundInstance lastPlayed() {
        return lastPlayed;
    }

    public void stop(SoundInstance sound) {
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
