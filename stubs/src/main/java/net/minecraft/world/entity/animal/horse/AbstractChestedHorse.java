// Stand-in for Minecraft's AbstractChestedHorse: only the members this project calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestedHorse extends AbstractHorse {
    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) {
        super(type, level);
    }
    private boolean chest;

    public boolean hasChest() { return chest; }
    public void setChest(boolean v) { chest = v; }
}
