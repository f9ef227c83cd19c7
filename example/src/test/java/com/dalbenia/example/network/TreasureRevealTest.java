/*
 * Checks that using the treasure scroll on the server makes its client report the unopened loot
 * chests nearby. The client player is swapped for a LocalPlayer that records each
 * displayClientMessage text, keeping the old entity id. Four container block entities are placed:
 * two with a loot table in reach, one without a loot table, and one 40 blocks away. After the
 * scroll is used and 60 client ticks pass, the scroll stack must be used up and the recorded
 * messages must include the completion text with the count 2.
 */
package com.dalbenia.example.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.example.client.ClientHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tourist's treasure scroll: the server pages the unopened loot chests around the player to its client. */
class TreasureRevealTest {
    @TempDir static Path dir;

    /**
     * Builds a container block entity of the given type at pos, with a menu factory that returns
     * null. With loot true it gets the loot table chests/test; without it, it has no table and
     * counts as an already opened chest.
     */
    static RandomizableContainerBlockEntity chest(BlockEntityType<?> type, BlockPos pos, boolean loot) {
        RandomizableContainerBlockEntity be = new RandomizableContainerBlockEntity(type, pos, Blocks.GLASS.defaultBlockState()) {
            @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return null; }
        };
        if (loot) be.setLootTable(ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("loot_table")),
                ResourceLocation.withDefaultNamespace("chests/test")));
        return be;
    }

    @Test void theTreasureScrollShowsTheUnopenedLootChestsNearby() throws Exception {
        ClientHost.start(dir);
        Minecraft mc = Minecraft.getInstance();
        List<String> shown = new ArrayList<>();
        LocalPlayer client = mc.player;
        // The replacement client player shares the old one's connection and records message text
        // instead of showing it.
        mc.player = new LocalPlayer(mc.level, client.connection) {
            @Override public void displayClientMessage(Component message, boolean actionBar) { shown.add(message.getString()); }
        };
        // The replacement takes the id of the client player it replaces.
        mc.player.setId(client.getId());

        var p = ClientHost.host.player;
        // The type is registered as minecraft:chest with no valid blocks and null factory and data
        // type; the chests themselves are built by the helper.
        var type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("chest"),
                new BlockEntityType<>(null, Set.of(), null));
        p.serverLevel().setBlockEntity(chest(type, p.blockPosition().offset(5, 0, 3), true));
        p.serverLevel().setBlockEntity(chest(type, p.blockPosition().offset(-6, 1, 2), true));
        p.serverLevel().setBlockEntity(chest(type, p.blockPosition().offset(4, 0, -2), false)); // already opened
        // 40 blocks along x is beyond the scroll's reach, so this chest is not counted.
        p.serverLevel().setBlockEntity(chest(type, p.blockPosition().offset(40, 0, 0), true)); // out of reach
        ItemStack scroll = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("eden_power", "treasure_scroll")));
        p.setItemInHand(InteractionHand.MAIN_HAND, scroll);
        // The item's use runs directly on the server level with the scroll in the main hand.
        scroll.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        ClientHost.tick(60);
        // The scroll is consumed by the use, so the stack left in hand is empty.
        assertTrue(scroll.isEmpty());
        // Of the four chests, only the two in reach that still have a loot table are counted,
        // hence the 2 in the message.
        assertTrue(shown.contains("珍宝揭示完成：2个目标"), shown.toString());
    }
}
