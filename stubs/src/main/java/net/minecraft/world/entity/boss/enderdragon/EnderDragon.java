// Stand-in for Minecraft's EnderDragon: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.entity.PartEntity;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
    public final EnderDragonPart head = new EnderDragonPart(this, "head");
    /**
     * Two parts only; Minecraft's dragon has eight.
     */
    private final EnderDragonPart[] subEntities = {head, new EnderDragonPart(this, "body")};

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return subEntities;
    }
}
