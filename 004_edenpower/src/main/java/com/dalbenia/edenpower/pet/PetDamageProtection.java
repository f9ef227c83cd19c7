package com.dalbenia.edenpower.pet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * A registered, living pet takes no damage from its owner: melee, arrows and spells all credit
 * the owner as the source entity.
 */
public final class PetDamageProtection {
    private PetDamageProtection() {}

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity pet = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        if (attacker == null || !(pet.level() instanceof ServerLevel level) || !PetConfig.ENABLED.get()) return;
        var record = PetData.get(level.getServer()).owned(attacker.getUUID(), pet.getUUID());
        if (record != null && !record.dead()) event.setCanceled(true);
    }
}
