// Stand-in for Minecraft's ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import java.util.OptionalInt;

/** A player on the server: its connection, game mode and stats; chat it gets goes down its connection to its client. */
public class ServerPlayer extends Player implements CommandSource {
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
    private int lastSentExp = -1, lastSentLevel = -1;

    /** After each tick the client is told the experience when it changed. */
    @Override
    public void tick() {
        super.tick();
        if (connection != null && (totalExperience != lastSentExp || experienceLevel != lastSentLevel)) {
            lastSentExp = totalExperience;
            lastSentLevel = experienceLevel;
            connection.send(new ClientboundSetExperiencePacket(experienceProgress, totalExperience, experienceLevel));
        }
    }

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

    /** The open menu is told it is closed (it hands back what the cursor holds), then the inventory menu is open again. */
    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Takes over from the player object it replaces at respawn what a death keeps: the attachments
     * marked copyOnDeath, and under keepInventory the inventory and experience.
     */
    public void restoreFrom(ServerPlayer that) {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, that.getInventory().getItem(i));
            getInventory().selected = that.getInventory().selected;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        CompoundTag saved = that.saveWithoutId(new CompoundTag()).getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.copyOnDeath()) copyData(type, saved.get(key));
        }
    }

    private <T> void copyData(AttachmentType<T> type, Tag saved) {
        setData(type, type.read(this, saved, registryAccess()));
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
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** Shown as system messages are: over the hotbar when actionBar is set, else in the chat. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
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
