/*
 * Speeds up the growth of a baby from a breeding event handled for a skilled player, by setting
 * the child's age one server tick later to a shorter negative age derived from the growth_speed
 * percent.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

public class ShepherdsBlessingEffect extends SkillBehavior {
    @Override
    public void OnBabySpawn(BabyEntitySpawnEvent event, ServerPlayer serverPlayer, int lvl, SkillView skill) {
        ValueSet values = skill.getValueSet("growth_speed");
        if (values == null) return;

        if (event.getChild() instanceof AgeableMob baby) {
            float speedBonus = values.getValue(lvl);
            float factor = 1.0f + (speedBonus / 100.0f);
            MinecraftServer server = serverPlayer.getServer();
            if (server != null) {
                server.tell(new TickTask(server.getTickCount() + 1, () -> {
                    // -24000 ticks is the normal baby age; dividing by the factor shortens it,
                    // e.g. growth_speed 50 gives factor 1.5 and age -16000, and the value replaces
                    // the child's age rather than scaling it.
                    int newAge = (int) ((-24000.0f) / factor);
                    baby.setAge(newAge);
                    notifyClient(serverPlayer, skill);
                }));
            }
        }
    }
}
