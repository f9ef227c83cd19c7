/*
 * Binds SkillStateAccess to the player's two data attachments. Each skill id is looked up in
 * SkillCatalog and routed to SpellData when its owner is SPELL, and to AbilityData otherwise.
 * Reads go through a per-player View record created by View::new and writes go through a Commands
 * instance. List queries merge both stores, with ability entries first.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateAccess;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.spell.SpellData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Routes skill state reads and commands to spell or ability data by the skill's owner. */
public final class PlayerStateComposition {
    private PlayerStateComposition() {}
    private static boolean spell(String id) {
        // An id that the catalog does not know yields null and is treated as not a spell, so it is
        // routed to AbilityData.
        Skill definition = SkillCatalog.get().getSkill(id);
        return definition != null && definition.getOwner() == SkillOwner.SPELL;
    }
    public static void install() {
        SkillStateAccess.bind(View::new, new SkillStateAccess.Commands() {
            @Override public void level(ServerPlayer player, String id, int level) {
                if (spell(id)) player.getData(SpellData.DATA).setSkillLevel(id, level);
                else player.getData(AbilityData.DATA).setSkillLevel(id, level);
                // Level and enabled changes invalidate the player's KeepsakeData after the write;
                // bookmark triggers do not invalidate it.
                player.getData(KeepsakeData.DATA).invalidate();
            }
            @Override public void enabled(ServerPlayer player, String id, boolean enabled) {
                if (spell(id)) player.getData(SpellData.DATA).setSkillEnabled(id, enabled);
                else player.getData(AbilityData.DATA).setSkillEnabled(id, enabled);
                player.getData(KeepsakeData.DATA).invalidate();
            }
            @Override public void bookmark(ServerPlayer player, String id) {
                if (spell(id)) player.getData(SpellData.DATA).triggerBookmark(id);
                else player.getData(AbilityData.DATA).triggerBookmark(id);
            }
        });
    }

    private record View(ServerPlayer player) implements SkillStateAccess.View {
        @Override public int getSkillLevel(String id) {
            return spell(id) ? player.getData(SpellData.DATA).getSkillLevel(id)
                    : player.getData(AbilityData.DATA).getSkillLevel(id);
        }
        @Override public boolean isSkillEnabled(String id) {
            return spell(id) ? player.getData(SpellData.DATA).isSkillEnabled(id)
                    : player.getData(AbilityData.DATA).isSkillEnabled(id);
        }
        @Override public boolean canEnableSkill(String id) {
            // Non-spell skills always report true here; only spell skills consult
            // SpellData.canEnableSkill.
            return !spell(id) || player.getData(SpellData.DATA).canEnableSkill(id);
        }
        @Override public boolean isBookmarked(String id) {
            return spell(id) ? player.getData(SpellData.DATA).isBookmarked(id)
                    : player.getData(AbilityData.DATA).isBookmarked(id);
        }
        @Override public List<String> getOwnedSkillIds() {
            return combined(player.getData(AbilityData.DATA).getOwnedSkillIds(),
                    player.getData(SpellData.DATA).getOwnedSkillIds());
        }
        @Override public List<String> getDisabledSkillIds() {
            return combined(player.getData(AbilityData.DATA).getDisabledSkillIds(),
                    player.getData(SpellData.DATA).getDisabledSkillIds());
        }
        @Override public List<String> getBookmarks() {
            return combined(player.getData(AbilityData.DATA).getBookmarks(),
                    player.getData(SpellData.DATA).getBookmarks());
        }
        /**
         * When one side is empty, the other list is returned exactly as the data gave it, without
         * a copy. Otherwise both are copied into a new unmodifiable list; for example, ability [a,
         * b] and spell [c] give [a, b, c]. An id held by both stores appears twice.
         */
        private static List<String> combined(List<String> first, List<String> second) {
            if (first.isEmpty()) return second;
            if (second.isEmpty()) return first;
            // Sized to hold both lists, so the two addAll calls never grow the buffer before
            // List.copyOf makes the result unmodifiable.
            List<String> result = new ArrayList<>(first.size() + second.size());
            result.addAll(first);
            result.addAll(second);
            return List.copyOf(result);
        }
    }
}
