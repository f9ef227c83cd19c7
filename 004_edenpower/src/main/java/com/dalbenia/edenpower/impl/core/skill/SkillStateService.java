/*
 * Applies player skill changes on the server main thread. setSkillLevel, toggleSkill and
 * bookmarkSkill each lowercase the id, ignore ids the server lookup doesn't know, and write
 * through SkillStateAccess.commands. They then mirror the change to the SkillProjection sink and,
 * for levels and toggles, report a SkillChange through SkillNotifications. Sink failures are only
 * logged, so the written state stays. Read helpers delegate to the bound View.
 */
package com.dalbenia.edenpower.impl.core.skill;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class SkillStateService {
    private static final SkillStateService INSTANCE = new SkillStateService();

    private SkillStateService() {}

    public static SkillStateService get() {
        return INSTANCE;
    }

    public void setSkillLevel(ServerPlayer player, String id, int level) {
        // Bad input is dropped before the thread check, so a null player or a level outside 0 to
        // 99 returns quietly even off the main thread.
        if (player == null || id == null || level < 0 || level > 99) {
            return;
        }
        ServerThreadAccess.require(player);
        id = id.toLowerCase(Locale.ROOT);
        SkillView skill = SkillValueLookup.serverSkill(id);
        if (skill == null) {
            return;
        }
        SkillStateAccess.View data = view(player);
        // Clamps to the skill's own maximum, e.g. 10 on a skill with maximum 5 stores 5;
        // Math.clamp throws if that maximum is negative.
        level = Math.clamp(level, 0, skill.getMaximumLevel());
        // Read before the write so the SkillChange can report both the old and new level.
        int old = data.getSkillLevel(id);
        SkillStateAccess.commands().level(player, id, level);
        // 0 级时自动恢复为启用状态。
        if (level == 0) {
            SkillStateAccess.commands().enabled(player, id, true);
        }
        publishLevel(player, id, old, level);
    }

    /**
     * Writes nothing itself and only syncs and notifies; it doesn't lowercase the id or clamp
     * levels, and SkillChange throws on a negative level.
     */
    public void publishLevel(ServerPlayer player, String id, int old, int level) {
        ServerThreadAccess.require(player);
        SkillStateAccess.View data = view(player);
        try {
            SkillProjection.sink().level(player, id, level);
        } catch (RuntimeException failure) {
            // 尽力同步失败不回滚权威提交。
            syncFailed(player, id, failure);
        }
        // Notification follows the sink step even when the sink failed.
        SkillNotifications.committed(
                new SkillChange(player, id, SkillChange.Kind.LEVEL, old, level, data.isSkillEnabled(id)));
    }

    public boolean toggleSkill(ServerPlayer player, String id) {
        if (player == null || id == null) {
            return false;
        }
        ServerThreadAccess.require(player);
        id = id.toLowerCase(Locale.ROOT);
        SkillView skill = SkillValueLookup.serverSkill(id);
        if (skill == null) {
            return false;
        }
        SkillStateAccess.View data = view(player);
        // A level-0 skill, or one the view says can't be enabled, returns false with nothing
        // written.
        if (data.getSkillLevel(id) <= 0 || !data.canEnableSkill(id)) {
            return false;
        }
        // The new flag negates the current one, so two calls restore the original state.
        boolean enabled = !data.isSkillEnabled(id);
        SkillStateAccess.commands().enabled(player, id, enabled);
        try {
            SkillProjection.sink().enabled(player, id, enabled);
        } catch (RuntimeException failure) {
            syncFailed(player, id, failure);
        }
        // Both levels are the current level, since a toggle leaves the level unchanged.
        SkillNotifications.committed(new SkillChange(
                player, id, SkillChange.Kind.TOGGLE, data.getSkillLevel(id), data.getSkillLevel(id), enabled));
        return true;
    }

    public void bookmarkSkill(ServerPlayer player, String id) {
        if (player == null || id == null) {
            return;
        }
        ServerThreadAccess.require(player);
        id = id.toLowerCase(Locale.ROOT);
        SkillView skill = SkillValueLookup.serverSkill(id);
        if (skill == null) {
            return;
        }
        SkillStateAccess.View data = view(player);
        // Computed before the command because the bookmark command takes no flag; bookmarks
        // publish no SkillChange.
        boolean value = !data.isBookmarked(id);
        SkillStateAccess.commands().bookmark(player, id);
        try {
            SkillProjection.sink().bookmark(player, id, value);
        } catch (RuntimeException failure) {
            syncFailed(player, id, failure);
        }
    }

    /**
     * SLF4J logs the trailing exception argument with its stack trace after filling the two
     * placeholders.
     */
    private static void syncFailed(ServerPlayer player, String id, RuntimeException failure) {
        LoggerFactory.getLogger(SkillStateService.class)
                .error(
                        "技能状态已提交但同步失败，继续服务器收尾；玩家={}，技能={}",
                        player.getUUID(),
                        id,
                        failure);
    }

    public SkillStateAccess.View view(ServerPlayer player) {
        return SkillStateAccess.view(player);
    }

    /**
     * Unlike the mutators, the readers don't lowercase the id or check the thread.
     */
    public int getPlayerSkillLevel(ServerPlayer player, String id) {
        return view(player).getSkillLevel(id);
    }

    public boolean isSkillEnabled(ServerPlayer player, String id) {
        // A null player counts as enabled, while getActiveSkillLevel gives 0 for a null player.
        return player == null || view(player).isSkillEnabled(id);
    }

    public int getActiveSkillLevel(ServerPlayer player, String id) {
        return player == null ? 0 : getActiveSkillLevel(view(player), id);
    }

    public int getActiveSkillLevel(SkillStateAccess.View data, String id) {
        // Stored level only while enabled, e.g. level 3 disabled gives 0.
        return data != null && data.isSkillEnabled(id) ? data.getSkillLevel(id) : 0;
    }

    public List<String> getPlayerOwnedSkillIds(ServerPlayer player) {
        // Leaves out owned ids the server lookup no longer resolves.
        return view(player).getOwnedSkillIds().stream()
                .filter(id -> SkillValueLookup.serverSkill(id) != null)
                .toList();
    }

    public boolean isSkillBookmarked(ServerPlayer player, String id) {
        return view(player).isBookmarked(id);
    }

    public List<String> getAllBookmarkIDs(ServerPlayer player) {
        return view(player).getBookmarks();
    }
}
