/*
 * Registers two hold rules: one holds the first armor stand, and the other throws when asked about
 * the second. It checks that a hold cancels melee and player-caused damage, leaves the swing
 * charge unspent and excludes the target from a player's automatic targeting. A sneaking player
 * still hits through. It also checks that rules freeze after load, that a failing rule is named in
 * the error and that calls off the server thread fail.
 */
package com.dalbenia.edenlib.api.protection;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenlib.TestHost;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.SmallFireball;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HoldProtectionTest {
    static LivingEntity held, broken;
    static MinecraftServer server;
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path world) {
        // "test:boom" sorts before "test:hold", so it is asked first.
        TestHost.load(false, () -> {
            // Compared by identity against the static fields, which stay null until the stands are
            // made after the server starts.
            HoldProtection.register(ResourceLocation.parse("test:hold"), (attacker, target) -> target == held);
            HoldProtection.register(ResourceLocation.parse("test:boom"), (attacker, target) -> {
                if (target == broken) throw new IllegalArgumentException("boom");
                return false;
            });
        });
        server = TestHost.startServer(world);
        player = TestHost.join(server, "Alex");
        held = stand();
        broken = stand();
    }

    static LivingEntity stand() {
        ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, server.overworld());
        server.overworld().addFreshEntity(stand);
        return stand;
    }

    @Test
    @SuppressWarnings("unchecked")
    void holdCancelsMeleeAndPlayerDamageUnlessSneaking() {
        TestHost.tick(server, 20); // a fully charged swing
        player.attack(held);
        assertEquals(1, player.getAttackStrengthScale(0), "the held swing is not spent");
        assertFalse(held.hurt(player.damageSources().playerAttack(player), 5));
        // The marker type is cast through a wildcard only to build a projectile; because its owner
        // is the player, the hit it carries is refused too.
        SmallFireball shot = new SmallFireball((EntityType<SmallFireball>) (EntityType<?>) EntityType.MARKER, server.overworld());
        shot.setOwner(player);
        assertFalse(held.hurt(player.damageSources().source(DamageTypes.GENERIC, shot, null), 5));
        assertTrue(HoldProtection.excludesAutomaticTarget(player, held));
        // Another stand as attacker is not excluded, so exclusion applies to players here.
        assertFalse(HoldProtection.excludesAutomaticTarget(stand(), held));
        assertEquals(held.getMaxHealth(), held.getHealth());
        // Generic damage has no attacker, so the hold lets it through.
        assertTrue(held.hurt(player.damageSources().generic(), 1));

        player.setShiftKeyDown(true);
        // Resets the invulnerability left by the generic hit, or the sneaking attack could fail to
        // lower health for that reason alone.
        held.invulnerableTime = 0;
        float health = held.getHealth();
        player.attack(held);
        assertTrue(held.getHealth() < health);
        player.setShiftKeyDown(false);
    }

    @Test
    void frozenRulesRefuseNewOnesAndReportFailuresAndWrongThreads() throws Exception {
        ResourceLocation late = ResourceLocation.parse("test:late");
        assertTrue(assertThrows(IllegalStateException.class, () -> HoldProtection.register(late, (a, t) -> true))
                .getMessage().contains("test:late"));
        assertThrows(IllegalStateException.class, () -> HoldProtection.requireRegistered(late));
        HoldProtection.requireRegistered(ResourceLocation.parse("test:hold"));
        // The broken stand makes the throwing rule fail, and the resulting error must name that
        // rule's id.
        assertTrue(assertThrows(IllegalStateException.class, () -> HoldProtection.blocksDamage(player, broken))
                .getMessage().contains("test:boom"));
        // Runs on a common-pool thread; get wraps the IllegalStateException, which is checked as
        // the cause.
        CompletableFuture<Boolean> offThread = CompletableFuture.supplyAsync(() -> HoldProtection.blocksAttack(player, held));
        assertInstanceOf(IllegalStateException.class, assertThrows(Exception.class, offThread::get).getCause());
    }
}
