/*
 * Declares an optional mixin on the Iris shadow renderer; @Pseudo lets it load without Iris, and
 * it adds no members.
 */
package com.dalbenia.edenpower.mixin.compat.iris;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class AerialSlamIrisShadowMixin {}
