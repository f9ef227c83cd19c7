/*
 * A held scroll that picks a feast pool at random when finished, then picks one food from that
 * pool and gives the player three of it. Starting is refused with an action-bar message while
 * there are no feast pools. Whatever does not fit in the inventory is dropped as item entities at
 * the player's position, and a refused spawn is logged and reported to the player.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.dalbenia.edenpower.Edenpower;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FeastScrollItem extends HoldBenefitScrollItem {

    public FeastScrollItem(Item.Properties properties) {
        super("chef", properties);
    }

    @Override
    protected boolean canStart(ServerPlayer player, UseContext context) {
        if (!context.config().pools().foods().empty()) {
            return true;
        }
        player.displayClientMessage(Component.literal("没有可用的大餐奖池"), true);
        return false;
    }

    @Override
    protected void applyBenefit(ServerPlayer player, UseContext context) {
        RandomSource random = player.getRandom();
        BenefitPools.Pool<Item> pool = context.config().pools().foods().choose(random);
        Item food = pool.choose(random);

        // The three items are handed out in stacks capped at the food's max stack size: a food
        // that stacks to 64 gives one stack of 3, and a food that stacks to 1 takes three passes.
        int remaining = 3;
        while (remaining > 0) {
            int count = Math.min(remaining, food.getDefaultInstance().getMaxStackSize());
            ItemStack stack = new ItemStack(food, count);
            remaining -= count;
            // Inventory.add takes what fits out of the stack itself, so whatever is left in it
            // afterwards is the overflow to drop.
            player.getInventory().add(stack);
            if (stack.isEmpty()) {
                continue;
            }
            ItemEntity entity = new ItemEntity(player.level(),
                    player.getX(), player.getY(), player.getZ(), stack);
            entity.setDefaultPickUpDelay();
            if (!player.serverLevel().addFreshEntity(entity)) {
                Edenpower.LOGGER.error("珍馐掉落被拦截：玩家 {}，物品 {}", player.getUUID(), stack);
                player.displayClientMessage(Component.literal("珍馐的剩余物品掉落被拦截，请联系管理员核对日志"), false);
            }
        }

        // Pushes the changed inventory contents out to the client once, after all stacks are
        // handed out.
        player.containerMenu.broadcastChanges();
    }
}
