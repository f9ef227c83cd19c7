// Stand-in for Minecraft's PathNavigation: only the members this project calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Holds the mob's current path; no path finding is done here. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null;
    }

    public void stop() {
        path = null;
    }
}
