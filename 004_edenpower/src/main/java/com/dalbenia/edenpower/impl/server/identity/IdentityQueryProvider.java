/*
 * Answers IdentityApi queries about a player's identity, proficiency and spent skill points, and
 * sends change events out to registered listeners. Every query first checks that it runs on the
 * server thread and that the player object is the one held by the player list. When either check
 * fails it returns a neutral value (empty string, 0 or false) instead of throwing. Listeners live
 * in one static copy-on-write list shared by all instances.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.api.identity.IdentityApi;
import com.dalbenia.edenpower.api.identity.IdentityQuery;
import com.dalbenia.edenpower.identity.ProficiencyCurve;
import com.dalbenia.edenpower.impl.identity.IdentityData;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;

public final class IdentityQueryProvider implements IdentityQuery {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static so that events fired through the static changed method reach listeners added through
     * any provider instance.
     */
    private static final CopyOnWriteArrayList<IdentityApi.Listener> LISTENERS = new CopyOnWriteArrayList<>();

    @Override
    public boolean hasIdentity(ServerPlayer player) {
        return !identity(player).isEmpty();
    }

    @Override
    public String identity(ServerPlayer player) {
        IdentityData data = loadedIdentity(player);
        if (data == null) {
            return "";
        }
        String identity = data.getProfession();
        // A null or blank stored profession becomes the empty string, which hasIdentity reads as
        // no identity.
        return identity == null || identity.isBlank() ? "" : identity;
    }

    @Override
    public int proficiencyPoints(ServerPlayer player, String identityId) {
        IdentityData data = loadedIdentity(player);
        // 未加载的玩家或空身份一律按 0 处理。
        return data == null || identityId == null || identityId.isBlank() ? 0
                : Math.max(0, data.getProfessionProficiency(identityId));
    }

    @Override
    public int proficiencyLevel(ServerPlayer player) {
        IdentityData data = loadedIdentity(player);
        // Reports the highest level across all stored identities, not only the current one; points
        // that map to levels 2 and 5 give 5.
        return data == null ? 0 : highestProficiencyLevel(data.getProfessionProficiencyMap());
    }

    @Override
    public int spentSkillPoints(ServerPlayer player) {
        if (!loaded(player)) {
            return 0;
        }
        // A failing reader or a negative result becomes 0, the failure is logged as a warning, and
        // this query never throws.
        try {
            return Math.max(0, IdentitySkillPoints.spent(player));
        } catch (RuntimeException failure) {
            LOGGER.warn("读取已花费技能点失败，按 0 处理；player={}", player.getUUID(), failure);
            return 0;
        }
    }

    @Override
    public void addListener(IdentityApi.Listener listener) {
        if (listener == null) {
            return;
        }
        // addIfAbsent keeps a listener from being registered twice, so it is called at most once
        // per event.
        LISTENERS.addIfAbsent(listener);
    }

    @Override
    public void removeListener(IdentityApi.Listener listener) {
        if (listener == null) {
            return;
        }
        LISTENERS.remove(listener);
    }

    public static void changed(ServerPlayer player, IdentityApi.Change change, String identity) {
        if (player == null || change == null) {
            return;
        }
        String detail = identity == null ? "" : identity;
        // Iterates a snapshot of the list, so a listener that removes itself during onChanged does
        // not disturb this loop.
        for (IdentityApi.Listener listener : LISTENERS) {
            if (listener == null) {
                continue;
            }
            // Throwable is caught for each listener, so one failing listener is logged and the
            // remaining ones still run.
            try {
                listener.onChanged(player, change, detail);
            } catch (Throwable failure) {
                LOGGER.warn("身份监听器异常，已隔离；change={} detail={} listener={}",
                        change, detail, listener, failure);
            }
        }
    }

    public static int highestProficiencyLevel(Map<String, Integer> points) {
        if (points == null) {
            return 0;
        }
        // A null or empty map gives 0, and null point values are skipped.
        int highest = 0;
        for (Integer entry : points.values()) {
            if (entry == null) {
                continue;
            }
            int level = ProficiencyCurve.DEFAULT.levelFor(entry);
            if (level > highest) {
                highest = level;
            }
        }
        return highest;
    }

    private static IdentityData loadedIdentity(ServerPlayer player) {
        if (!loaded(player)) {
            return null;
        }
        // getExistingDataOrNull does not create the attachment, so a player with no stored
        // identity data reads as null rather than gaining default data.
        return player.getExistingDataOrNull(IdentityData.DATA);
    }

    /**
     * 仅在服务端主线程上、且玩家确实在线于该服务器时视为已装载。
     */
    private static boolean loaded(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        if (server == null || !server.isSameThread()) {
            return false;
        }
        PlayerList players = server.getPlayerList();
        // Comparing references rejects an outdated ServerPlayer object for the same UUID, such as
        // one replaced on respawn.
        return players != null && players.getPlayer(player.getUUID()) == player;
    }
}
