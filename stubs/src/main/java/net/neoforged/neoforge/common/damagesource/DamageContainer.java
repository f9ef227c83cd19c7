// Stand-in for NeoForge's DamageContainer: only the members this project calls.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

/** One hit on its way through the damage pipeline: the amount, and what each step took away. */
public class DamageContainer {
    public enum Reduction { INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private int invulnerabilityTicks = 20;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float damage) {
        this.source = source;
        this.originalDamage = damage;
        this.newDamage = damage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        newDamage = damage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    /** The host's shield step records what the shield took. */
    public void setBlockedDamage(float blocked) {
        blockedDamage = blocked;
    }

    /** How long the target stays invulnerable after this hit. */
    public int getPostAttackInvulnerabilityTicks() {
        return invulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        invulnerabilityTicks = ticks;
    }

    public void addModifier(Reduction type, IReductionFunction function) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(function);
    }

    /** Records a reduction after passing it through the modifiers added for its type; returns the result. */
    public float setReduction(Reduction type, float reduction) {
        for (IReductionFunction function : modifiers.getOrDefault(type, List.of())) reduction = function.modify(this, reduction);
        reductions.put(type, reduction);
        return reduction;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }
}
