/*
 * Captures a wolf with the Containment perk and releases it where the player looks. The wolf codex
 * gets points by killing wolves, one point goes to the perk, and an interact event with a diamond
 * in hand captures a wounded wolf. ContainmentWorld's store then holds slot 0 for the player, with
 * its entity, record, capture operation and the store revision. A release request must carry the
 * current revision: the test sends a stale one first and sees no wolf come back.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;

import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.inventory.ContainmentEscrow;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData;
import com.dalbenia.edenpower.inventory.ContainmentLedger;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentWorld;
import com.dalbenia.edenpower.network.CContainmentReleasePayload;
import com.dalbenia.edenpower.network.SpendPointPacket;
import com.dalbenia.example.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainmentTest {
    /**
     * The codex data, the perk spending and the containment slots are all keyed by this id.
     */
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    /**
     * Places the new wolf with TestHost.ahead(p, w, 2), relative to where the player faces.
     */
    private static Wolf wolf(ServerPlayer p) {
        Wolf w = new Wolf(EntityType.WOLF, p.serverLevel());
        TestHost.ahead(p, w, 2);
        return w;
    }

    @Test
    void aCapturedWolfIsReleasedWhereThePlayerAims() {
        ServerPlayer p = t.host.player;
        // A pitch of 30 tilts the view down, so the aim for the release meets the glass floor laid
        // below.
        p.moveTo(0.5, 1, 0.5, 0, 30);
        while (CodexPlayerStore.get(p).getData(WOLF).remainingPoints() < 1) wolf(p).hurt(p.damageSources().playerAttack(p), 1000);
        t.fromClient(new SpendPointPacket(WOLF, PerkRegistry.CONTAINMENT.getId()));
        t.tick(20);
        Wolf w = wolf(p);
        // The capture is tried on a wolf at 1 health with a diamond in the main hand.
        w.setHealth(1);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, w));
        assertTrue(w.isRemoved());
        assertTrue(p.getMainHandItem().isEmpty()); // the diamond is the fee
        var store = ContainmentWorld.get(t.host.server).store();
        var slot = store.index().slot(p.getUUID(), WOLF.toString(), 0);
        // The escrow receipt for the capture operation must be committed on the player's
        // attachment.
        assertEquals(ContainmentEscrow.State.COMMITTED,
                p.getData(ContainmentEscrowData.DATA).snapshot().receipt(slot.captureOperation()).state());
        // A glass floor at y 0 over x -3..3 and z -3..5 gives the release a surface, so the wolf
        // should stand at y 1.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 5; z++) p.serverLevel().setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.GLASS.defaultBlockState());
        t.tick(40);
        // One revision behind the store is stale, and no entity appears.
        t.fromClient(new CContainmentReleasePayload(WOLF, 0, slot.entity(), slot.record(), store.revision() - 1, UUID.randomUUID()));
        t.tick(40);
        assertNull(p.serverLevel().getEntity(slot.entity())); // what the client saw is out of date
        // The current revision passes, and the wolf comes back with the same entity UUID as the
        // slot.
        t.fromClient(new CContainmentReleasePayload(WOLF, 0, slot.entity(), slot.record(), store.revision(), UUID.randomUUID()));
        t.tick(40);
        // Back on the glass the player looks at. Confirming the release on disk goes through the
        // ContainmentLevelAccessor mixin, which this host does not apply, so the record stays pending.
        Entity back = p.serverLevel().getEntity(slot.entity());
        assertInstanceOf(Wolf.class, back);
        assertEquals(1, back.getY(), 0.05);
        assertNotEquals(ContainmentLedger.Phase.STORED, store.index().slot(p.getUUID(), WOLF.toString(), 0).phase());
    }
}
