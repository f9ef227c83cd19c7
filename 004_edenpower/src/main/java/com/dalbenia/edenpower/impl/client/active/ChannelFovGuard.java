package com.dalbenia.edenpower.impl.client.active;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Keeps {@link net.minecraft.client.renderer.GameRenderer}'s FOV modifier from following the
 * speed change of a channeled skill's movement modifier.
 *
 * @see #onComputeFovModifier
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class ChannelFovGuard {
    private ChannelFovGuard() {
    }

    /**
     * Rescales the FOV modifier as if the channel's {@code ADD_MULTIPLIED_TOTAL} speed multiplier
     * were not applied, then fades the result by the configured FOV effect scale.
     */
    @SubscribeEvent
    public static void onComputeFovModifier(final ComputeFovModifierEvent event) {
        if (!(event.getPlayer() instanceof LocalPlayer player)) {
            return;
        }

        final AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }

        final AttributeModifier channel = speed.getModifier(AttributeRegistry.CHANNEL_MOVE_MODIFIER);
        //  Only a total multiplier from the channel is compensated.
        if (channel == null || channel.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            return;
        }

        // For example, an amount of 0.5 gives a boost of 1.5. Non-positive boosts and boosts
        // within 1e-4 of 1 leave the FOV untouched.
        final double boost = 1.0D + channel.amount();
        if (boost <= 0.0D || Math.abs(boost - 1.0D) < 1.0E-4D) {
            return;
        }

        final double walkingSpeed = player.getAbilities().getWalkingSpeed();
        // Guards the division below.
        if (walkingSpeed == 0.0D) {
            return;
        }

        //  Current speed relative to walking speed, with and without the channel's multiplier.
        final double realMultiplier = player.getAttributeValue(Attributes.MOVEMENT_SPEED) / walkingSpeed;
        final double multiplier = realMultiplier / boost;

        final double fov = event.getFovModifier();
        // Replaces the (realMultiplier + 1) factor with (multiplier + 1). For example, fov 1.25,
        // real 1.5 and boost 1.5 give 1.25 * 2 / 2.5 = 1.0.
        final float restored = (float) (fov * (multiplier + 1.0D) / (realMultiplier + 1.0D));
        // A non-finite result leaves the event unchanged.
        if (!Float.isFinite(restored)) {
            return;
        }

        //  The effect scale fades the modifier towards 1, as vanilla does.
        final double effect = Minecraft.getInstance().options.fovEffectScale().get();
        // An effect scale of 0 yields exactly 1, and 1 yields the restored value.
        event.setNewFovModifier((float) Mth.lerp(effect, 1.0D, restored));
    }
}
