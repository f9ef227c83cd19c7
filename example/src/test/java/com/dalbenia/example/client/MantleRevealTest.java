/*
 * Starts the host inside its one test and places iron ore with dirt on top in the client level. It
 * then uses a mantle scroll from p's main hand and, after 60 ticks, expects the scroll used up and
 * the reveal to list the ore but not the dirt.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.client.render.mantle.ClientMantleReveal;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The miner's mantle scroll: the server starts the reveal, the client scans its own blocks for ores. */
class MantleRevealTest {
    @TempDir static Path dir;

    @Test void theMantleScrollRevealsTheOresAroundThePlayer() throws Exception {
        ClientHost.start(dir);
        var p = ClientHost.host.player;
        BlockPos ore = p.blockPosition().offset(3, -2, 0), dirt = ore.above();
        // Blocks are set only in the client level, the one the reveal scans.
        Minecraft.getInstance().level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        Minecraft.getInstance().level.setBlock(dirt, Blocks.DIRT.defaultBlockState(), 3);
        ItemStack scroll = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("eden_power", "mantle_scroll")));
        p.setItemInHand(InteractionHand.MAIN_HAND, scroll);
        scroll.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        ClientHost.tick(60);
        assertTrue(scroll.isEmpty());
        // The reveal stores positions as packed BlockPos longs.
        assertTrue(ClientMantleReveal.positions().contains(ore.asLong()));
        assertFalse(ClientMantleReveal.positions().contains(dirt.asLong()));
    }
}
