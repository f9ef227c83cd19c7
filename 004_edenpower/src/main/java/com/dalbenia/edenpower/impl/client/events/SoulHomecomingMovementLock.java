package com.dalbenia.edenpower.impl.client.events;

import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;

import net.minecraft.client.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** 归乡引导期间锁住移动输入。 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "eden_power")
public final class SoulHomecomingMovementLock {

    private SoulHomecomingMovementLock() {
    }

    /** Clears every movement impulse and key flag of the input. */
    public static void block(Input input) {
        input.forwardImpulse = 0F;
        input.leftImpulse = 0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** The keys are read again each tick, so the freshly read input is cleared too. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (SoulHomecomingBeltClient.isChanneling()) block(event.getInput());
    }
}
