// Stand-in for Minecraft's ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.fml.loading.FMLEnvironment;
import org.slf4j.Logger;

import java.util.OptionalInt;

/** A player on the server: its connection, game mode and stats; chat it gets is logged as a client would show it. */
public class ServerPlayer extends Player implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    private Entity camera = this;
    private int containerCounter;

    /** The provider's menu becomes the open one. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // An integrated server's own client opens it too.
        if (FMLEnvironment.dist.isClient()) MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /** No bed or anchor is ever set here, so a player respawns at the overworld's spawn. */
    public BlockPos getRespawnPosition() { return null; }
    public ResourceKey<Level> getRespawnDimension() { return Level.OVERWORLD; }
    public Entity getCamera() { return camera; }
    public void setCamera(Entity entity) { camera = entity == null ? this : entity; }

    /** True once the player has left the server. */
    public boolean hasDisconnected() {
        return connection != null && !connection.getConnection().isConnected();
    }
    public ServerStatsCounter getStats() { return stats; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        LOGGER.info("[{}] [{}] {}", getGameProfile().getName(), overlay ? "ACTION BAR" : "CHAT", message.getString());
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getGameProfile().getName(), getDisplayName(), server, this);
    }

    /** A player moves itself between levels; it is not copied as other entities are. */
    @Override
    public Entity changeDimension(DimensionTransition t) {
        if (isRemoved()) return null;
        if (t.newLevel() != level()) {
            serverLevel().detach(this);
            t.newLevel().addFreshEntity(this);
        }
        moveTo(t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        setDeltaMovement(t.speed());
        t.postDimensionTransition().onTransition(this);
        return this;
    }
}
