// Stand-in for Minecraft's FeatureFlagSet: only the members this project calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static FeatureFlagSet of() {
        return new FeatureFlagSet();
    }
}
