/*
 * Forwards identity change events to the listeners held by IdentityQueryProvider, tagging each one
 * with a change kind. install registers a provider with IdentityApi. The three notifiers are
 * called by the manager and proficiency code after the stored state has changed.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.dalbenia.edenpower.api.identity.IdentityApi;

import net.minecraft.server.level.ServerPlayer;

public final class IdentityChanges {
    private IdentityChanges() {
    }

    public static void install() {
        IdentityApi.install(new IdentityQueryProvider());
    }

    public static void identityChanged(ServerPlayer player, String identityId) {
        IdentityQueryProvider.changed(player, IdentityApi.Change.IDENTITY, identityId);
    }

    public static void proficiencyChanged(ServerPlayer player, String identityId) {
        IdentityQueryProvider.changed(player, IdentityApi.Change.PROFICIENCY, identityId);
    }

    public static void skillPointsChanged(ServerPlayer player) {
        // Skill points are not tied to one identity, so the detail passed on is empty.
        IdentityQueryProvider.changed(player, IdentityApi.Change.SKILL_POINTS, "");
    }
}
