// Stand-in for Minecraft's AbstractArrow: only the members this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private ItemStack firedFromWeapon = ItemStack.EMPTY;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * An arrow the owner shoots from the weapon, starting at the owner's eyes. The weapon says whether a
     * crossbow shot it and how many targets it passes through (its Piercing level). Nothing here picks
     * arrows up again, so the pickup stack is not kept.
     */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        if (firedFromWeapon == null) return;
        this.firedFromWeapon = firedFromWeapon.copy();
        if (level.isClientSide()) return; // the server works out the piercing
        var piercing = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING);
        pierceLevel = (byte) EnchantmentHelper.getItemEnchantmentLevel(piercing, firedFromWeapon);
    }

    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public boolean shotFromCrossbow() { return firedFromWeapon.is(Items.CROSSBOW); }
    public byte getPierceLevel() { return pierceLevel; }
}
