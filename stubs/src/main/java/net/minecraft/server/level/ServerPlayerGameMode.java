// Stand-in for Minecraft's ServerPlayerGameMode: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private final GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** Breaks the block as the player would: the break event first, then the block goes and, out of creative, drops. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem();
        if (!level.removeBlock(pos, false)) return false;
        if (gameModeForPlayer != GameType.CREATIVE) Block.dropResources(state, level, pos, blockEntity, player, tool);
        return true;
    }
}
