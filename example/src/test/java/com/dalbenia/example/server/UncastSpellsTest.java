/*
 * Casts each listed spell from the client at a zombie placed three blocks ahead, and checks that
 * the spell hurt it and started a cooldown. Two unlock trials are triggered by posting a crafting
 * event and by adding effects. All cases share one host and player. A static counter moves each
 * cast 1000 blocks further along x, so what one spell leaves behind does not reach the next
 * zombie.
 */
package com.dalbenia.example.server;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The spells and unlock trials no other test takes: each spell, cast from the client at a zombie in front, hurts it and cools down. */
class UncastSpellsTest {
    static TestHost t;
    static ServerPlayer p;
    /**
     * Shared across the parameterised runs. It is pre-incremented, so the first cast happens at x
     * 1000.5, the next at 2000.5, and so on.
     */
    static int spots;

    @BeforeAll static void start(@TempDir Path dir) throws Exception { t = new TestHost(dir); p = t.host.player; }
    @AfterAll static void stop() { t.close(); }

    @ParameterizedTest
    @ValueSource(strings = {"meteor_strike", "aerial_slam", "shock", "rift_pierce", "domain_collapse", "phantom_scythe"})
    void castHurtsTheMobInFront(String spell) {
        t.command("/edenpower spell unlock Dev " + spell);
        p.moveTo(1000 * ++spots + 0.5, 0, 0.5, 0, 0);
        TestHost.floor(p, 12);
        // Mana is filled before each cast, so that an earlier spell's cost cannot block this one.
        p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
        Zombie z = TestHost.ahead(p, TestHost.mob(Zombie::new, p.level()), 3);
        t.fromClient(new CActiveSkillCastPayload(spell, z.getId()));
        // Two hundred ticks give the charge, flight and impact time to finish before cooldown and
        // health are checked.
        t.tick(200);
        assertTrue(p.getData(SpellData.DATA).getActiveSkillCooldown(spell) > 0, "cools down");
        assertTrue(z.getHealth() < z.getMaxHealth(), "hurts the mob");
    }

    /**
     * Crafting a diamond must not unlock lightning_strike, while a lightning rod does. Three
     * ailments after a tick leave pech_curse locked. Adding weakness unlocks it with no further
     * tick. Effects are cleared at the end so they do not carry into other cases.
     */
    @Test
    void craftingALightningRodAndHoldingFourAilmentsUnlockTheirSpells() {
        SpellData data = p.getData(SpellData.DATA);
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.DIAMOND), new SimpleContainer(9)));
        assertFalse(data.isActiveSkillUnlocked("lightning_strike"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.LIGHTNING_ROD), new SimpleContainer(9)));
        assertTrue(data.isActiveSkillUnlocked("lightning_strike"));
        for (var effect : java.util.List.of(MobEffects.HUNGER, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.POISON)) p.addEffect(new MobEffectInstance(effect, 200));
        t.tick(1);
        assertFalse(data.isActiveSkillUnlocked("pech_curse"), "three of the four");
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
        assertTrue(data.isActiveSkillUnlocked("pech_curse"));
        p.removeAllEffects();
    }
}
