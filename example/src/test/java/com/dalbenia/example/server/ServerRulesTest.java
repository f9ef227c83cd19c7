/*
 * Checks server rules that hook into game events, using one shared host and player. Abilities are
 * bought by setting the player's skill points and sending an action payload from the client.
 * Events are then posted straight onto the NeoForge bus, or damage is applied directly, and the
 * outcome is read back. Points, bought abilities and the player's state carry from one case to the
 * next, so cases reset the values they depend on, such as health, cooldown and mana.
 */
package com.dalbenia.example.server;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.impl.server.stats.SkillPointStat;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.network.CExchangeSpPayload;
import com.dalbenia.edenpower.network.CYearsAmberEquipPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server jobs no other test takes: eating speed, the earned-points stat, the damage sanitiser, right-click harvest, the years amber's lent weapon, spell attributes. */
class ServerRulesTest {
    /**
     * Shared by every case, so abilities bought in one case are still owned in later ones.
     */
    static TestHost t;
    static ServerPlayer p;

    /**
     * The temporary folder is injected into the static BeforeAll method, so one folder serves the
     * whole class.
     */
    @BeforeAll static void start(@TempDir Path dir) throws Exception { t = new TestHost(dir); p = t.host.player; }
    @AfterAll static void stop() { t.close(); }

    /** Buys the ability with exactly the given points, as many levels as they pay for. */
    static void buy(String id, int sp) {
        // Sets the points instead of adding to them, so what gets bought depends only on sp and
        // the levels already owned.
        EdenPowerAPI.sp().setSP(p, sp);
        t.fromClient(new CActionSkillPayload(id, 3));
    }

