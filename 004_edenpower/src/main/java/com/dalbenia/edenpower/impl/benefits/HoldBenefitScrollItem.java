/*
 * Shared hold-to-use state machine for scrolls: the server records a use when holding starts and
 * grants the benefit only when the full use time passes with nothing changed. begin stores a Use
 * entry in a static per-player map. tick, releaseUsing and finishUsingItem each remove it, and
 * finishUsingItem checks it again before consuming one scroll and calling the subclass's
 * applyBenefit. Subclasses hook in through canStart, canComplete, applyBenefit and settleBenefit.
 * On the client no record is kept and the use animation simply starts.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 所有长按功德卷的共同状态机：开始使用时记录状态，长按完整时间后才结算。
 */
public abstract class HoldBenefitScrollItem extends BenefitScrollItem {

    /**
     * The use length in ticks; finishUsingItem accepts a completion once USE_TICKS - 1 game ticks
     * have passed.
     */
    public static final int USE_TICKS = 32;

    protected record UseContext(BenefitDefinitions.Snapshot config, BlockHitResult target, InteractionHand hand) {}

    /**
     * One recorded use: the exact stack object and hand, a copy of the stack taken at start to
     * detect later changes, the selected hotbar slot, the dimension, the start game time and the
     * use context.
     */
    private record Use(HoldBenefitScrollItem owner,
                       ItemStack stack,
                       ItemStack image,
                       InteractionHand hand,
                       int slot,
                       ResourceKey<Level> dimension,
                       long start,
                       UseContext context) {}

    /**
     * Keyed by player object identity, with at most one pending use per player.
     */
    private static final Map<ServerPlayer, Use> USING = new IdentityHashMap<>();

    protected HoldBenefitScrollItem(String identity, Item.Properties properties) {
        super(identity, properties);
    }

    @Override
    public final int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public final UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public final InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return begin(level, player, hand, null);
    }

    @Override
    public final InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockHitResult target = new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
                context.getClickedPos(), context.isInside());
        // Clicking a block stores the hit as the target in the use context, while use in the air
        // passes null.
        return begin(context.getLevel(), player, context.getHand(), target).getResult();
    }

    private InteractionResultHolder<ItemStack> begin(Level level, Player player, InteractionHand hand, BlockHitResult target) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() != this || stack.isEmpty() || player.isSpectator() || !player.isAlive()) {
            return InteractionResultHolder.fail(stack);
        }
        if (player instanceof ServerPlayer server) {
            Use previous = USING.get(server);
            // A still-valid use in progress blocks a new one; otherwise any stale record is
            // dropped just below before a new one is made.
            if (previous != null && server.isUsingItem() && valid(server, previous)) {
                // 仍在进行中的使用：同一次握持的重复请求照常消耗，其余请求失败。
                return previous.owner() == this && previous.stack() == stack && previous.hand() == hand
                        ? InteractionResultHolder.consume(stack)
                        : InteractionResultHolder.fail(stack);
            }
            clear(server);
            BenefitDefinitions.Snapshot config = BenefitDefinitions.current();
            // This config snapshot is stored in the context and reused at completion; later
            // changes reach this use only through the enabledForUse check in valid.
            if (!enabled(config) || PlayerFormatGuard.rejected(server)) {
                return InteractionResultHolder.fail(stack);
            }
            UseContext context = new UseContext(config, target, hand);
            if (!canStart(server, context)) {
                return InteractionResultHolder.fail(stack);
            }
            PlayerFormatGuard.requireWritable(server);
            USING.put(server, new Use(this, stack, stack.copy(), hand, player.getInventory().selected,
                    level.dimension(), level.getGameTime(), context));
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    protected boolean canStart(ServerPlayer player, UseContext context) {
        return true;
    }

    protected boolean canComplete(ServerPlayer player, UseContext context) {
        return true;
    }

    protected abstract void applyBenefit(ServerPlayer player, UseContext context);

    protected void settleBenefit(ServerPlayer player, UseContext context, Runnable consume) {
        consume.run();
        applyBenefit(player, context);
    }

    /**
     * Every condition must hold: the player is alive and not spectating, the scroll is still
     * enabled for the stored config, and the dimension and hand are the same. The same stack
     * object must still be in that hand, main-hand use must keep the same hotbar slot, and the
     * stack must still match the copy taken at start in item, count and components.
     */
    private static boolean valid(ServerPlayer player, Use use) {
        return use != null
                && player.isAlive()
                && !player.isSpectator()
                && !PlayerFormatGuard.rejected(player)
                && use.owner().enabledForUse(use.context().config())
                && player.level().dimension().equals(use.dimension())
                && player.getUsedItemHand() == use.hand()
                && player.getItemInHand(use.hand()) == use.stack()
                && (use.hand() != InteractionHand.MAIN_HAND || player.getInventory().selected == use.slot())
                && ItemStack.matches(use.stack(), use.image());
    }

    public static void tick(ServerPlayer player) {
        Use use = USING.get(player);
        // Cancels the recorded use and stops the player's item use as soon as the player is no
        // longer using an item or any validity check fails.
        if (use != null && (!player.isUsingItem() || !valid(player, use))) {
            clear(player);
            player.stopUsingItem();
        }
    }

    public static void clear(ServerPlayer player) {
        USING.remove(player);
    }

    public static void clearAll() {
        USING.clear();
    }

    @Override
    public final void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingDuration) {
        if (entity instanceof ServerPlayer player) {
            Use use = USING.get(player);
            // Clears only when the released stack is the recorded one, so releasing some other
            // item leaves the record alone.
            if (use != null && use.owner() == this && use.stack() == stack) {
                clear(player);
            }
        }
    }

    @Override
    public final ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return stack;
        }
        Use use = USING.get(player);
        if (use == null || use.owner() != this || use.stack() != stack) {
            return stack;
        }
        // The record is removed before the checks, so a finish that fails cannot be retried with
        // the same record.
        clear(player);
        if (!player.isUsingItem() || !valid(player, use) || level != player.level()
                || level.getGameTime() - use.start() < USE_TICKS - 1L
                || !canComplete(player, use.context())) {
            return stack;
        }
        PlayerFormatGuard.requireWritable(player);
        // The flag lets the consume callback run only once, so a settleBenefit override that calls
        // it twice still takes a single scroll; creative players lose none.
        boolean[] consumed = {false};
        settleBenefit(player, use.context(), () -> {
            if (consumed[0]) {
                return;
            }
            consumed[0] = true;
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        });
        return stack;
    }

    @Override
    public final void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
    }
}
