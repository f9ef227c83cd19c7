// Stand-in for Minecraft's EntitySelector: only the members this project calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which players a command names: a player name, a UUID, or @s (the source), @p (the nearest),
 * @a (all) or @r (one at random).
 */
public class EntitySelector {
    private final String playerName;
    private final UUID uuid;
    private final char kind;

    public EntitySelector(String playerName, UUID uuid, char kind) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.kind = kind;
    }

    public boolean includesMultiple() {
        return kind == 'a';
    }

    /**
     * No permission check is made here; Minecraft refuses @ selectors for a source below
     * permission level 2.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (p != null) found.add(p);
        } else if (uuid != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) found.add(p);
        } else if (kind == 's') {
            if (source.getPlayer() != null) found.add(source.getPlayer());
        } else if (kind == 'p') {
            all.stream().min(java.util.Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).ifPresent(found::add);
        } else if (kind == 'r') {
            if (!all.isEmpty()) found.add(all.get(source.getLevel().getRandom().nextInt(all.size())));
        } else {
            found.addAll(all);
        }
        return found;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }
}
