/*
 * Routes each committed skill change to per-skill effect handlers and to journey progress, and
 * refreshes journey rules after a definition reload. install registers committed and reloaded with
 * SkillNotifications. committed picks handlers by the change kind, and every handler runs inside
 * effect, which logs a RuntimeException and carries on, so one failing handler does not stop the
 * ones after it. LEVEL and TOGGLE changes then also run the ability and spell state handlers,
 * after their kind-specific ones.
 */
package com.dalbenia.edenpower.impl.integration;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.ability.AbilityStateEffects;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.core.skill.SkillNotifications;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.events.SkillEffectsEvents;
import com.dalbenia.edenpower.impl.server.skills.active.SpellStateEffects;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** Wires skill effects, ability and spell state, and journey progress to committed skill changes and definition reloads. */
public final class SkillComposition {
    private SkillComposition() {
    }

    /**
     * Hands both callbacks to SkillNotifications as method references; nothing else in this class
     * registers them.
     */
    public static void install() {
        SkillNotifications.bind(SkillComposition::committed, SkillComposition::reloaded);
    }

    static void committed(SkillChange change) {
        // Every handler receives the same change object and they run in the listed order, so a
        // later handler sees any state an earlier one changed.
        switch (change.kind()) {
            case LEVEL -> {
                effect("\u7194\u7089\u7b49\u7ea7", change, SkillEffectsEvents::onSkillLevelChange);
                effect("\u9b42\u7075\u7b49\u7ea7", change, SkillEffectsEvents::onSoulShieldLevelChange);
                effect("\u5c81\u6708\u7425\u73c0\u7b49\u7ea7", change, YearsAmberEffect::onLevelChange);
                effect("\u8896\u91cc\u4e7e\u5764\u7b49\u7ea7", change, CosmicSleeveEffect::onLevelChange);
                effect("\u9b42\u5f52\u6545\u91cc\u7b49\u7ea7", change, SoulHomecomingEffect::onLevelChange);
                effect("\u6559\u5b66\u7b49\u7ea7", change, JourneyService::level);
            }
            case TOGGLE -> {
                effect("\u7194\u7089\u5f00\u5173", change, SkillEffectsEvents::onSkillToggle);
                effect("\u7075\u9b42\u7ed1\u5b9a\u5f00\u5173", change, SkillEffectsEvents::onKeepsakeSkillToggle);
                effect("\u9b42\u7075\u5f00\u5173", change, SkillEffectsEvents::onSoulShieldToggle);
                effect("\u5c81\u6708\u7425\u73c0\u5f00\u5173", change, YearsAmberEffect::onToggle);
                effect("\u8896\u91cc\u4e7e\u5764\u5f00\u5173", change, CosmicSleeveEffect::onToggle);
                effect("\u9b42\u5f52\u6545\u91cc\u5f00\u5173", change, SoulHomecomingEffect::onToggle);
                effect("\u6559\u5b66\u5f00\u5173", change, JourneyService::toggle);
            }
            // PURCHASE and REFUND only reach the journey service; the ability and spell pass below
            // skips them.
            case PURCHASE -> effect("\u6559\u5b66\u8d2d\u4e70", change, JourneyService::purchase);
            case REFUND -> effect("\u6559\u5b66\u9000\u6b3e", change, JourneyService::refund);
            // Any other kind does nothing here and also skips the trailing ability and spell pass.
            default -> {
            }
        }
        // Placed after the switch so ability and spell state are recomputed only once every
        // kind-specific handler for this change has finished.
        if (change.kind() == SkillChange.Kind.LEVEL || change.kind() == SkillChange.Kind.TOGGLE) {
            effect("\u80fd\u529b\u6d3e\u751f\u6548\u679c", change, AbilityStateEffects::onApplied);
            effect("\u6cd5\u529b\u6210\u957f", change, SpellStateEffects::onApplied);
        }
    }

    /**
     * The label only appears in the log line. Only RuntimeException is caught, so an Error still
     * propagates. The change is not undone here: the exception is passed as the final log argument
     * together with the player's UUID, the skill id and the kind.
     */
    private static void effect(String stage, SkillChange change, Consumer<SkillChange> action) {
        try {
            action.accept(change);
        } catch (RuntimeException exception) {
            Edenpower.LOGGER.error(
                    "\u6280\u80fd\u63d0\u4ea4\u540e\u5904\u7406\u5931\u8d25\uff1a\u9636\u6bb5={}\uff0c\u73a9\u5bb6={}\uff0c\u6280\u80fd={}\uff0c\u4e8b\u5b9e={}\uff1b\u6743\u5a01\u63d0\u4ea4\u4e0d\u56de\u6eda",
                    stage, change.player().getUUID(), change.skillId(), change.kind(), exception);
        }
    }

    /**
     * Rebuilds journey rules against the reloaded definitions; a RuntimeException is logged and
     * swallowed, so this callback never throws one back to its caller.
     */
    static void reloaded(MinecraftServer server) {
        try {
            JourneyService.refreshRules(server);
        } catch (RuntimeException exception) {
            Edenpower.LOGGER.error("\u5b9a\u4e49\u91cd\u8f7d\u5df2\u63d0\u4ea4\uff0c\u4f46\u6559\u5b66\u89c4\u5219\u5237\u65b0\u5931\u8d25", exception);
        }
    }
}
