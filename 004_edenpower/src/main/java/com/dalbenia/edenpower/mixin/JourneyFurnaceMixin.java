/*
 * Watches smelting in furnaces owned by players and records journey nodes E06 and E07 when
 * JourneyFurnaceCycle reports a finished cycle. The serverTick wrapper looks up the owner through
 * FurnaceOwnershipData. It captures cooking progress, input, cast epoch and binding before the
 * vanilla tick and compares them with the state after it. The burn hook sets a per-furnace flag
 * that the wrapper reads after that same tick. Observation happens only on ticks flagged through
 * edenpower$extraTick or while a cycle is already pending.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.journey.JourneyFurnaceAccess;
import com.dalbenia.edenpower.impl.journey.JourneyFurnaceCycle;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.data.FurnaceOwnershipData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class JourneyFurnaceMixin implements JourneyFurnaceAccess {
    /**
     * Vanilla cooking progress, read before and after the wrapped tick so the cycle sees how far
     * it moved.
     */
    @Shadow int cookingProgress;
    @Unique private final JourneyFurnaceCycle edenpower$cycle = new JourneyFurnaceCycle();
    @Unique private boolean edenpower$extra;
    /**
     * Set by the burn hook when a recipe produced output during the current wrapped tick, and
     * reset to false before each observed tick.
     */
    @Unique private boolean edenpower$produced;
    /**
     * Copy of the input slot after the last observed tick, kept only while a cycle is pending, so
     * the next tick can tell whether the input was swapped.
     */
    @Unique private ItemStack edenpower$input = ItemStack.EMPTY;

    /**
     * Stored as given and read by the serverTick wrapper, both to decide whether to observe and as
     * an argument to the cycle.
     */
    @Override public void edenpower$extraTick(boolean extra) { edenpower$extra = extra; }

    /**
     * 观察玩家所属熔炉的 serverTick；一轮熔炼在归属与施法周期不变的情况下完成时，
     * 记录旅程节点 E06 与 E07。出错或条件不满足时清空进行中的周期。
     */
    @WrapMethod(method = "serverTick")
    private static void edenpower$observeTick(Level level, BlockPos pos, BlockState state,
            AbstractFurnaceBlockEntity furnace, Operation<Void> original) {
        JourneyFurnaceMixin evidence = (JourneyFurnaceMixin) (Object) furnace;
        // Client levels, and furnaces with neither an extra tick nor a pending cycle, skip every
        // lookup and just run the vanilla tick.
        if (!(level instanceof ServerLevel serverLevel) || (!evidence.edenpower$extra && !evidence.edenpower$cycle.pending())) {
            original.call(level, pos, state, furnace);
            return;
        }
        String key = SmeltingSpeedEffect.encode(level.dimension().location(), pos);
        FurnaceOwnershipData owners = FurnaceOwnershipData.get(serverLevel.getServer());
        UUID uuid = owners.owner(key);
        ServerPlayer player = uuid == null ? null : serverLevel.getServer().getPlayerList().getPlayer(uuid);
        // With no online owner, lost ownership or E07 already done, the pending cycle and the
        // input snapshot are dropped so nothing carries into a later tick. The tick then runs
        // unobserved.
        if (player == null || !JourneyLifeService.ownsFurnace(player, key)
                || ((JourneyData) player.getData(JourneyData.DATA)).completed(JourneyNode.E07)) {
            evidence.edenpower$cycle.clear();
            evidence.edenpower$input = ItemStack.EMPTY;
            original.call(level, pos, state, furnace);
            return;
        }
        // Epoch, binding, progress and input match are all captured before the vanilla tick so the
        // state after it can be compared against them.
        int epoch = JourneyService.castEpoch(player);
        Object binding = owners.journeyBinding(key);
        int before = evidence.cookingProgress;
        boolean sameInput = ItemStack.isSameItemSameComponents(evidence.edenpower$input, furnace.getItem(0));
        evidence.edenpower$produced = false;
        try {
            original.call(level, pos, state, furnace);
            // The tick counts only if ownership, cast epoch and binding are unchanged, with the
            // binding compared by reference. Otherwise the cycle receives a null player.
            boolean legal = JourneyLifeService.ownsFurnace(player, key)
                    && JourneyService.castEpoch(player) == epoch && owners.journeyBinding(key) == binding;
            if (evidence.edenpower$cycle.tick(legal ? player : null, binding, epoch, evidence.edenpower$extra,
                    before, evidence.cookingProgress, sameInput, evidence.edenpower$produced)) {
                JourneyService.record(player, JourneyNode.E06);
                JourneyService.record(player, JourneyNode.E07);
            }
            // The snapshot is refreshed only while a cycle stays pending, so the next tick's
            // sameInput test compares against this tick's input.
            evidence.edenpower$input = evidence.edenpower$cycle.pending() ? furnace.getItem(0).copy() : ItemStack.EMPTY;
        } catch (RuntimeException | Error failure) {
            evidence.edenpower$cycle.clear();
            evidence.edenpower$input = ItemStack.EMPTY;
            throw failure;
        }
    }

    @Inject(method = "burn", at = @At("RETURN"))
    private static void edenpower$completedRecipe(RegistryAccess access, RecipeHolder<?> recipe, NonNullList<ItemStack> items,
            int maxStackSize, AbstractFurnaceBlockEntity furnace, CallbackInfoReturnable<Boolean> cir) {
        // Only a true return marks production. The serverTick wrapper reads the flag once the
        // vanilla tick returns.
        if (cir.getReturnValueZ()) ((JourneyFurnaceMixin) (Object) furnace).edenpower$produced = true;
    }
}
