// Stand-in for GeckoLib's AnimatableManager: only the members this project calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public final class AnimatableManager<T extends GeoAnimatable> {
    /** Collects an animatable's controllers; this project registers none. */
    public static final class ControllerRegistrar {
    }
}
