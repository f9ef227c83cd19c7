// Stand-in for GeckoLib's GeoModel: only the members this project calls.
package software.bernie.geckolib.model;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
    }

    /** Bones come from the baked model, which only a renderer loads; none is loaded here. */
    public Optional<GeoBone> getBone(String name) {
        return Optional.empty();
    }
}
