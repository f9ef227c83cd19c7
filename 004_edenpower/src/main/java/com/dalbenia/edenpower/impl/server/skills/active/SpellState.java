/*
 * Holds a player's active-skill state: unlocks, spell wheel, tick cooldowns and a proficiency map.
 * The accessors return the live objects, so callers change them in place. write and read store all
 * four parts in one CompoundTag, with proficiency in its own nested compound.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.impl.server.attachments.ActiveSkillCooldownStorage;
import com.dalbenia.edenpower.impl.server.attachments.ActiveSkillUnlocks;
import com.dalbenia.edenpower.impl.server.attachments.SpellWheelData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * 主动技能领域状态的纯数据聚合。
 * <p>
 * 持有解锁（{@link ActiveSkillUnlocks}）、法术轮盘（{@link SpellWheelData}）、
 * 冷却（{@link TickCooldowns}）与熟练度。
 */
public final class SpellState {
    private final ActiveSkillUnlocks unlocks = new ActiveSkillUnlocks();
    private final SpellWheelData wheel = new SpellWheelData();
    private final TickCooldowns cooldowns = new TickCooldowns();
    /** 按小写技能 id 记录的熟练度；非正值不存储。 */
    private final Map<String, Integer> proficiency = new HashMap<>();

    public ActiveSkillUnlocks unlocks() {
        return unlocks;
    }

    public SpellWheelData wheel() {
        return wheel;
    }

    public TickCooldowns cooldowns() {
        return cooldowns;
    }

    /**
     * Reads case-insensitively, and a null id reads as 0.
     */
    public int proficiency(String skillId) {
        return skillId == null ? 0 : Math.max(0, proficiency.getOrDefault(skillId.toLowerCase(Locale.ROOT), 0));
    }

    public void proficiency(String skillId, int points) {
        if (skillId == null) {
            return;
        }
        skillId = skillId.toLowerCase(Locale.ROOT);
        // Removing non-positive values keeps the map limited to positive counts. The saved tag
        // therefore holds only real progress.
        if (points <= 0) {
            proficiency.remove(skillId);
        } else {
            proficiency.put(skillId, points);
        }
    }

    public void write(CompoundTag tag) {
        unlocks.write(tag);
        wheel.write(tag);
        ActiveSkillCooldownStorage.write(tag, cooldowns);
        CompoundTag points = new CompoundTag();
        // Each key is already lowercase because the setter is the only way in.
        proficiency.forEach(points::putInt);
        tag.put("active_skill_proficiency", points);
    }

    public void read(CompoundTag tag) {
        unlocks.read(tag);
        wheel.read(tag);
        ActiveSkillCooldownStorage.read(tag, cooldowns);
        // Clearing first stops entries missing from the tag from surviving a reload. Each loaded
        // pair then goes through the setter, which lowercases the id and drops non-positive
        // values.
        proficiency.clear();
        CompoundTag points = tag.getCompound("active_skill_proficiency");
        for (String id : points.getAllKeys()) {
            proficiency(id, points.getInt(id));
        }
    }
}