    /**
     * Returns the duration left after all listeners have run, which is how the eating-speed change
     * is seen.
     */
    static int eat(ItemStack stack, int duration) {
        return NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(p, stack, duration)).getDuration();
    }

    /**
     * Beef takes 32 ticks before any purchase. With 2 points, level 1 gives 32 / 1.2 = 26.67,
     * expected as 27. A spyglass use of 1200 ticks is left as it is, because it is not food.
     */
    @Test
    void eatingSpeedShortensOnlyEating() {
        assertEquals(32, eat(new ItemStack(Items.COOKED_BEEF), 32));
        buy("eating_speed", 2);
        assertEquals(27, eat(new ItemStack(Items.COOKED_BEEF), 32), "32 ticks / 1.2 at level 1");
        assertEquals(1200, eat(new ItemStack(Items.SPYGLASS), 1200), "looking is no meal");
    }

    /**
     * The stat is read once experience has been exchanged for points. Buying with one point more
     * than the player holds must leave the stat exactly one higher, so spending on an ability
     * never lowers it.
     */
    @Test
    void skillPointsEarnedCountsPointsSpentOnAbilities() {
        p.giveExperiencePoints(5000);
        EdenPowerAPI.sp().setSP(p, 0);
        t.fromClient(new CExchangeSpPayload());
        int earned = p.getStats().getValue(SkillPointStat.stat());
        buy("oxygen_boost", 1 + EdenPowerAPI.sp().getSP(p));
        assertEquals(earned + 1, p.getStats().getValue(SkillPointStat.stat()), "buying lowers nothing");
    }

    /**
     * invulnerableTime is reset so that no hit is skipped by the damage cooldown. NaN and negative
     * infinity each leave health at 20.
     */
    @Test
    void badDamageToAPlayerCountsAsNone() {
        p.setHealth(20);
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().generic(), Float.NaN);
        p.hurt(p.damageSources().generic(), Float.NEGATIVE_INFINITY);
        assertEquals(20, p.getHealth());
        // This listener turns a sound hit of 2 into positive infinity while the hit passes through
        // the event, and it is removed again before the next hit.
        java.util.function.Consumer<LivingIncomingDamageEvent> spoil = e -> e.setAmount(Float.POSITIVE_INFINITY);
        NeoForge.EVENT_BUS.addListener(spoil);
        p.hurt(p.damageSources().generic(), 2);
        NeoForge.EVENT_BUS.unregister(spoil);
        assertEquals(20, p.getHealth(), "a value spoiled by a listener in between is caught last");
        p.hurt(p.damageSources().generic(), 2);
        assertEquals(18, p.getHealth(), "sound damage passes");
        // Restores full health so that later cases start from the same value.
        p.setHealth(20);
    }

    /**
     * CropBlock age 7 is its ripe stage. Flag 3 places the block with neighbour updates and sends
     * it to clients. Fourteen points give level 5, which must leave the crop standing. Four more
     * points raise the level to six, and the same click must then clear the block to air.
     */
    @Test
    void greenThumbHarvestsARipeCropOnRightClickFromLevelSix() {
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        p.level().setBlock(pos, new CropBlock(BlockBehaviour.Properties.of()).getStateForAge(7), 3);
        Runnable click = () -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        buy("green_thumb", 14);
        click.run();
        assertFalse(p.level().getBlockState(pos).isAir(), "level 5 does not harvest");
        buy("green_thumb", 4);
        click.run();
        assertTrue(p.level().getBlockState(pos).isAir());
    }

    /**
     * An item with a durability of 250 and a main-hand attack-damage bonus of the given size. The
     * durability makes wear show up as its damage value.
     */
    static ItemStack axe(double damage) {
        var modifiers = new ItemAttributeModifiers(java.util.List.of(new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(ResourceLocation.fromNamespaceAndPath("test", "axe"), damage, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND)), true);
        return new ItemStack(new Item(new Item.Properties().durability(250).attributes(modifiers)
                .component(DataComponents.TOOL, new Tool(java.util.List.of(), 1, 1))));
    }

    /**
     * Places a fresh zombie four blocks in front of the player.
     */
    static Zombie zombie() {
        return TestHost.ahead(p, TestHost.mob(Zombie::new, p.level()), 4);
    }

    /**
     * Eight is the stored axe's bonus and 2 the held one's. The first hit adds 5% of the attack
     * panel with the held bonus swapped for the stored one. For example, a panel of 3 gives 3 - 2
     * + 8 = 9, and 4 + 0.45 = 4.45. The second hit in the same tick gets only its 4, and the
     * stored axe takes 1 wear.
     */
    @Test
    void yearsAmberLendsItsBestWeaponToTheFirstHitOfATick() {
        EdenPowerAPI.sp().setSP(p, 1000);
        t.fromClient(new CActionSkillPayload("years_amber", 0));
        p.setItemInHand(InteractionHand.MAIN_HAND, axe(8));
        t.fromClient(new CYearsAmberEquipPayload(0, false));
        ItemStack stored = YearsAmberEffect.box(p).getItem(0);
        p.setItemInHand(InteractionHand.MAIN_HAND, axe(2));
        Zombie first = zombie(), second = zombie();
        first.hurt(p.damageSources().playerAttack(p), 4);
        second.hurt(p.damageSources().playerAttack(p), 4);
        assertEquals(4 + (p.getAttributeValue(Attributes.ATTACK_DAMAGE) - 2 + 8) * 0.05f, first.getMaxHealth() - first.getHealth(), 1e-4,
                "5% of the panel with the stored weapon for the held one, at level 1");
        assertEquals(1, stored.getDamageValue(), "the stored weapon pays");
        assertEquals(4, second.getMaxHealth() - second.getHealth(), 1e-4);
    }

    /**
     * Pass 0 is the baseline. Pass 1 adds the two bought abilities and a spell power of +10. Each
     * pass clears the cooldown and fills the mana, so only these changes differ between the
     * passes. Moving the player to x 5000.5 keeps this cast away from other cases' blocks.
     */
    @Test
    void castSpeedHasteAndSpellPowerShortenChargeAndCooldownAndRaiseDamage() {
        t.command("/edenpower spell unlock Dev lightning_strike");
        p.moveTo(5000.5, 0, 0.5, 0, 0);
        int[] cooldown = new int[2], charge = new int[2];
        float[] damage = new float[2];
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                buy("arcane_reflux", 1000);
                buy("swift_chant", 1000);
                p.getAttribute(AttributeRegistry.SPELL_POWER).addOrUpdateTransientModifier(new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("test", "power"), 10, AttributeModifier.Operation.ADD_VALUE));
            }
            Zombie z = zombie();
            p.getData(SpellData.DATA).setActiveSkillCooldown("lightning_strike", 0);
            p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
            t.fromClient(new CActiveSkillCastPayload("lightning_strike", z.getId()));
            // Counts ticks until channelling ends, which is the charge time. If channelling never
            // starts, the count stays at 0.
            while (ActiveSkillManager.get().isChanneling(p)) { t.tick(1); charge[i]++; }
            cooldown[i] = p.getData(SpellData.DATA).getActiveSkillCooldown("lightning_strike");
            damage[i] = z.getMaxHealth() - z.getHealth();
            z.discard();
        }
        // A tolerance of one tick allows for the rounding of whole-tick times when they are
        // halved.
        assertEquals(charge[0] / 2, charge[1], 1, "cast speed 10 halves the charge");
        assertEquals(cooldown[0] / 2, cooldown[1], 1, "haste 10 halves the cooldown");
        assertEquals(damage[0] * 2, damage[1], 1e-3, "spell power 10 doubles the damage");
    }
}
