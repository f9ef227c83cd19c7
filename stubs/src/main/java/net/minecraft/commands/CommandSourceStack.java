// Stand-in for Minecraft's CommandSourceStack: only the members this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with what permission level; replies go to its CommandSource. */
public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public CommandSourceStack withSource(CommandSource newSource) {
        return new CommandSourceStack(newSource, worldPosition, level, permissionLevel, textName, displayName, server, entity);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return worldPosition; }
    public Component getDisplayName() { return displayName; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * broadcastToAdmins is ignored here; in Minecraft, when it is true, the message also goes to
     * operators if the game rules allow it.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}
