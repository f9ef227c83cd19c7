// Stand-in for Minecraft's Shulker: only the members this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.PathfinderMob;

public class Shulker extends PathfinderMob implements Enemy {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }
}
