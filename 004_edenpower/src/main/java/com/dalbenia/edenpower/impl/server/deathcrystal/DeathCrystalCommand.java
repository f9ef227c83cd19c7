/*
 * Builds the "crystal" command tree for listing, viewing and restoring a player's death backups,
 * which are read from DeathCrystalArchive as compound records with id, time, dimension, pos,
 * items, restored and crystal keys. Each handler opens the player's archive itself and sends its
 * replies through the command source. I/O and runtime errors are caught in each handler and passed
 * to error, so a handler returns 1 on success and 0 on any failure. Restore spawns a replacement
 * DeathCrystalEntity with the record's original crystal UUID, and it marks the record restored
 * only after the spawn succeeds.
 */
package com.dalbenia.edenpower.impl.server.deathcrystal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** 死亡备份查询与管理员补发。 */
public final class DeathCrystalCommand {
    // 按服务器时区显示死亡时间。
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * Item stacks shown per page in show; for example, 30 stacks give ceilDiv(30, 12) = 3 pages,
     * and page 3 shows indices 24 to 29.
     */
    private static final int PAGE_SIZE = 12;

    private DeathCrystalCommand() {}

    /** 玩家只能查看自己的备份；OP 可查看指定玩家的备份列表，并补发备份中的原物品。 */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // The list and show branches without a player argument act on the executor, so
        // getPlayerOrException fails them for non-player sources. The player argument of list and
        // the whole restore branch need permission level 2. Restore without the trailing confirm
        // only prints a warning and returns 0, so nothing is spawned.
        return Commands.literal("crystal")
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(s -> s.hasPermission(2))
                                .executes(c -> list(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("show")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(c -> show(c.getSource(), c.getSource().getPlayerOrException(),
                                        LongArgumentType.getLong(c, "id"), 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(c -> show(c.getSource(), c.getSource().getPlayerOrException(),
                                                LongArgumentType.getLong(c, "id"),
                                                IntegerArgumentType.getInteger(c, "page"))))))
                .then(Commands.literal("restore").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("id", LongArgumentType.longArg(1))
                                        .executes(c -> fail(c.getSource(), "请先核对玩家背包和死亡地点；确认原物品已丢失后，在命令末尾加 confirm 补发。"))
                                        .then(Commands.literal("confirm")
                                                .executes(c -> restore(c.getSource(),
                                                        EntityArgument.getPlayer(c, "player"),
                                                        LongArgumentType.getLong(c, "id")))))));
    }

    private static int list(CommandSourceStack source, ServerPlayer player) {
        try {
            ListTag entries = DeathCrystalArchive.open(player).records();
            source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + "的灵魂水晶死亡备份：" + entries.size() + "/3"), false);
            for (Tag tag : entries) {
                CompoundTag record = (CompoundTag) tag;
                long id = record.getLong("id");
                // The pos value is a packed long decoded by BlockPos.of. The count is the number
                // of stack entries, not the total item count. Restored records stay in the list
                // with a marker.
                MutableComponent line = Component.literal("#" + id + "  "
                        + TIME.format(Instant.ofEpochMilli(record.getLong("time"))) + "  "
                        + record.getString("dimension") + " (" + BlockPos.of(record.getLong("pos")).toShortString() + ")  "
                        + record.getList("items", Tag.TAG_COMPOUND).size() + " 组"
                        + (record.getBoolean("restored") ? "  已补发" : ""));
                // The link is added only when the viewer is the listed player, because show always
                // reads the executor's own archive. An operator viewing someone else's list would
                // otherwise open their own records.
                if (source.getEntity() == player) {
                    line.append(Component.literal("  [看物品]").withStyle(s -> s.withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/edenpower crystal show " + id))));
                }
                source.sendSuccess(() -> line, false);
            }
            return 1;
        } catch (IOException | RuntimeException e) {
            return error(source, player, e);
        }
    }

    private static int show(CommandSourceStack source, ServerPlayer player, long id, int page) {
        try {
            CompoundTag record = DeathCrystalArchive.open(player).find(id);
            if (record == null) return fail(source, "没有这条死亡备份。");
            ListTag items = record.getList("items", Tag.TAG_COMPOUND);
            // An empty items list gives 0 pages, so every requested page, which is at least 1 from
            // the argument type, fails with "0 pages".
            int pages = Math.ceilDiv(items.size(), PAGE_SIZE);
            if (page > pages) return fail(source, "页码超出范围，共 " + pages + " 页。");
            source.sendSuccess(() -> Component.literal("死亡备份 #" + id + "，第 " + page + "/" + pages + " 页"), false);
            int start = (page - 1) * PAGE_SIZE;
            // Math.min cuts the last page short; with 30 stacks, page 3 stops at index 29.
            for (int i = start; i < Math.min(items.size(), start + PAGE_SIZE); i++) {
                // 只解码当前页的物品。
                ItemStack stack = decode(player, items.getCompound(i));
                source.sendSuccess(() -> Component.empty().append(stack.getHoverName()).append(" × " + stack.getCount()), false);
            }
            // The next-page link appears only before the last page.
            if (page < pages) {
                source.sendSuccess(() -> Component.literal("[下一页]").withStyle(s -> s.withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/edenpower crystal show " + id + " " + (page + 1)))), false);
            }
            return 1;
        } catch (IOException | RuntimeException e) {
            return error(source, player, e);
        }
    }

    private static int restore(CommandSourceStack source, ServerPlayer player, long id) {
        try {
            DeathCrystalArchive archive = DeathCrystalArchive.open(player);
            CompoundTag record = archive.find(id);
            if (record == null) return fail(source, "没有这条死亡备份，请重新查看列表。");
            // Records that are already restored are refused, so this command spawns at most one
            // replacement per backup.
            if (record.getBoolean("restored")) return fail(source, "这条备份已经补发过。");
            // The crystal is placed at the player's position, so a dead or spectating target would
            // receive it in the wrong place.
            if (!player.isAlive() || player.isSpectator()) return fail(source, "请等玩家重生并退出旁观模式后再补发。");
            UUID uuid = record.getUUID("crystal");
            // 原水晶仍在任一已加载维度中时不补发。
            for (ServerLevel level : player.server.getAllLevels()) {
                // getEntity only finds entities in loaded chunks, so an original crystal in an
                // unloaded chunk does not stop a restore.
                if (level.getEntity(uuid) != null) return fail(source, "原水晶仍在已加载区块中，请先回死亡地点领取。");
            }
            ArrayList<ItemStack> items = new ArrayList<>();
            // decode throws on any unreadable or empty stack. A single bad entry sends the whole
            // restore to the error branch instead of restoring a partial set.
            for (Tag tag : record.getList("items", Tag.TAG_COMPOUND)) items.add(decode(player, (CompoundTag) tag));
            if (items.isEmpty()) return fail(source, "备份没有可恢复的物品。");
            DeathCrystalEntity crystal = new DeathCrystalEntity(DeathCrystalRegistry.DEATH_CRYSTAL.get(), player.serverLevel());
            // The new crystal reuses the UUID that the loop above searched for.
            crystal.setUUID(uuid);
            crystal.setOwner(player.getUUID(), player.getGameProfile().getName());
            crystal.setItems(items);
            // The lifetime restarts in full; for example, a setting of 10 minutes gives 10 × 60 ×
            // 20 = 12000 ticks.
            crystal.setRemaining(DeathCrystalConfig.lifetimeTicks());
            // The crystal spawns one block above the player's feet.
            crystal.setPos(player.getX(), player.getY() + 1.0D, player.getZ());
            // A failed spawn leaves the archive untouched, so the same command can be retried.
            if (!player.serverLevel().addFreshEntity(crystal)) return fail(source, "补发水晶生成失败，备份未消耗。");
            try {
                archive.markRestored(id);
            } catch (IOException | RuntimeException e) {
                crystal.discard(); // 未能持久标记时撤销已生成实体，交由报错分支记录。
                // The rethrow reaches the outer catch, which logs the error and reports failure.
                throw e;
            }
            // Passing true also sends the message to other operators through the command system's
            // feedback rules.
            source.sendSuccess(() -> Component.literal("已在 " + player.getGameProfile().getName() + " 身边补发死亡备份 #" + id + " 的水晶。"), true);
            return 1;
        } catch (IOException | RuntimeException e) {
            return error(source, player, e);
        }
    }

    /**
     * ItemStack.parse returns an Optional. An empty result or an empty stack becomes an
     * IOException that names the entry's id string.
     */
    private static ItemStack decode(ServerPlayer player, CompoundTag tag) throws IOException {
        return ItemStack.parse(player.registryAccess(), tag).filter(stack -> !stack.isEmpty())
                .orElseThrow(() -> new IOException("无法读取备份中的物品：" + tag.getString("id")));
    }

    private static int error(CommandSourceStack source, ServerPlayer player, Exception e) {
        // The exception is passed as the extra last argument, so the logger records its stack
        // trace next to the player's UUID.
        LogUtils.getLogger().error("处理灵魂水晶备份失败：{}", player.getUUID(), e);
        return fail(source, "处理灵魂水晶备份失败，请管理员检查服务端日志。");
    }

    /**
     * A return value of 0 tells Brigadier the command did not succeed.
     */
    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
