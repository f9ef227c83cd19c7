// Stand-in for Minecraft's Raider: only the members this project calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public abstract class Raider extends Monster {
    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    /** No raids are run here. */
    public boolean hasActiveRaid() {
        return false;
    }
}
