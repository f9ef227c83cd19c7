/*
 * Turns client key presses and attack/use interactions into active-skill casts and channel
 * interrupts. Each client tick first advances the ActiveSkillClient timers and the phasing charge
 * and soul split input. It then acts on at most one queued press, with the numbered slot keys
 * taking priority over the main skill key. When there is no player or level, an aerial slam has
 * control, or a screen or pause is up, queued clicks are drained so they cannot fire later.
 */
package com.dalbenia.edenpower.impl.client.active;

import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkClient;
import com.dalbenia.edenpower.network.CActiveSkillInterruptPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client key input for casting and interrupting active skills. */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class ActiveSkillCastClient {

    private ActiveSkillCastClient() { }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            // With no player or level the cached skill state is reset before the clicks are
            // drained.
            ActiveSkillClient.clear();
            drainClicks();
            return;
        }
        ActiveSkillClient.tick();
        // While aerial slam has control, the phasing charge and soul split ticks are also skipped.
        if (AerialSlamClient.controlled()) {
            drainClicks();
            return;
        }
        PhasingChargeClient.tick(minecraft);
        SoulSplitInput.tick(minecraft);
        if (minecraft.screen != null || minecraft.isPaused()) {
            drainClicks();
            return;
        }
        boolean handled = false;
        for (int slot = 0; slot < MainKeybind.ACTIVE_SKILL_SLOT_KEYS.size(); slot++) {
            KeyMapping key = MainKeybind.ACTIVE_SKILL_SLOT_KEYS.get(slot);
            // Every queued click of every key is consumed, but only the first press found acts.
            // For example, if slots 0 and 2 were both pressed this tick, only slot 0 casts.
            while (key.consumeClick()) {
                if (!handled && !key.isUnbound()) {
                    // The loop index is copied into a local variable so the lambda can capture it.
                    int selectedSlot = slot;
                    PhasingChargeClient.withKey(key, () -> SoulSplitInput.withKey(key,
                            ActiveSkillClient.slotSkillForCasting(selectedSlot),
                            () -> ActiveSkillClient.tryCastSlot(selectedSlot)));
                    handled = true;
                }
            }
        }
        // The main key is still drained after a slot key has been handled, so its press does not
        // carry over to the next tick.
        while (MainKeybind.ACTIVE_SKILL_KEY.consumeClick()) {
            if (!handled) {
                PhasingChargeClient.withKey(MainKeybind.ACTIVE_SKILL_KEY, () -> SoulSplitInput.withKey(
                        MainKeybind.ACTIVE_SKILL_KEY, SpellWheelLoadout.selectedSkill(),
                        ActiveSkillClient::tryCast));
                handled = true;
            }
        }
    }

    /** Handles attack/use input while a skill is channeling; returns true when the input is consumed. */
    public static boolean interruptFromInput(boolean attack) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) return false;
        // Cancelling a phasing charge is checked before any channel, so that press only cancels
        // the charge.
        if (PhasingChargeClient.canCancelFromInput(attack)) {
            PhasingChargeClient.cancel();
            minecraft.options.keyUse.setDown(false);
            // Pending use clicks are dropped so vanilla does not act on them after the cancel.
            while (minecraft.options.keyUse.consumeClick()) { }
            return true;
        }
        if (!(ActiveSkillClient.isChanneling() || ShadowLurkClient.isAttachedPlayer(minecraft.player))) return false;
        // While a sustained channel runs with the spell wheel open, the input is left to the wheel.
        if (ActiveSkillClient.isSustaining() && SpellWheelClient.isActive()) return false;
        // An attack during a channel does not interrupt it; other input does.
        // Pending clicks are discarded either way so vanilla actions do not start.
        if (shouldInterruptInput(ActiveSkillClient.isChanneling(), attack)) {
            PacketDistributor.sendToServer(CActiveSkillInterruptPayload.INSTANCE);
        }
        discardBlockedInput(ActiveSkillClient.isChanneling(), minecraft.options.keyAttack, minecraft.options.keyUse);
        return true;
    }

    /**
     * During a channel the attack key is left held and only its queued clicks are dropped. The use
     * key is always released.
     */
    static void discardBlockedInput(boolean channeling, KeyMapping attack, KeyMapping use) {
        if (!channeling) attack.setDown(false);
        use.setDown(false);
        while (attack.consumeClick()) { }
        while (use.consumeClick()) { }
    }

    /**
     * Only an attack during a channel returns false. A use press, or an attack while attached by
     * shadow lurk without a channel, returns true.
     */
    static boolean shouldInterruptInput(boolean channeling, boolean attack) {
        return !attack || !channeling;
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if ((event.isAttack() || event.isUseItem()) && interruptFromInput(event.isAttack())) {
            // A consumed input is cancelled and the hand does not swing.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void drainClicks() {
        for (KeyMapping mapping : MainKeybind.ACTIVE_SKILL_SLOT_KEYS) {
            while (mapping.consumeClick()) { }
        }
        while (MainKeybind.ACTIVE_SKILL_KEY.consumeClick()) { /* drain */ }
    }
}
