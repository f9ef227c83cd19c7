/*
 * Implementation side of IdentityApi; IdentityApi only calls it after checking that the player,
 * the listener and any identity id are present.
 */
package com.dalbenia.edenpower.api.identity;

import net.minecraft.server.level.ServerPlayer;

public interface IdentityQuery {
    boolean hasIdentity(ServerPlayer player);

    String identity(ServerPlayer player);

    int proficiencyPoints(ServerPlayer player, String identityId);

    int proficiencyLevel(ServerPlayer player);

    int spentSkillPoints(ServerPlayer player);

    void addListener(IdentityApi.Listener listener);

    void removeListener(IdentityApi.Listener listener);
}
