/*
 * Covers the death crystal: a death stores the drops in a crystal entity and a numbered backup.
 * The /edenpower crystal commands list, show and restore backups, and the crystal later flies the
 * items back to the owner. Config values change whether crystals take the drops, how long they
 * last and what happens when they expire. Legacy item-entity crystals are turned into crystal
 * entities. Extra players are placed 1000 blocks apart along X, so the 32-block searches of near
 * never see each other's crystals or drops.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalEntity;
import com.dalbenia.example.TestHost;
import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathCrystalTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    /**
     * The search box is the player's block inflated by 32 in every direction.
     */
    private static <T extends Entity> List<T> near(ServerPlayer p, Class<T> type) {
        return p.serverLevel().getEntitiesOfClass(type, new AABB(p.blockPosition()).inflate(32));
    }

    private static int diamonds(ServerPlayer p) {
        return p.getInventory().items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    /** Another player, far from the rest, holding 5 diamonds. */
    private static ServerPlayer player(String name, double x) {
        ServerPlayer p = new ServerPlayer(t.host.server, t.host.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), p);
        p.teleportTo(x, 0, 0.5);
        p.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        return p;
    }

    /** A death puts the drops into a crystal and a backup; an operator restores it; the crystal flies the items home. */
    @Test
    void deathBackupRestoreAndReturn() {
        ServerPlayer p = t.host.player;
        p.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        // 1000 generic damage is enough to kill, which triggers the death handling.
        p.hurt(p.damageSources().generic(), 1000);
        assertEquals(1, near(p, DeathCrystalEntity.class).size());
        // No loose items are left, because the crystal took them all.
        assertTrue(near(p, ItemEntity.class).isEmpty());
        List<String> list = t.command("/edenpower crystal list");
        // The mod's chat text is literal Chinese here; the header shows this player's backups as
        // 1/3.
        assertEquals("Dev的灵魂水晶死亡备份：1/3", list.get(0));
        assertTrue(list.get(1).startsWith("#1 ") && list.get(1).contains("1 组"), list.get(1));
        assertTrue(t.command("/edenpower crystal show 1").get(1).endsWith(" × 5"));
        assertEquals("没有这条死亡备份。", t.command("/edenpower crystal show 9").get(0));

        t.tick(1); // the host respawns its player
        assertNotSame(p, t.host.player);
        p = t.host.player;
        assertTrue(p.isAlive());
        // Restoring is refused while the original crystal still exists. It is then discarded, and
        // a tick passes.
        assertTrue(t.command("/edenpower crystal restore Dev 1 confirm").get(0).startsWith("原水晶仍在"));
        near(p, DeathCrystalEntity.class).forEach(Entity::discard);
        t.tick(1);
        // Without confirm the command only asks for a check. With confirm it restores, and a
        // second confirm is refused because the backup was already restored. After that the list
        // marks the backup as restored.
        assertTrue(t.command("/edenpower crystal restore Dev 1").get(0).startsWith("请先核对"));
        assertTrue(t.command("/edenpower crystal restore Dev 1 confirm").get(0).startsWith("已在 Dev 身边补发"));
        assertEquals("这条备份已经补发过。", t.command("/edenpower crystal restore Dev 1 confirm").get(0));
        assertTrue(t.command("/edenpower crystal list").get(1).contains("已补发"));
        // Within 100 ticks the crystal must reach the player and hand back all 5 diamonds.
        t.tick(100);
        assertTrue(near(p, DeathCrystalEntity.class).isEmpty());
        assertEquals(5, diamonds(p));
    }

    @Test
    void configSetsLifetimeExpiryAndWhetherCrystalsTakeTheDrops() {
        // One minute is 1200 ticks at 20 ticks a second, which matches the tick(1200) below. With
        // "drop", expiry spills the stored items.
        Config.DEATH_CRYSTAL_LIFETIME_MINUTES.set(1);
        Config.DEATH_CRYSTAL_EXPIRE_BEHAVIOR.set("drop");
        ServerPlayer lost = player("Lost", 1000.5);
        lost.hurt(lost.damageSources().generic(), 1000);
        assertEquals(1, near(lost, DeathCrystalEntity.class).size());
        t.tick(1200);
        assertTrue(near(lost, DeathCrystalEntity.class).isEmpty());
        assertEquals(5, near(lost, ItemEntity.class).getFirst().getItem().getCount()); // spilled where it waited

        // With crystals disabled, the death leaves plain item drops and no crystal.
        Config.DEATH_CRYSTAL_ENABLED.set(false);
        ServerPlayer plain = player("Plain", 2000.5);
        plain.hurt(plain.damageSources().generic(), 1000);
        assertTrue(near(plain, DeathCrystalEntity.class).isEmpty());
        assertEquals(1, near(plain, ItemEntity.class).size());
        // The config is shared with the other tests, so these three values are set back
        // afterwards.
        Config.DEATH_CRYSTAL_ENABLED.set(true);
        Config.DEATH_CRYSTAL_LIFETIME_MINUTES.set(30);
        Config.DEATH_CRYSTAL_EXPIRE_BEHAVIOR.set("destroy");
    }

    @Test
    void anOldItemCrystalBecomesACrystalEntity() {
        ServerPlayer p = t.host.player;
        ItemEntity old = new ItemEntity(p.level(), 3000.5, 0, 0.5, new ItemStack(Items.END_CRYSTAL));
        // Builds the old item crystal by hand: an end crystal item entity whose persistent data
        // holds the owner, the owner's name and the saved item stacks.
        CompoundTag legacy = new CompoundTag();
        legacy.putUUID("owner", p.getUUID());
        legacy.putString("owner_name", "Dev");
        ListTag items = new ListTag();
        items.add(new ItemStack(Items.EMERALD, 2).save(p.registryAccess()));
        legacy.put("items", items);
        old.getPersistentData().put("eden_death_crystal", legacy);
        p.level().addFreshEntity(old);
        // One tick is enough for the old entity to be removed and replaced by a crystal owned by
        // the same player.
        t.tick(1);
        assertTrue(old.isRemoved());
        List<DeathCrystalEntity> crystals = p.serverLevel().getEntitiesOfClass(DeathCrystalEntity.class,
                new AABB(3000, -1, 0, 3001, 2, 1));
        assertEquals(p.getUUID(), crystals.getFirst().ownerId());
    }

    /** A backup is shown twelve stacks a page; only an operator lists or restores another player's backups. */
    @Test
    void backupsShowAPageAtATimeAndOnlyOperatorsReachAnothersBackups() {
        List<String> chat = new ArrayList<>();
        // Overriding sendSystemMessage captures this player's chat, so commands run as a
        // non-operator can be read back.
        ServerPlayer p = new ServerPlayer(t.host.server, t.host.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("Pages".getBytes(StandardCharsets.UTF_8)), "Pages")) {
            @Override public void sendSystemMessage(Component message) { chat.add(message.getString()); }
        };
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), p);
        p.teleportTo(4000.5, 0, 0.5);
        // Twelve iron swords plus one diamond sword make 13 stacks, two pages at 12 a page. The
        // first page is then 14 lines: header, 12 stacks and the link.
        for (int slot = 0; slot < 12; slot++) p.getInventory().setItem(slot, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(12, new ItemStack(Items.DIAMOND_SWORD));
        p.hurt(p.damageSources().generic(), 1000);
        Function<String, List<String>> run = command -> {
            chat.clear();
            t.host.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
            return List.copyOf(chat);
        };
        List<String> first = run.apply("/edenpower crystal show 1");
        assertEquals("死亡备份 #1，第 1/2 页", first.getFirst());
        assertEquals(14, first.size(), "12 stacks and the next page link");
        assertEquals(List.of("死亡备份 #1，第 2/2 页", "item.minecraft.diamond_sword × 1"), run.apply("/edenpower crystal show 1 2"));
        // Page 3 of 2 is refused with the page count.
        assertEquals(List.of("页码超出范围，共 2 页。"), run.apply("/edenpower crystal show 1 3"));

        // A non-operator asking for Dev's backups gets no header line.
        assertFalse(run.apply("/edenpower crystal list Dev").stream().anyMatch(line -> line.startsWith("Dev的")), "not an operator");
        p.setHealth(20);
        near(p, DeathCrystalEntity.class).forEach(Entity::discard);
        // A non-operator restore brings nothing back, with the original crystal discarded and
        // health restored beforehand.
        run.apply("/edenpower crystal restore Pages 1 confirm");
        assertTrue(near(p, DeathCrystalEntity.class).isEmpty(), "not an operator");
        List<String> byOperator = t.command("/edenpower crystal list Pages");
        assertEquals("Pages的灵魂水晶死亡备份：1/3", byOperator.getFirst());
        assertFalse(byOperator.get(1).contains("[看物品]"), "show reads only one's own backups");
        // Removing this player stops it from staying in the shared server for later tests.
        t.host.server.getPlayerList().remove(p);
    }
}
