// Stand-in for NeoForge's LivingDamageEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    private LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    /** Before the damage reaches health: the amount may still be changed. */
    public static class Pre extends LivingDamageEvent {
        private final DamageContainer container;

        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageContainer getContainer() {
            return container;
        }

        public DamageSource getSource() {
            return container.getSource();
        }

        public float getNewDamage() {
            return container.getNewDamage();
        }

        public void setNewDamage(float damage) {
            container.setNewDamage(damage);
        }
    }

    /** After the damage was applied: what it did. */
    public static class Post extends LivingDamageEvent {
        /**
         * Each getter here reads the live container, unlike NeoForge, whose Post copies the
         * container's values when it is built, so later changes to the container still show up
         * here.
         */
        private final DamageContainer container;

        public Post(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageSource getSource() {
            return container.getSource();
        }

        public float getNewDamage() {
            return container.getNewDamage();
        }

        public float getReduction(DamageContainer.Reduction type) {
            return container.getReduction(type);
        }
    }
}
