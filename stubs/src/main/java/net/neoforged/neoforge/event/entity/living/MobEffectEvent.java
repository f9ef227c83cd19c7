// Stand-in for NeoForge's MobEffectEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.effect.MobEffectInstance;

public abstract class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    private MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Asked before an effect is applied; DO_NOT_APPLY keeps it off. */
    public static class Applicable extends MobEffectEvent {
        public enum Result { APPLY, DO_NOT_APPLY, DEFAULT }

        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffectInstance;
        private final Entity source;

        public Added(LivingEntity living, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }

        public MobEffectInstance getOldEffectInstance() {
            return oldEffectInstance;
        }

        public Entity getEffectSource() {
            return source;
        }
    }
}
