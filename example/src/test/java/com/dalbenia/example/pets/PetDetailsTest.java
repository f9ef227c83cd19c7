package com.dalbenia.example.pets;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.client.PetDetailClient;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Llama;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The pet replies that reach the client: a pet's details for portraits and tooltips, and a mount's arrival. */
class PetDetailsTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception {
        t = new TestHost(dir);
        FMLEnvironment.dist = Dist.CLIENT;
        t.fromClient(new CPetPayload(0, CPetPayload.LIST, CPetPayload.NONE));
    }

    @AfterAll static void stop() { t.close(); }

    /** Shows the pet's wheel portrait once the details are in; a stale or missing entry first asks the server (at most once per 75 ms). */
    static boolean portrait(SPetPayload.Row row) throws InterruptedException {
        Thread.sleep(80);
        PetDetailClient.renderStaticPortrait(null, row, 0, 0, 32);
        t.tick(1);
        return PetDetailClient.renderStaticPortrait(null, row, 0, 0, 32);
    }

    /** Puts the owned pet two blocks ahead of the player and registers it with a sneak-click. */
    static <T extends Entity> T registered(T pet) {
        var p = t.host.player;
        p.moveTo(p.getX() + 10, p.getY(), p.getZ(), 0, 30);
        TestHost.ahead(p, pet, 2);
        t.tick(3);
        p.setShiftKeyDown(true);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, pet)).isCanceled());
        p.setShiftKeyDown(false);
        t.tick(3);
        return pet;
    }

    static void ask(int action, UUID id) {
        t.tick(3); // past the server's per-bucket cooldown
        t.fromClient(new CPetPayload(1, action, id));
        t.tick(40);
    }

    @Test void theDetailsReplyBringsThePetsLookToTheClient() throws Exception {
        Wolf w = new Wolf(EntityType.WOLF, t.host.server.overworld());
        w.setOwnerUUID(t.host.player.getUUID());
        registered(w);

        var row = new SPetPayload.Row(w.getUUID(), "minecraft:wolf", "Wolf", false, false, false, false, true);
        assertTrue(portrait(row), "asked for and answered with its appearance");

        // Unregistered, the server tells the client its cache is stale; the new answer is "unavailable".
        ask(CPetPayload.UNREGISTER, w.getUUID());
        assertFalse(portrait(row));
    }

    @Test void tappingForTheStoredFavouriteMountPutsThePlayerInTheSaddle() {
        Llama llama = (Llama) EntityType.LLAMA.create(t.host.server.overworld());
        CompoundTag tamed = llama.saveWithoutId(new CompoundTag());
        tamed.putBoolean("Tame", true);
        tamed.putUUID("Owner", t.host.player.getUUID());
        llama.load(tamed);
        UUID id = registered(llama).getUUID();
        ask(CPetPayload.FAVORITE, id);
        ask(CPetPayload.TOGGLE_FAVORITE, CPetPayload.NONE);
        assertTrue(llama.isRemoved(), "stored");
        ask(CPetPayload.TOGGLE_FAVORITE, CPetPayload.NONE);
        Entity mount = t.host.player.getVehicle();
        assertTrue(mount != null && mount.getUUID().equals(id), "riding " + mount);
    }
}
