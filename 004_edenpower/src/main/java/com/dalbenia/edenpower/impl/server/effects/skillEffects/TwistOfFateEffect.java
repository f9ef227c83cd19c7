/*
 * When a player right-clicks a loot container with the main hand, this grants bonus loot. A
 * container counts if it, or the other half of its double chest, still has a loot table. The grant
 * runs on the next server tick, after the menu is open. It claims a per-player key in
 * WorldAbilityData so each chest pays out once. It adds loot_multiplier percent of each original
 * stack, first topping up matching stacks and then filling shuffled empty slots. It sends the
 * changed slot indices to the client for highlighting. If nothing could be placed, the claim is
 * released.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.data.WorldAbilityData;
import com.dalbenia.edenpower.network.SContainerHighlightPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 命运扭转：掠夺加成（服务端）。玩家右击仍带战利品表的容器时，
 * 在容器打开后的下一 tick 按 loot_multiplier 百分比追加箱内每种原有物品的数量。
 *
 * <ul>
 *   <li><b>加成只通过 Slot API 写入</b>：优先合并到已有同种物品堆，其余放入随机空格。</li>
 *   <li><b>装不进箱子的部分不发放</b>：只向玩家提示箱子已满。</li>
 * </ul>
 *
 * 判定"新鲜箱子"：容器自身带 lootTable，或双联大箱的另一半带 lootTable。
 * 双联大箱两半共用同一个登记 key，同一箱子对同一玩家只发放一次。
 */
public class TwistOfFateEffect extends SkillBehavior {

    /** 每个玩家最多登记的"已发放加成"容器数。 */
    private static final int MAX_GRANTED_PER_PLAYER = 512;

