/*
 * Exercises utility skills against one shared host: the Years Amber tool box, the Cosmic Sleeve,
 * furnace binding for smelting speed, and the Twist of Fate loot bonus. Each test calls Play.learn
 * with a skill id and a level. It then acts through client payloads sent with fromClient, menu
 * clicks, or a RightClickBlock event posted straight on the NeoForge bus. Results are read back
 * from the box containers, FurnaceOwnershipData, or the chest's own container. The tests share one
 * player, so a test that changes state the others depend on, such as the shift key, restores it.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;

import com.dalbenia.edenpower.impl.server.data.FurnaceOwnershipData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.menu.YearsAmberMenu;
import com.dalbenia.edenpower.network.*;
import com.dalbenia.example.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxesAndFurnaceTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    @Test
    void yearsAmberOpensAndStoresOnlyTools() {
        ServerPlayer p = t.host.player;
        // Level 2 opens two box slots, 0 and 1; the refusal at box slot 2 below depends on this.
        Play.learn(t, "years_amber", 2);
        t.fromClient(new COpenYearsAmberPayload());
        YearsAmberMenu menu = assertInstanceOf(YearsAmberMenu.class, p.containerMenu);
        // Menu slots: the box 0-8, the sleeve 9-17, the inventory 18-44, the hotbar 45-53.
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND));
        p.getInventory().setItem(1, new ItemStack(Items.DIAMOND_SWORD));
        // Hotbar menu slot 45 is inventory index 0, the diamond. Clicking box slot 0 with it is
        // refused, so it stays on the cursor.
        menu.clicked(45, 0, ClickType.PICKUP, p);
        menu.clicked(0, 0, ClickType.PICKUP, p);
        assertTrue(menu.getCarried().is(Items.DIAMOND), "not a tool");
        // The diamond goes back to slot 45, and the sword is picked up from slot 46 (inventory
        // index 1). Box slot 2 is past the unlocked two and refuses it.
        menu.clicked(45, 0, ClickType.PICKUP, p);
        menu.clicked(46, 0, ClickType.PICKUP, p);
        menu.clicked(2, 0, ClickType.PICKUP, p);
        assertTrue(menu.getCarried().is(Items.DIAMOND_SWORD), "only 2 slots at level 2");
        // Box slot 1 is unlocked and the sword is a tool, so it goes in and the cursor empties.
        menu.clicked(1, 0, ClickType.PICKUP, p);
        assertTrue(YearsAmberEffect.box(p).getItem(1).is(Items.DIAMOND_SWORD));
        assertTrue(menu.getCarried().isEmpty());
        menu.clicked(1, 0, ClickType.QUICK_MOVE, p); // shift-click takes it back out
        assertTrue(YearsAmberEffect.box(p).getItem(1).isEmpty());
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(Items.DIAMOND_SWORD)));
        // A worn-out pickaxe clicked into the box, 17 emeralds left on the cursor: closing hands them back and locks the tool.
        ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
        // One point of durability left makes the pickaxe worn out, and on close it is locked in
        // the box.
        worn.setDamageValue(worn.getMaxDamage() - 1);
        // The stacks are set on the cursor directly, and the click goes to whatever menu is open;
        // closing must hand the cursor stack back to the inventory.
        p.containerMenu.setCarried(worn);
        p.containerMenu.clicked(0, 0, ClickType.PICKUP, p);
        p.containerMenu.setCarried(new ItemStack(Items.EMERALD, 17));
        p.closeContainer();
        // Closing falls back to the player's own inventory menu.
        assertSame(p.inventoryMenu, p.containerMenu);
        assertEquals(17, p.getInventory().items.stream().filter(s -> s.is(Items.EMERALD)).mapToInt(ItemStack::getCount).sum());
        assertTrue(YearsAmberEffect.box(p).isToolLocked(0));
    }

    @Test
    void yearsAmberExchangeIntoANearlyFullInventoryMakesNoItems() {
        ServerPlayer p = t.host.player;
        Play.learn(t, "years_amber", 2);
        // Every one of the 36 main slots is then filled with full netherrack stacks. Slot 9 is
        // overwritten with 60 emeralds, leaving exactly 4 places for emeralds.
        p.getInventory().clearContent();
        YearsAmberEffect.box(p).setItem(1, new ItemStack(Items.IRON_PICKAXE));
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.NETHERRACK, 64));
        p.getInventory().setItem(9, new ItemStack(Items.EMERALD, 60));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.EMERALD, 10));
        // Exchanging box slot 1 needs the 10 offhand emeralds moved into the inventory. Only 4
        // fit, so slot 9 reaches 64, 6 stay in hand and the pickaxe is not taken out: 10 = 4 + 6.
        t.fromClient(new CYearsAmberEquipPayload(1, true));
        // Four emeralds fit; the other six stay in the hand and the pickaxe stays in the box.
        assertEquals(64, p.getInventory().getItem(9).getCount());
        assertEquals(6, p.getOffhandItem().getCount());
        assertTrue(YearsAmberEffect.box(p).getItem(1).is(Items.IRON_PICKAXE));
    }

    @Test
    void cosmicSleeveSwapsAnyStackWithTheHand() {
        ServerPlayer p = t.host.player;
        Play.learn(t, "cosmic_sleeve", 1);
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.EMERALD, 7));
        t.fromClient(new CCosmicSleeveEquipPayload(1, true));
        assertTrue(CosmicSleeveEffect.box(p).getItem(1).isEmpty()); // slot 1 is not unlocked
        // Slot 0 is unlocked at level 1 and takes the 7 emeralds; this box is not limited to
        // tools.
        t.fromClient(new CCosmicSleeveEquipPayload(0, true));
        assertEquals(7, CosmicSleeveEffect.box(p).getItem(0).getCount());
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.LEAD));
        // The second exchange swaps: the lead goes into slot 0 and the emeralds come back to the
        // hand.
        t.fromClient(new CCosmicSleeveEquipPayload(0, true));
        assertTrue(p.getOffhandItem().is(Items.EMERALD));
        assertTrue(CosmicSleeveEffect.box(p).getItem(0).is(Items.LEAD));
    }

    @Test
    void sneakRightClickBindsAFurnaceUntilItIsBroken() {
        ServerPlayer p = t.host.player;
        BlockPos pos = new BlockPos(5, 0, 5);
        // The block is glass, with an anonymous AbstractFurnaceBlockEntity set into the level at
        // the same position. Its BlockEntityType has no factory and no valid blocks, since it is
        // only placed directly.
        p.serverLevel().setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
        p.serverLevel().setBlockEntity(new AbstractFurnaceBlockEntity(new BlockEntityType<>(null, Set.of(), null), pos,
                Blocks.GLASS.defaultBlockState()) {});
        FurnaceOwnershipData owners = FurnaceOwnershipData.get(t.host.server);
        // The ownership key is built from the dimension and the position, the same way the effect
        // keys its bindings.
        String id = SmeltingSpeedEffect.encode(p.level().dimension().location(), pos);
        // Binding takes a sneaking right click, so shift stays down until the end of the test.
        p.setShiftKeyDown(true);
        rightClick(p, pos);
        assertNull(owners.owner(id)); // no skill
        Play.learn(t, "smelting_speed", 1);
        rightClick(p, pos);
        assertEquals(p.getUUID(), owners.owner(id));
        // A resync request between clicks leaves the binding in place, and the next click still
        // toggles it.
        t.fromClient(new CFurnaceResyncPayload());
        rightClick(p, pos);
        assertNull(owners.owner(id)); // a second click unbinds
        // Binding again and then breaking the block must clear the owner.
        rightClick(p, pos);
        p.gameMode.destroyBlock(pos);
        assertNull(owners.owner(id));
        // The player is shared with the other tests, so sneaking is turned off again.
        p.setShiftKeyDown(false);
    }

    @Test
    void twistOfFateAddsToAFreshLootChestOnce() {
        ServerPlayer p = t.host.player;
        BlockPos pos = new BlockPos(7, 0, 5);
        // This three-slot container backs the chest's menu, so the loot bonus can be read straight
        // from it.
        SimpleContainer chest = new SimpleContainer(3);
        chest.setItem(0, new ItemStack(Items.EMERALD, 20));
        RandomizableContainerBlockEntity be = new RandomizableContainerBlockEntity(new BlockEntityType<>(null, Set.of(), null), pos,
                Blocks.GLASS.defaultBlockState()) {
            @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
                return new AbstractContainerMenu(null, id) {
                    { for (int i = 0; i < 3; i++) addSlot(new Slot(chest, i, 0, 0)); }
                    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
                    @Override public boolean stillValid(Player player) { return true; }
                };
            }
        };
        // Giving the block entity a loot table makes it a fresh loot chest.
        be.setLootTable(ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("loot_table")), ResourceLocation.withDefaultNamespace("chests/test")));
        p.serverLevel().setBlockEntity(be);
        Play.learn(t, "twist_of_fate", 1);
        // The chest is opened twice: 20 emeralds plus 10 % at level 1 gives 22. A second bonus
        // would show as a higher count.
        for (int open = 0; open < 2; open++) {
            // Each opening first posts the right-click event, then opens the menu, ticks twice and
            // closes.
            rightClick(p, pos);
            p.openMenu(new SimpleMenuProvider(be::createMenu, Component.empty()));
            t.tick(2);
            p.closeContainer();
        }
        assertEquals(22, chest.getItem(0).getCount()); // +10 % at level 1, and only on the first opening
    }

    /**
     * Posts only the Forge event, with a hit on the top face at the block's centre. Handlers on
     * the NeoForge bus see it, but no vanilla block use runs.
     */
    private static void rightClick(ServerPlayer p, BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
