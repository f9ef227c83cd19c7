// Stand-in for Mo' Bends' ModCompatManager: only the members this project calls.
package goblinbob.mobends.compat;

import net.minecraft.world.entity.Entity;

public final class ModCompatManager {
    private ModCompatManager() {
    }

    /** True when another mod's animation takes over the entity; no such compat module is here. */
    public static boolean shouldDeferAnimation(Entity entity) {
        return false;
    }
}