    @Override
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event, ServerPlayer player, int lvl, SkillView skill) {
        ValueSet multipliers = skill.getValueSet("loot_multiplier");
        if (multipliers == null) return;
        // The right-click event can fire once per hand, so keeping only the main hand stops a
        // click from scheduling two grants.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (player.isSpectator()) return;
        net.minecraft.server.MinecraftServer server = player.getServer();
        if (server == null) return;
        // The percentage is read here and captured in the task, so the skill level at click time
        // applies.
        float bonusPercent = multipliers.getValue(lvl);
        BlockPos pos = event.getPos();
        BlockEntity be = player.level().getBlockEntity(pos);
        // Freshness must be checked at click time, because opening the chest fills it from the
        // loot table and clears the table.
        if (!isFreshLootContainer(be)) return;

        // 延迟一 tick：等容器菜单打开、战利品填充后再发放加成
        server.tell(new TickTask(server.getTickCount() + 1, () -> grantBonusLoot(player, pos, bonusPercent)));
    }

    private static void grantBonusLoot(ServerPlayer player, BlockPos pos, float bonusPercent) {
        // The task runs a tick later, so the player may have left or switched to spectator in the
        // meantime.
        if (player.hasDisconnected() || player.isSpectator()) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu == player.inventoryMenu) return; // 箱子没真正打开（被取消等）

        // 收集容器侧的 Slot，排除玩家背包
        List<Slot> containerSlots = new ArrayList<>();
        // Slots that belong to the player's own inventory are skipped, so only the chest side gets
        // a bonus.
        for (Slot slot : menu.slots) {
            if (slot.container != player.getInventory()) containerSlots.add(slot);
        }
        if (containerSlots.isEmpty()) return;

        // 先占位，防止同一箱子重复发放
        if (!markGranted(player, pos)) return;

        // 加成仅经 Slot API 写入：先进箱内已有同种堆，再进随机空格
        List<Slot> freeSlots = new ArrayList<>();
        for (Slot slot : containerSlots) {
            if (slot.getItem().isEmpty()) freeSlots.add(slot);
        }
        // Shuffling makes spilled bonus land in random empty slots instead of always the first
        // ones.
        java.util.Collections.shuffle(freeSlots);

        // Copies are taken before any write, so each bonus comes from the original counts. A stack
        // grown by an earlier entry does not inflate a later bonus. Two slots of the same item
        // each add their own bonus.
        List<ItemStack> baseLoot = new ArrayList<>();
        for (Slot slot : containerSlots) {
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) baseLoot.add(stack.copy());
        }
        java.util.LinkedHashSet<Integer> highlighted = new java.util.LinkedHashSet<>();
        int overflow = 0; // 箱子已满仍塞不下的加成总量

        for (ItemStack original : baseLoot) {
            // The fractional part becomes a chance of one extra item. Example: 5 items at 30%
            // gives 1.5, so the bonus is 1, and 2 with probability 0.5. 3 items at 20% gives 0.6,
            // so the bonus is 1 with a 60% chance and otherwise 0.
            float bonusF = original.getCount() * (bonusPercent / 100.0F);
            int bonus = (int) bonusF;
            if (player.getRandom().nextFloat() < (bonusF - bonus)) bonus++;
            if (bonus <= 0) continue;

            // 优先合并到箱内已有同种物品堆
            for (Slot slot : containerSlots) {
                if (bonus <= 0) break;
                ItemStack current = slot.getItem();
                if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, original)) continue;
                int room = slot.getMaxStackSize(current) - current.getCount();
                if (room <= 0) continue;
                int add = Math.min(bonus, room);
                // The stack is copied, grown and written back through Slot.set so the slot
                // registers the change, instead of being changed in place.
                ItemStack merged = current.copy();
                merged.grow(add);
                slot.set(merged);
                highlighted.add(slot.index);
                bonus -= add;
            }
            // 剩余部分放空格
            while (bonus > 0 && !freeSlots.isEmpty()) {
                Slot slot = freeSlots.removeFirst();
                int add = Math.min(bonus, slot.getMaxStackSize(original));
                // If the slot's limit for this item is 0, nothing is added and the slot is used up
                // without effect.
                if (add <= 0) continue;
                ItemStack bonusStack = original.copy();
                bonusStack.setCount(add);
                slot.set(bonusStack);
                highlighted.add(slot.index);
                bonus -= add;
            }
            // Whatever is left after both passes has nowhere to go and is only counted.
            overflow += bonus; // 箱子已全满：记为装不下的加成
        }

        if (highlighted.isEmpty()) {
            // 没有发放任何加成：取消登记，下次开箱可重试
            releaseGranted(player, pos);
            return;
        }
        // Slot changes are pushed to the client before the highlight payload, so the highlighted
        // indices match the new contents.
        menu.broadcastChanges();
        // The LinkedHashSet keeps each menu slot index once, in the order it was first changed.
        PacketDistributor.sendToPlayer(player, new SContainerHighlightPayload(
                menu.containerId, new ArrayList<>(highlighted)));
        if (overflow > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.twist_of_fate.chest_full"), false);
        }
    }

    /** 容器仍带 lootTable 即为新鲜；双联大箱额外检查另一半。 */
    private static boolean isFreshLootContainer(BlockEntity be) {
        if (hasLootTable(be)) return true; // 容器自身带战利品表
        // For the single-block case, the block's own loot table was already checked. Only a chest
        // half can fall back to its partner.
        if (be == null || !(be.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        BlockPos pos = be.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock)) return false;
        if (state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return false;
        Direction facing = ChestBlock.getConnectedDirection(state);
        if (facing == null) return false;
        // Example: a player opens the half that was already unpacked, and the other half still has
        // its table. The chest still counts as fresh.
        return hasLootTable(level.getBlockEntity(pos.relative(facing)));
    }

    private static boolean hasLootTable(BlockEntity be) {
        return be instanceof RandomizableContainerBlockEntity randomizable
                && randomizable.getLootTable() != null;
    }

    /** 标记"已对该容器发放加成"；返回 false 表示已发放过（去重）。 */
    private static boolean markGranted(ServerPlayer player, BlockPos pos) {
        WorldAbilityData data = player.getData(WorldAbilityData.DATA);
        return data.markLootGranted(keyOf(player, pos), MAX_GRANTED_PER_PLAYER);
    }

    /** 未发放任何加成时取消登记，下次再开箱可重试。 */
    private static void releaseGranted(ServerPlayer player, BlockPos pos) {
        player.getData(WorldAbilityData.DATA).releaseLootGranted(keyOf(player, pos));
    }

    // 双联大箱两半取 asLong 较小的一格作 key，保证同一箱子只发放一次
    private static String keyOf(ServerPlayer player, BlockPos pos) {
        // The key is the dimension id plus '@' plus the packed position. Because the position
        // comes from containerKeyPos, both halves of a double chest give the same key.
        return player.level().dimension().location() + "@" + containerKeyPos(player, pos).asLong();
    }

    private static BlockPos containerKeyPos(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock)) return pos;
        if (state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return pos;
        Direction facing = ChestBlock.getConnectedDirection(state);
        if (facing == null) return pos;
        BlockPos other = pos.relative(facing);
        // Example: if the partner's asLong() is smaller than this block's, the partner is used.
        // Clicking either half then resolves to that same block.
        return other.asLong() < pos.asLong() ? other : pos;
    }
}
