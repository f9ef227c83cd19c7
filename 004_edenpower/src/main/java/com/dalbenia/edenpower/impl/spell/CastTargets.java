/*
 * Resolves entity targets for spells. initial builds the start-of-cast target from a
 * client-suggested entity id, which it checks on the server before handing it to the aim resolver
 * and then to the skill's own final selection. locked re-finds the entity stored in a
 * ChannelSession each time it is asked, and returns null once that entity is gone or elsewhere.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** 施法起手目标与引导继续用的候选目标解析。 */
public final class CastTargets {
    /** 施法请求/持续状态中表示“当前无实体锁定”的哨兵。 */
    public static final int NO_TARGET = 0;

    private CastTargets() {
    }

    public static @Nullable Entity initial(ServerPlayer player, ActiveSkill definition, int level, int clientTargetId) {
        if (player == null || definition == null || player.level() == null) return null;
        double range = ActiveSkillTargetingHelper.rangeOrDefault(definition.targetRange(level));
        Entity clientTarget = null;
        // The client id is only a hint and is kept only if it exists in the player's own level and
        // the skill accepts it.
        if (clientTargetId != NO_TARGET) {
            Entity found = player.level().getEntity(clientTargetId);
            if (found != null && found.level() == player.level() && definition.acceptsCastTarget(player, found)) {
                clientTarget = found;
            }
        }
        // clientTarget may be null here, and the same acceptance test is passed for any other
        // candidate.
        Entity aimed = ActiveSkillTargetingHelper.resolveTarget(player, clientTarget, range, candidate ->
                definition.acceptsCastTarget(player, candidate));
        return definition.selectCastTarget(player, aimed);
    }

    public static @Nullable Entity locked(ServerPlayer player, ChannelSession state) {
        // A session started in another dimension never yields a target, so the lookup is skipped.
        if (state.targetEntityId == NO_TARGET || !state.dimension.equals(player.level().dimension())) return null;
        Entity found = player.serverLevel().getEntity(state.targetEntityId);
        // The UUID comparison confirms the integer id still belongs to the entity originally
        // locked, not to some other entity now holding it.
        return found != null && found.isAlive() && !found.isRemoved()
                && found.level() == player.level() && found.getUUID().equals(state.targetUuid) ? found : null;
    }
}
