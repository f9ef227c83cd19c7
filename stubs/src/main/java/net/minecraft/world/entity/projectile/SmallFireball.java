// Stand-in for Minecraft's SmallFireball: only the members this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A flying projectile: each tick it hits what lies on its way, then moves, slowed by inertia. */
public class SmallFireball extends Projectile implements ItemSupplier {
    public double accelerationPower = 0.1;

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        }
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        float inertia = isInWater() ? getLiquidInertia() : getInertia();
        setDeltaMovement(v.add(v.normalize().scale(accelerationPower)).scale(inertia));
    }

    /** One hit ends it: the server removes it once the hit is dealt. */
    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) discard();
    }

    protected float getInertia() {
        return 0.95F;
    }

    protected float getLiquidInertia() {
        return 0.8F;
    }

    protected boolean shouldBurn() {
        return true;
    }

    /** Drawing only: no particle here. */
    protected ParticleOptions getTrailParticle() {
        return null;
    }

    /** Drawing only: no item shown. */
    @Override
    public ItemStack getItem() {
        return ItemStack.EMPTY;
    }
}
