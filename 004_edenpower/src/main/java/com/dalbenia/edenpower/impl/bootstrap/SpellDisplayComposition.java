/*
 * Supplies the client spell display with attributes, timing, base durations and mana costs from
 * the active-skill registry, and the HUD with animation, cache and mana state. An unknown skill id
 * gets null from timing() but an IllegalArgumentException from baseTicks and initialMana.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.ManaClient;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.render.HudCacheLifecycle;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.spell.client.SpellDisplayValues;
import com.dalbenia.edenpower.spell.client.SpellHudEnvironment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class SpellDisplayComposition {
    /**
     * Two shared Timing instances are reused, so timing() never allocates. The flag marks a
     * sustained channel.
     */
    private static final SpellDisplayValues.Timing ORDINARY = new SpellDisplayValues.Timing(false);
    private static final SpellDisplayValues.Timing SUSTAINED = new SpellDisplayValues.Timing(true);

    private SpellDisplayComposition() {}

    public static void install() {
        SpellDisplayValues.install(new SpellDisplayValues.Source() {
            @Override
            public double attribute(SpellDisplayValues.Attribute attribute) {
                var minecraft = Minecraft.getInstance();
                // With no Minecraft instance, the attribute reads as 0.0. A null player is handed
                // to safeValue unchanged.
                if (minecraft == null) return 0.0;
                LocalPlayer player = minecraft.player;
                return AttributeRegistry.safeValue(player, switch (attribute) {
                    case HASTE -> AttributeRegistry.SKILL_HASTE;
                    case CAST_SPEED -> AttributeRegistry.CAST_SPEED;
                    case POWER -> AttributeRegistry.SPELL_POWER;
                });
            }

            @Override
            public SpellDisplayValues.Timing timing(String skillId) {
                ActiveSkill definition = ActiveSkillRegistry.get(skillId);
                // Unknown skills return null here instead of throwing, unlike the two methods
                // below.
                return definition == null ? null : definition.sustainedChannel() ? SUSTAINED : ORDINARY;
            }

            @Override
            public int baseTicks(String skillId, int level, SpellDisplayValues.Clock clock) {
                ActiveSkill definition = ActiveSkillRegistry.get(skillId);
                if (definition == null) throw new IllegalArgumentException("法术显示请求缺少执行策略：" + skillId);
                // Only COOLDOWN selects the cooldown; any other Clock value selects the cast time.
                return clock == SpellDisplayValues.Clock.COOLDOWN
                        ? definition.cooldownTicks(level)
                        : definition.castTimeTicks(level);
            }

            @Override
            public float initialMana(String skillId, int level) {
                ActiveSkill definition = ActiveSkillRegistry.get(skillId);
                if (definition == null) throw new IllegalArgumentException("法术显示请求缺少耗蓝策略：" + skillId);
                // Only the initial cost at this level is reported, taken directly from the skill
                // definition.
                return definition.initialManaCost(level);
            }
        });
        SpellHudEnvironment.install(new SpellHudEnvironment.Source() {
            // Each call is forwarded to the client singletons. manaReady lets callers check that
            // ManaClient is initialized before they read mana.
            @Override public void syncLifecycle() { HudCacheLifecycle.sync(); }
            @Override public long animationTicks() { return ActiveSkillClient.animationTicks(); }
            @Override public boolean manaReady() { return ManaClient.initialized(); }
            @Override public float mana() { return ManaClient.mana(); }
        });
    }
}
