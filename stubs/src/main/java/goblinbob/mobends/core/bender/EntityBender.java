// Stand-in for Mo' Bends' EntityBender: only the members this project calls.
package goblinbob.mobends.core.bender;

import net.minecraft.world.entity.Entity;

/** Animates one kind of entity, while switched on. */
public class EntityBender<E extends Entity> {
    private boolean animated = true;

    public boolean isAnimated() {
        return animated;
    }
}
