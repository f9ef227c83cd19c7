// Stand-in for Minecraft's AbstractArrow: only the members this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private ItemStack firedFromWeapon = ItemStack.EMPTY;
    private boolean shotFromCrossbow;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public boolean shotFromCrossbow() { return shotFromCrossbow; }
    public byte getPierceLevel() { return pierceLevel; }
}
