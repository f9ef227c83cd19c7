// Stand-in for NeoForge's LevelTickEvent: only the members this project calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Carries only the level; NeoForge's version also offers hasTime().
 */
public abstract class LevelTickEvent extends LevelEvent {
    protected LevelTickEvent(Level level) {
        super(level);
    }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
