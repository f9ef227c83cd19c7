/*
 * Runs the pet features end to end on one shared TestHost. Each case spawns a wolf near the test
 * player, registers it by posting a sneak-click interact event, then sends pet requests through
 * PetClient and checks the result string of the last reply or the state kept in PetData. The host,
 * the player and the saved pet data live for the whole class, so pets and favourites left by one
 * case are still there in the next. Replies only arrive once the server has ticked, so every
 * request is followed by ticks before its replies are read.
 */
package com.dalbenia.example.pets;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.CPetWheelPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetData;
import com.dalbenia.edenpower.pet.client.PetClient;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Pets: registered by the owner's sneak-click, then driven from the client's pet requests. */
class PetTest {
    /**
     * Static so that the single host built in start keeps one game folder for all cases in the
     * class.
     */
    @TempDir static Path dir;
    static TestHost t;

    /**
     * Runs once before any case. The LIST request sent here goes through the same client path that
     * every later request uses.
     */
    @BeforeAll static void start() throws Exception {
        t = new TestHost(dir);
        FMLEnvironment.dist = Dist.CLIENT; // the replies reach the client's pet handlers
        t.fromClient(new CPetPayload(0, CPetPayload.LIST, CPetPayload.NONE));
    }

    /**
     * Runs once after all cases and shuts down the shared host.
     */
    @AfterAll static void stop() { t.close(); }

    /**
     * Looked up on every call rather than kept in a field, because
     * registeredPetsAreWrittenToDiskAndReadBack closes the data and then expects a new instance to
     * be read back.
     */
    static PetData data() { return PetData.get(t.host.server); }
    static UUID me() { return t.host.player.getUUID(); }

    /**
     * Builds a wolf with the given owner but does not register it. A random owner makes a stray
     * that the player's sneak-click must refuse.
     */
    static Wolf wolf(UUID owner) {
        var p = t.host.player;
        Wolf w = new Wolf(EntityType.WOLF, t.host.server.overworld());
        w.setOwnerUUID(owner);
        p.moveTo(p.getX() + 10, p.getY(), p.getZ(), 0, 30); // a fresh spot, looking at the wolf two blocks ahead
        TestHost.floor(p, 8);
        TestHost.ahead(p, w, 2);
        return w;
    }

