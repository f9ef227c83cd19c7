/*
 * Fills the Years Amber box and the Cosmic Sleeve in one server run and reads them back from a
 * second run on the same game directory. The first run adds 1000 SP and takes both skills through
 * skill actions. It opens the Years Amber menu and quick-moves an iron pickaxe and seven emeralds
 * out of the inventory, and closing the TestHost ends that run. ExampleServer.join then opens the
 * same directory, and slot 0 of each box is read from the new player object.
 */
package com.dalbenia.example.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.edenpower.network.COpenYearsAmberPayload;
import com.dalbenia.example.ExampleServer;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the Years Amber box and the Cosmic Sleeve hold comes back when the world is opened again (see RestartTest). */
class BoxesRestartTest {
    @Test
    void theBoxesKeepTheirContentsAcrossARestart(@TempDir Path game) throws Exception {
        try (TestHost t = new TestHost(game)) {
            ServerPlayer p = t.host.player;
            SpManager.addSP(p, 1000, false);
            t.fromClient(new CActionSkillPayload("years_amber", 0));
            t.fromClient(new CActionSkillPayload("cosmic_sleeve", 0));
            // The box menu must be open here, because the quick moves below go through
            // p.containerMenu.
            t.fromClient(new COpenYearsAmberPayload());
            p.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
            p.getInventory().setItem(1, new ItemStack(Items.EMERALD, 7));
            // Quick moves from menu slots 45 and 46. The empty-inventory check after them means
            // both stacks must have left the inventory.
            p.containerMenu.clicked(45, 0, ClickType.QUICK_MOVE, p); // the tool goes into the box
            p.containerMenu.clicked(46, 0, ClickType.QUICK_MOVE, p); // anything else into the sleeve
            assertTrue(p.getInventory().isEmpty());
        }

        // Opens the same game directory after the first host has closed, so only what was saved
        // can show up here.
        ExampleServer again = ExampleServer.join(game, System.out);
        assertTrue(YearsAmberEffect.box(again.player).getItem(0).is(Items.IRON_PICKAXE));
        ItemStack sleeve = CosmicSleeveEffect.box(again.player).getItem(0);
        // The sleeve must hold all 7 emeralds in one stack; the failure message prints the stack
        // found.
        assertTrue(sleeve.is(Items.EMERALD) && sleeve.getCount() == 7, sleeve::toString);
        again.stop();
    }
}
