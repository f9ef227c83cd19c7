/*
 * Wires the client-side skill detail views to this mod's data. It installs sources for cached
 * skill state, key bindings and attributes, and spell values read from the active-skill registry.
 * It also installs a lookup for ability constants and the pair of detail-text contributors, and
 * connects the attribute dock to Config-driven preferences. Every source reads live values when
 * called, so the text shown follows the current cache, attributes and config.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.ability.client.AbilityDetailText;
import com.dalbenia.edenpower.ability.client.PlayerAttributeDetails;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tooltips.AttributeDock;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.heal.TornadoMath;
import com.dalbenia.edenpower.impl.heal.TornadoSpell;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulShieldEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.skills.active.PhantomScytheRules;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDefinition;
import com.dalbenia.edenpower.impl.server.skills.active.SpellValues;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.util.PhasingCharge;
import com.dalbenia.edenpower.progression.client.SkillDetailContributions;
import com.dalbenia.edenpower.progression.client.SkillDetailEnvironment;
import com.dalbenia.edenpower.progression.client.SkillDetailState;
import com.dalbenia.edenpower.spell.client.SpellDetailText;
import com.dalbenia.edenpower.spell.client.SpellDetailValues;
import com.dalbenia.edenpower.spell.client.SpellDisplayValues;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class SkillDetailsComposition {
    private SkillDetailsComposition() {}

    public static void install() {
        // Every call is forwarded to ClientCache, so the detail text reflects whatever skill state
        // the client last received.
        SkillDetailState.install(new SkillDetailState.Source() {
            @Override public int getSkillLevel(String id) { return ClientCache.getSkillLevel(id); }
            @Override public int getLvl() { return ClientCache.getLvl(); }
            @Override public int getSP() { return ClientCache.getSP(); }
            @Override public int getSkillTableVersion() { return ClientCache.getSkillTableVersion(); }
            @Override public SkillView getSkill(String id) { return ClientCache.getSkill(id); }
            @Override public SkillContext getCurrentContext(String id) { return ClientCache.getCurrentContext(id); }
            @Override public boolean isSkillEnabled(String id) { return ClientCache.isSkillEnabled(id); }
        });
        SkillDetailEnvironment.install(new SkillDetailEnvironment.Source() {
            @Override
            public KeyMapping key(SkillDetailEnvironment.Key key) {
                // The switch covers each Key constant without a default. A new constant therefore
                // fails to compile until it is mapped here.
                return switch (key) {
                    case MARK -> MainKeybind.MARK_KEEPSAKE_SLOT_KEY;
                    case SNEAK -> Minecraft.getInstance().options.keyShift;
                    case BELT -> MainKeybind.BELT_KEY;
                    case CHAIN -> MainKeybind.CHAIN_MINING_KEY;
                };
            }

            @Override
            public double attribute(SkillDetailEnvironment.Attribute type) {
                Minecraft minecraft = Minecraft.getInstance();
                // With no Minecraft instance, the attribute reads as 0.0. A null player is passed
                // to safeValue as it is.
                if (minecraft == null) return 0.0;
                LocalPlayer player = minecraft.player;
                return AttributeRegistry.safeValue(player, switch (type) {
                    case HASTE -> AttributeRegistry.SKILL_HASTE;
                    case POWER -> AttributeRegistry.SPELL_POWER;
                    case CAST_SPEED -> AttributeRegistry.CAST_SPEED;
                });
            }

            @Override public void conditionShown(String skillId) {
                // Only a MainGUI screen is told that a skill's condition was shown; with any other
                // screen, or none, the call does nothing.
                if (Minecraft.getInstance().screen instanceof MainGUI mainGUI) mainGUI.journeySpellShown(skillId);
            }
        });
        SpellDetailValues.install(new SpellDetailValues.Source() {
            @Override public boolean contains(String skillId) { return ActiveSkillRegistry.contains(skillId); }

            @Override
            public String valueTranslationPrefix(String skillId) {
                SpellDefinition definition = ActiveSkillRegistry.definition(skillId);
                // An unknown skill yields an empty prefix rather than null.
                return definition == null ? "" : definition.valueTranslationPrefix();
            }

            @Override public double phasingMinimum() { return PhasingCharge.minimumRange(); }
            @Override public float slashDamage(float attack) { return PhantomScytheRules.slashDamage(attack); }

            @Override
            public float mana(String skillId, int level) {
                // The raw per-level cost from the skill is passed through
                // ActiveSkillScaling.manaCost before it is displayed.
                return ActiveSkillScaling.manaCost(ActiveSkillRegistry.get(skillId).manaCost(level));
            }

            @Override
            public float damage(String skillId, int level) {
                // Damage is scaled by the current spell power from SpellDisplayValues.power(), so
                // the shown number changes with the player's attribute.
                return ActiveSkillScaling.spellDamage(ActiveSkillRegistry.get(skillId).baseSpellDamage(level), SpellDisplayValues.power());
            }

            @Override public double range(String skillId, int level) { return ActiveSkillRegistry.get(skillId).targetRange(level); }

            @Override
            public float configured(com.dalbenia.edenpower.impl.core.skill.SkillView skill, String node, int level, float minimum, float maximum) {
                // The fallback is the definition's default value for this node at this level.
                // SpellValues.value receives it together with the minimum and maximum bounds.
                float fallback = ActiveSkillRegistry.definition(skill.getID()).defaultValueSet(node).getValue(level);
                return SpellValues.value(skill.getID(), node, level, fallback, minimum, maximum);
            }

            @Override
            public SpellDetailValues.Tornado tornado(int level) {
                TornadoSpell.Settings settings = TornadoSpell.settings(level);
                // Only the pull radius is derived, from the base radius through TornadoMath; the
                // other fields are copied from the settings.
                return new SpellDetailValues.Tornado(settings.duration(), settings.interval(), settings.radius(),
                        TornadoMath.pullRadius(settings.radius()), settings.maxDistance());
            }
        });
        AbilityDetailText.install((value, skill, level) -> switch (value) {
            // The interval is converted from ticks to seconds: 40 ticks gives 2.0 seconds.
            case RECOVER_SECONDS -> SoulShieldEffect.recoverIntervalTicks(skill, level) / 20.0F;
            // Capacity is halved and rounded up to whole hearts: a capacity of 5 gives 2.5, then 3
            // hearts.
            case SOUL_HEARTS -> Mth.ceil(SoulShieldEffect.capacity(skill, level) / 2.0F);
            case METEOR_MAX_STACKS -> 6.0F;
            case METEOR_RELEASE_SECONDS -> 3.0F;
            case LANTERN_SECONDS -> 5.0F;
            case RELIGHT_LOCK_SECONDS -> 3.0F;
            case SWORD_SPAWN_INTERVAL_SECONDS -> 1.5F;
            case SWORD_HOVER_SECONDS -> 10.0F;
            case SWORD_LIFETIME_SECONDS -> 15.0F;
            // These three values are not served by this lookup; asking for any of them throws
            // IllegalArgumentException.
            case SWORD_MAX_COUNT, STAR_RING_COUNTER_DAMAGE, STAR_RING_REDUCTION_PERCENT -> throw new IllegalArgumentException("能力本地值不能走外部查询");
            case STAR_RING_SWORD_COUNT -> 6.0F;
            case STAR_RING_SWORD_SECONDS -> 20.0F;
            case STAR_RING_COOLDOWN_SECONDS -> 10.0F;
            // These two values are computed per level by their effect classes; the rest of the
            // cases return fixed numbers.
            case DURABILITY_PERCENT -> YearsAmberEffect.durabilityCostPercent(level);
            case MAX_FURNACES -> SmeltingSpeedEffect.maxBoundFurnaces(level);
        });
        SpellDetailText spellDetailText = new SpellDetailText();
        // SpellDetailText is listed first, and AbilityDetailText gets a filter that rejects any
        // skill spellDetailText accepts. No skill is accepted by both filters.
        SkillDetailContributions.install(List.of(spellDetailText, new AbilityDetailText(skill -> !spellDetailText.accepts(skill))));
        // Visibility, mode and the attribute list are read from Config on each call, so config
        // edits show up without reinstalling.
        PlayerAttributeDetails.install(new PlayerAttributeDetails.Preferences() {
            @Override public boolean visible() { return Config.DOCK_SHOW_PLAYER_ATTRIBUTES.get(); }
            @Override public String mode() { return Config.DOCK_PLAYER_ATTRIBUTES_MODE.get(); }
            @Override public List<? extends String> configured() { return Config.DOCK_PLAYER_ATTRIBUTES_LIST.get(); }
        });
        AttributeDock.install(PlayerAttributeDetails::collect);
    }
}