    /**
     * Three ticks pass first. The event is then posted as a sneaking main-hand click, and whether
     * a handler cancelled it is the only sign that the pet was taken. Shift is cleared afterwards
     * so that later interactions are not sneaking.
     */
    static boolean sneakClick(Entity target) {
        t.tick(3);
        t.host.player.setShiftKeyDown(true);
        boolean taken = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(t.host.player, InteractionHand.MAIN_HAND, target)).isCanceled();
        t.host.player.setShiftKeyDown(false);
        return taken;
    }

    /**
     * Fails the case at once if the owner's click on a fresh wolf is not taken, so every user
     * starts from a registered pet.
     */
    static Wolf registered() {
        Wolf w = wolf(me());
        assertTrue(sneakClick(w));
        return w;
    }

    /** Sends a pet request from the client and returns the replies it got. */
    static List<SPetPayload> ask(int action, UUID id) {
        t.tick(3); // past the server's per-bucket cooldown
        List<SPetPayload> replies = new ArrayList<>();
        // The request call must return a positive value. Every reply that arrives is added to the
        // list through the callback, and the forty ticks that follow give the server time to
        // answer.
        assertTrue(PetClient.request(action, id, replies::add) > 0);
        t.tick(40);
        return replies;
    }

    /**
     * Only the final reply counts. If no reply arrived, getLast on the empty list throws
     * NoSuchElementException and the case fails there.
     */
    static String result(int action, UUID id) { return ask(action, id).getLast().result(); }

    /**
     * The stray is discarded after it is refused, so it cannot stand where later wolves are
     * clicked.
     */
    @Test void onlyTheOwnersSneakClickRegistersATamedPet() {
        Wolf stray = wolf(UUID.randomUUID());
        assertFalse(sneakClick(stray));
        assertNull(data().owned(me(), stray.getUUID()));
        stray.discard();
        Wolf w = registered();
        assertNotNull(data().owned(me(), w.getUUID()));
    }

    /**
     * The answer may come in several payloads, so the rows of every reply are flattened before the
     * new wolf is searched for as not stored.
     */
    @Test void listSendsTheOwnersPets() {
        Wolf w = registered();
        var rows = ask(CPetPayload.LIST, CPetPayload.NONE).stream().flatMap(r -> r.rows().stream()).toList();
        assertTrue(rows.stream().anyMatch(r -> r.id().equals(w.getUUID()) && !r.stored()), rows.toString());
    }

    /**
     * Storing removes the live entity and marks it stored. A second STORE answers stored_already
     * instead of failing, and SUMMON must bring the same UUID back within 8 blocks of the player.
     */
    @Test void storeTakesThePetAwayAndSummonBringsItBack() {
        Wolf w = registered();
        assertEquals("stored", result(CPetPayload.STORE, w.getUUID()));
        assertTrue(w.isRemoved());
        assertNull(t.host.server.overworld().getEntity(w.getUUID()));
        assertTrue(data().isStored(w.getUUID()));
        assertEquals("stored_already", result(CPetPayload.STORE, w.getUUID()));

        String summoned = result(CPetPayload.SUMMON, w.getUUID());
        Entity back = t.host.server.overworld().getEntity(w.getUUID());
        assertNotNull(back, summoned);
        assertFalse(data().isStored(w.getUUID()));
        assertTrue(back.distanceTo(t.host.player) < 8);
    }

    /**
     * The first toggle, with no favourite set, answers no_favorite. Once the wolf is favourited,
     * one toggle stores the live favourite.
     */
    @Test void theFavouriteIsToggledBetweenStoredAndSummoned() {
        Wolf w = registered();
        assertEquals("no_favorite", result(CPetPayload.TOGGLE_FAVORITE, CPetPayload.NONE));
        assertEquals("favorited", result(CPetPayload.FAVORITE, w.getUUID()));
        assertTrue(data().isFavorite(me(), w.getUUID()));
        ask(CPetPayload.TOGGLE_FAVORITE, CPetPayload.NONE);
        assertTrue(data().isStored(w.getUUID()));
        assertEquals("unfavorited", result(CPetPayload.UNFAVORITE, w.getUUID()));
    }

    /**
     * Rename uses its own PetClient call rather than ask, and one tick is enough for its reply.
     * Both the saved record's name and the live entity's shown name must change.
     */
    @Test void renameChangesTheSavedAndTheLiveName() {
        Wolf w = registered();
        List<SPetPayload> replies = new ArrayList<>();
        PetClient.rename(w.getUUID(), "Rex", replies::add);
        t.tick(1);
        assertEquals("renamed", replies.getLast().result());
        assertEquals("Rex", data().owned(me(), w.getUUID()).name());
        assertEquals("Rex", w.getName().getString());
    }

    /**
     * The new name is given while no entity exists, so it can only come from the stored record
     * when the pet is summoned.
     */
    @Test void aPetRenamedWhileStoredComesBackUnderTheName() {
        Wolf w = registered();
        assertEquals("stored", result(CPetPayload.STORE, w.getUUID()));
        List<SPetPayload> replies = new ArrayList<>();
        PetClient.rename(w.getUUID(), "Bramble", replies::add);
        t.tick(1);
        assertEquals("renamed", replies.getLast().result());
        result(CPetPayload.SUMMON, w.getUUID());
        assertEquals("Bramble", t.host.server.overworld().getEntity(w.getUUID()).getName().getString());
    }

    /**
     * With movement off, a sideways velocity of 0.5 set between ticks is zero after one tick. Once
     * movement is back on, the same 0.5 survives the tick unchanged.
     */
    @Test void aPetWithoutFreeMovementIsHeldInPlace() {
        Wolf w = registered();
        assertEquals("movement_off", result(CPetPayload.MOVEMENT_OFF, w.getUUID()));
        w.setDeltaMovement(new Vec3(0.5, 0, 0));
        t.tick(1);
        assertEquals(0, w.getDeltaMovement().x);
        assertEquals("movement_on", result(CPetPayload.MOVEMENT_ON, w.getUUID()));
        w.setDeltaMovement(new Vec3(0.5, 0, 0));
        t.tick(1);
        assertEquals(0.5, w.getDeltaMovement().x);
    }

    /**
     * After unregistering, requests on that UUID answer unavailable, because no owner record is
     * left.
     */
    @Test void unregisterForgetsThePet() {
        Wolf w = registered();
        assertEquals("unregistered", result(CPetPayload.UNREGISTER, w.getUUID()));
        assertNull(data().owned(me(), w.getUUID()));
        assertEquals("unavailable", result(CPetPayload.STORE, w.getUUID()));
    }

    /**
     * The second wolf has the same owner but was never sneak-clicked and still takes the hit, so
     * the protection follows registration, not ownership alone.
     */
    @Test void theOwnerCannotHurtARegisteredPet() {
        Wolf w = registered();
        var attack = t.host.player.damageSources().playerAttack(t.host.player);
        assertFalse(w.hurt(attack, 4));
        Wolf other = wolf(me());
        assertTrue(other.hurt(attack, 4));
    }

    /**
     * A hit of 1000 kills the wolf, and 30 ticks let the death be recorded. Without a totem the
     * revive answers revive_totem. With one in inventory slot 9 it succeeds, and the empty
     * inventory afterwards shows the totem was used up.
     */
    @Test void aDeadPetIsRevivedWithATotem() {
        Wolf w = registered();
        w.hurt(w.damageSources().generic(), 1000);
        t.tick(30);
        assertTrue(data().isDead(w.getUUID()));
        assertEquals("revive_totem", result(CPetPayload.REVIVE, w.getUUID()));
        t.host.player.getInventory().setItem(9, new ItemStack(Items.TOTEM_OF_UNDYING));
        assertEquals("revived", result(CPetPayload.REVIVE, w.getUUID()));
        Entity back = t.host.server.overworld().getEntity(w.getUUID());
        assertTrue(back != null && back.isAlive());
        assertFalse(data().isDead(w.getUUID()));
        assertTrue(t.host.player.getInventory().isEmpty());
    }

    /**
     * Closing drops the cached data, as assertNotSame proves, so the owner record and favourite
     * checked afterwards must come from what was written to disk.
     */
    @Test void registeredPetsAreWrittenToDiskAndReadBack() {
        Wolf w = registered();
        assertEquals("favorited", result(CPetPayload.FAVORITE, w.getUUID()));
        PetData before = data();
        PetData.close(t.host.server); // as the server's stop does
        assertNotSame(before, data());
        assertNotNull(data().owned(me(), w.getUUID()));
        assertTrue(data().isFavorite(me(), w.getUUID()));
    }

    /**
     * The wheel order sent from the client is kept per player, and the wolf's UUID string must
     * come first in it.
     */
    @Test void theWheelLayoutIsKept() {
        Wolf w = registered();
        t.fromClient(new CPetWheelPayload(List.of(w.getUUID().toString()), 1));
        assertEquals(w.getUUID().toString(), data().wheel(me()).getFirst());
    }
}
