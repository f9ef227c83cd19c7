/*
 * Raises active-skill proficiency on the server by two paths. awardProficiency adds 1 point to a
 * named skill, and awardScroll adds 50 points to a randomly chosen eligible skill. Both run
 * ActiveSkillProgress.proficiency to get the new level and points, write them into the player's
 * SpellData straight away, and queue their level facts, client projection and (for the first path)
 * messages through SpellProgressionEffects.afterCommit. syncProficiency sends a full snapshot of
 * every skill's points. Each method first asserts it is on the server thread.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellFacts;
import com.dalbenia.edenpower.impl.spell.SpellProgressionEffects;
import com.dalbenia.edenpower.impl.spell.SpellProgressionSync;
import com.dalbenia.edenpower.spell.SpellDefinitions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 主动技能熟练度进阶。
 * <p>
 * 熟练度奖励与卷轴奖励两条升级路径，落地效果经 {@code afterCommit} 延迟执行。
 */
public final class SpellProgression {

    private SpellProgression() {
    }

    /** 为指定主动技能增加 1 点熟练度，必要时升级。 */
    public static void awardProficiency(ServerPlayer player, String skillId) {
        if (player == null) {
            return;
        }
        ServerThreadAccess.require(player);
        // Resolves the given id to a definition. From here on the definition's own getID() is used
        // for every data access and effect.
        SkillView definition = SpellUnlockService.definition(skillId);
        if (definition == null) {
            return;
        }
        String id = definition.getID();
        SpellData data = player.getData(SpellData.DATA);
        int level = data.getSkillLevel(id);
        int max = definition.getMaximumLevel();
        // A skill at level 0, meaning not learned, or already at maximum gains nothing and its
        // stored points stay untouched.
        if (level <= 0 || level >= max) {
            return;
        }
        if (!data.isActiveSkillUnlocked(id)) {
            return;
        }
        // The sinks are fetched now and captured by the deferred lambdas below, which use these
        // instances when they run.
        SpellProgressionSync.Sink projection = SpellProgressionSync.sink();
        SpellFacts.Sink facts = SpellFacts.sink();
        // The new total is the old points plus one, widened to long. The returned state gives the
        // level and points to store.
        ActiveSkillProgress.State state = ActiveSkillProgress.proficiency(level, max,
                data.getActiveSkillProficiency(id) + 1L);
        data.setActiveSkillProficiency(id, state.proficiency());
        data.setSkillLevel(id, state.level());
        // The level fact and the level-up message are queued only when the level rose. The
        // proficiency projection and the training fact are queued on every award.
        if (state.level() > level) {
            SpellProgressionEffects.afterCommit(player, id, "等级事实", () -> SkillStateService.get()
                    .publishLevel(player, id, level, state.level()));
            SpellProgressionEffects.afterCommit(player, id, "升级提示", () -> player.displayClientMessage(
                    Component.translatable("gui.eden_power.active_skill.level_up",
                            Component.translatable(definition.getDisplayName()), state.level()),
                    true));
        }
        SpellProgressionEffects.afterCommit(player, id, "熟练度投影",
                () -> projection.proficiency(player, id, state.proficiency()));
        SpellProgressionEffects.afterCommit(player, id, "训练事实",
                () -> facts.trained(player, id, level, state.level()));
    }

    /** 魔力卷轴：随机已学技，至多 50 点熟练度，升级溢出舍弃。 */
    public static void awardScroll(ServerPlayer player) {
        ServerThreadAccess.require(player);
        SpellData data = player.getData(SpellData.DATA);
        // Eligibility matches awardProficiency: the definition exists, the skill is unlocked, and
        // its level is at least 1 and below maximum. Sorting gives the candidates a fixed order,
        // so the random index does not depend on the iteration order of SpellDefinitions.ids().
        List<String> candidates = SpellDefinitions.ids().stream()
                .sorted()
                .filter(id -> {
                    SkillView definition = SpellUnlockService.definition(id);
                    return definition != null && data.isActiveSkillUnlocked(id) && data.getSkillLevel(id) > 0
                            && data.getSkillLevel(id) < definition.getMaximumLevel();
                })
                .toList();
        if (candidates.isEmpty()) {
            return;
        }
        // Uses a uniform pick from the player's own random source.
        String chosen = candidates.get(player.getRandom().nextInt(candidates.size()));
        SkillView definition = SpellUnlockService.definition(chosen);
        int oldLevel = data.getSkillLevel(chosen);
        ActiveSkillProgress.State state = ActiveSkillProgress.proficiency(oldLevel, definition.getMaximumLevel(),
                data.getActiveSkillProficiency(chosen) + 50L);
        data.setActiveSkillProficiency(chosen, state.proficiency());
        data.setSkillLevel(chosen, state.level());
        // Unlike awardProficiency, a scroll level-up queues no level-up message and no training
        // fact.
        if (state.level() > oldLevel) {
            SpellProgressionEffects.afterCommit(player, chosen, "等级事实", () -> SkillStateService.get()
                    .publishLevel(player, chosen, oldLevel, state.level()));
        }
        SpellProgressionEffects.afterCommit(player, chosen, "熟练度投影",
                () -> SpellProgressionSync.sink().proficiency(player, chosen, state.proficiency()));
        // This message is shown immediately rather than through afterCommit, so it appears before
        // any queued effect runs.
        player.displayClientMessage(Component.literal("魔力卷轴：")
                .append(Component.translatable(definition.getDisplayName()))
                .append("获得最多50点熟练度，满级溢出舍弃"), true);
    }

    /** 向客户端同步全部主动技能的熟练度。 */
    public static void syncProficiency(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ServerThreadAccess.require(player);
        SpellData data = player.getData(SpellData.DATA);
        // Collects one entry per defined id, including zeros. Map.copyOf then sends an
        // unmodifiable snapshot.
        Map<String, Integer> projection = new LinkedHashMap<>();
        for (String id : SpellDefinitions.ids()) {
            projection.put(id, data.getActiveSkillProficiency(id));
        }
        SpellProgressionSync.sink().proficiencies(player, Map.copyOf(projection));
    }
}
