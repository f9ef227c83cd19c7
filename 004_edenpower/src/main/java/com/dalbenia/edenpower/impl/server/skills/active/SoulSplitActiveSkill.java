/*
 * Exposes soul split to the skill system. A cast passes canCast and then calls
 * SoulSplitManager.start, which leaves a shadow and moves the player. preset() supplies the prefab
 * data, including per-level values shown to the player.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class SoulSplitActiveSkill implements ActiveSkill {
    public static final String ID = "soul_split";

    @Override public String id() { return ID; }
    @Override public int maximumLevel() { return SoulSplitRules.MAX_LEVEL; }
    /**
     * The cooldown is the same at every level: 3600 ticks / 20 = 180 seconds, which matches
     * cooldown_seconds in preset().
     */
    @Override public int cooldownTicks(int level) { return 3_600; }

    @Override
    public boolean canCast(ServerPlayer caster, int level) {
        // Riding or being ridden blocks the cast, because start teleports only the player.
        return caster.isAlive() && !caster.isSpectator() && !caster.isSleeping()
                && !caster.isPassenger() && !caster.isVehicle();
    }

    @Override
    public void cast(ServerPlayer caster, int level) {
        // The success flag from tryCast is dropped here; callers that need it call tryCast
        // directly.
        tryCast(caster, null, level);
    }

    @Override
    public boolean tryCast(ServerPlayer caster, Entity target, int level) {
        // start runs only when canCast passes, so a player already holding a shadow, or one in an
        // invalid state, adds no state. The target is not used.
        return canCast(caster, level) && SoulSplitManager.start(caster, level);
    }

    public static SkillPrefab preset() {
        return new SkillPrefab(true, ID, SoulSplitRules.MAX_LEVEL,
                List.of(0, 0, 0), Enums.SkillType.IMMUTABLE,
                "", "eden_power:textures/gui/skills/soul_split.png",
                "skill.eden_power.soul_split.displayName",
                "skill.eden_power.soul_split.description", null, Map.of(
                "mana_cost", new ValueSet(List.of(0f, 0f, 0f), "skill.eden_power.unit.mana"),
                "cooldown_seconds", new ValueSet(List.of(180f, 180f, 180f), "skill.eden_power.unit.seconds"),
                "field_seconds", new ValueSet(List.of(15f, 20f, 25f), "skill.eden_power.unit.seconds")), null,
                new SkillConfiguration(null, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE));
    }
}
