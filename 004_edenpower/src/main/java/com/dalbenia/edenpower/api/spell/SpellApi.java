/*
 * Read-only spell queries: unlock state comes from SpellUnlockService and proficiency from the
 * player's attached SpellData. Both are guarded by ServerThreadAccess and a non-blank spell id.
 */
package com.dalbenia.edenpower.api.spell;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.spell.SpellData;

import net.minecraft.server.level.ServerPlayer;

/** 法术 API, 只读查询, 供跨模组做法术门槛判定. */
public final class SpellApi {
    private SpellApi() {
    }

    /** 该法术是否已解锁. */
    public static boolean unlocked(final ServerPlayer player, final String spellId) {
        if (spellId == null || spellId.isBlank() || !ServerThreadAccess.available(player)) return false;
        return SpellUnlockService.isUnlocked(player, spellId);
    }

    /** 该法术熟练度, 无数据时为零. */
    public static int proficiency(final ServerPlayer player, final String spellId) {
        if (spellId == null || spellId.isBlank() || !ServerThreadAccess.available(player)) return 0;
        // getExistingDataOrNull reads without creating the attachment, so a player who has none
        // reports 0.
        final SpellData data = player.getExistingDataOrNull(
                SpellData.DATA);
        return data == null ? 0 : data.getActiveSkillProficiency(spellId);
    }
}
