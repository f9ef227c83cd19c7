/*
 * On the client only, turns a false result from Player.hasCorrectToolForDrops into true when
 * YearsAmberClientCache yields a borrowable tool for the block. A true result is never lowered.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.YearsAmberClientCache;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 客户端掉落判定的随身借用：原版判定不可掉落时，若 {@link YearsAmberClientCache}
 * 找到可借用的工具，则在 {@link Player#hasCorrectToolForDrops} 的返回处改为可掉落。
 * 仅作用于客户端。
 */
@Mixin(Player.class)
public abstract class YearsAmberClientHarvestMixin {
    @Inject(
        method = "hasCorrectToolForDrops(Lnet/minecraft/world/level/block/state/BlockState;)Z",
        at = @At("RETURN"),
        cancellable = true
    )
    private void edenpower$borrowYearsAmberHarvest(
        BlockState state,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // A null state or an already-true result returns at once. The cache is queried only when
        // the answer could change.
        if (state == null || cir.getReturnValueZ()) {
            return;
        }
        Player self = (Player)(Object)this;
        // Server-side players are left to the server logic in YearsAmberDestroyMixin.
        if (!self.level().isClientSide) {
            return;
        }
        ItemStack borrowed =
            YearsAmberClientCache.find(self, state);
        // An empty stack means there is nothing to borrow, so the vanilla false stands.
        if (!borrowed.isEmpty()) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }
}
