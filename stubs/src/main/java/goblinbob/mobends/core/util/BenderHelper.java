// Stand-in for Mo' Bends' BenderHelper: only the members this project calls.
package goblinbob.mobends.core.util;

import goblinbob.mobends.core.bender.EntityBender;
import goblinbob.mobends.core.bender.EntityBenderRegistry;
import goblinbob.mobends.core.data.EntityDatabase;
import goblinbob.mobends.standard.data.BipedEntityData;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public final class BenderHelper {
    private BenderHelper() {
    }

    public static boolean isEntityAnimated(LivingEntity entity) {
        EntityBender<LivingEntity> bender = EntityBenderRegistry.instance.getForEntity(entity);
        return bender != null && bender.isAnimated();
    }

    public static BipedEntityData<?> getData(LivingEntity entity, EntityRenderer<?> renderer) {
        return (BipedEntityData<?>) EntityDatabase.instance.get(entity);
    }
}
