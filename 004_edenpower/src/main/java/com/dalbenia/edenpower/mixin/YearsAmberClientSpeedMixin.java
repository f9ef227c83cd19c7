/*
 * Client counterpart of YearsAmberSpeedMixin. The borrowable tool comes from
 * YearsAmberClientCache, but the speed uses the same YearsAmberBorrow.substitutedSpeed
 * calculation. The returned mining speed can rise but never fall.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.YearsAmberClientCache;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberBorrow;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 客户端 {@link Inventory#getDestroySpeed} 的随身借用：若 {@link YearsAmberClientCache}
 * 找到可借用的工具，则计算借用工具的速度，仅在其高于原返回值时替换返回值。
 * 仅作用于客户端。
 */
@Mixin(Inventory.class)
public abstract class YearsAmberClientSpeedMixin {
    @Inject(
        method = "getDestroySpeed",
        at = @At("RETURN"),
        cancellable = true
    )
    private void edenpower$borrowYearsAmberSpeed(
        BlockState state,
        CallbackInfoReturnable<Float> cir
    ) {
        Player owner = ((Inventory)(Object)this).player;
        // Skips an inventory with no player, a null block state, or a server-side level.
        if (owner == null || state == null || !owner.level().isClientSide) {
            return;
        }
        ItemStack borrowed =
            YearsAmberClientCache.find(owner, state);
        if (borrowed.isEmpty()) {
            return;
        }
        // substitutedSpeed is given the borrowed tool, the item currently in the main hand, and
        // the block.
        float speed = YearsAmberBorrow
            .substitutedSpeed(borrowed, owner.getMainHandItem(), state);
        // The comparison is strict. With an original of 1.0 and a borrowed speed of 8.0 the result
        // becomes 8.0. With an original of 12.0, or an equal value, the original stays.
        if (speed > cir.getReturnValueF()) {
            cir.setReturnValue(speed);
        }
    }
}
