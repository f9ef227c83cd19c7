// Stand-in for Mo' Bends' BipedEntityData: only the members this project calls.
package goblinbob.mobends.standard.data;

import goblinbob.mobends.core.client.model.ModelPartTransform;
import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.lib.math.vector.SmoothVector3f;

import net.minecraft.world.entity.LivingEntity;

/** The animated pose of a two-legged entity. */
public class BipedEntityData<E extends LivingEntity> {
    private final E entity;
    public final ModelPartTransform head = new ModelPartTransform(), body = new ModelPartTransform(),
            rightArm = new ModelPartTransform(), leftArm = new ModelPartTransform(),
            rightForeArm = new ModelPartTransform(), leftForeArm = new ModelPartTransform(),
            rightLeg = new ModelPartTransform(), leftLeg = new ModelPartTransform(),
            rightForeLeg = new ModelPartTransform(), leftForeLeg = new ModelPartTransform();
    public final SmoothOrientation renderRotation = new SmoothOrientation(),
            centerRotation = new SmoothOrientation();
    public final SmoothVector3f globalOffset = new SmoothVector3f(), localOffset = new SmoothVector3f();

    public BipedEntityData(E entity) {
        this.entity = entity;
    }

    public E getEntity() {
        return entity;
    }
}
