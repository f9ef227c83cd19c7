/*
 * Checks what each identity scroll does on one test host whose player is shared across tests.
 * scroll() looks up an identity's scroll item and puts it in the main hand. hold() starts using it
 * the way a right-click does and advances the server, so a full 32-tick hold completes the use
 * while a shorter one ends with nothing. The crafting and farmland tests bypass hold and drive the
 * recipe manager and useOn directly. Effects, spells and inventory persist between tests, so the
 * chef test empties the inventory first and the mage test compares proficiency before and after.
 */
package com.dalbenia.example.identity;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.benefits.BenefitEffects;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.example.TestHost;
import java.nio.file.Files;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Identity scrolls, enabled by the definitions of the data reload, used by holding them 32 ticks. */
class BenefitScrollTest {
    static TestHost t;
    static ServerPlayer p;

    @BeforeAll
    static void start() throws Exception {
        t = new TestHost(Files.createTempDirectory("benefits"));
        p = t.host.player;
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    static ItemStack scroll(String identity) {
        // Two scrolls are named differently from their identity: miner uses mantle and tourist
        // uses treasure. Any other identity names its own scroll, so warrior resolves to
        // eden_power:warrior_scroll.
        String path = switch (identity) { case "miner" -> "mantle"; case "tourist" -> "treasure"; default -> identity; };
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("eden_power", path + "_scroll")));
        // The returned stack is the one in the hand, so its count shows what the use consumed.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** Right-clicks with the scroll as the game does and holds it for the given ticks. */
    static ItemStack hold(String identity, int ticks) {
        ItemStack stack = scroll(identity);
        stack.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        t.tick(ticks);
        return stack;
    }

    @Test
    void theWarriorScrollGivesResistanceAndStrengthOnceHeldThrough() {
        ItemStack early = hold("warrior", 10);
        // Releasing after 10 of the 32 ticks and then waiting 30 more shows that time alone
        // doesn't finish the use.
        p.stopUsingItem();
        t.tick(30);
        assertEquals(1, early.getCount(), "let go early: nothing");
        assertFalse(p.hasEffect(MobEffects.DAMAGE_BOOST));
        ItemStack held = hold("warrior", 32);
        assertTrue(held.isEmpty(), "used up");
        // Amplifier 1 is the second level of resistance.
        assertEquals(1, p.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        // Ten minutes is 12,000 ticks; the margin allows for ticks that pass after the effect is
        // applied.
        assertTrue(p.getEffect(MobEffects.DAMAGE_BOOST).getDuration() > 11_990, "ten minutes");
    }

    @Test
    void fisherAndMerchantScrollsGiveTheirEffects() {
        hold("fisher", 32);
        MobEffectInstance tide = p.getEffect(BenefitEffects.TIDE);
        assertEquals(0, tide.getAmplifier());
        assertEquals(12_000, tide.getDuration(), 40, "ten minutes");
        // The reputation attribute is still 0 under the tide effect and reads 100 only once the
        // merchant's effect is on.
        assertEquals(0, p.getAttributeValue(AttributeRegistry.VILLAGER_REPUTATION));
        hold("merchant", 32);
        MobEffectInstance reputation = p.getEffect(BenefitEffects.REPUTATION);
        assertEquals(0, reputation.getAmplifier());
        assertEquals(12_000, reputation.getDuration(), 40, "ten minutes");
        assertEquals(100, p.getAttributeValue(AttributeRegistry.VILLAGER_REPUTATION));
    }

    @Test
    void theChefScrollGivesThreeOfAFood() {
        // Emptying the inventory first means every cooked beef or golden apple counted comes from
        // the scroll, in any mix that sums to three.
        p.getInventory().clearContent();
        hold("chef", 32);
        assertEquals(3, p.getInventory().items.stream().filter(s -> s.is(Items.COOKED_BEEF) || s.is(Items.GOLDEN_APPLE)).mapToInt(ItemStack::getCount).sum());
    }

    static long proficiency(SpellData spells) {
        // Summing over every unlocked skill means the test needn't know which spell the scroll
        // raised.
        return spells.getActiveSkillUnlocks().stream().mapToLong(spells::getActiveSkillProficiency).sum();
    }

    @Test
    void theMageScrollRaisesAnUnlockedSpell() {
        // Unlocking every spell through the command guarantees the scroll has a spell to raise;
        // the total must then rise by exactly 50.
        t.command("/edenpower spell unlock Dev all");
        SpellData spells = p.getData(SpellData.DATA);
        long before = proficiency(spells);
        hold("mage", 32);
        long after = proficiency(spells);
        assertEquals(before + 50, after);
    }

    /** The crafting grid's result as the game finds it: the first crafting recipe that matches. */
    static ItemStack craft(ItemStack... grid) {
        // copyOf pads the grid to nine slots with null, and those become empty stacks. Slots fill
        // row by row, so craft(a, null, b) puts a and b at the two ends of the top row.
        CraftingInput input = CraftingInput.of(3, 3, Arrays.asList(Arrays.copyOf(grid, 9)).stream().map(s -> s == null ? ItemStack.EMPTY : s).toList());
        // Returns the first matching crafting recipe's result, or an empty stack when none
        // matches.
        return p.level().getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).stream().map(RecipeHolder::value)
                .filter(r -> r.matches(input, p.level())).findFirst()
                .map(r -> r.assemble(input, p.registryAccess())).orElse(ItemStack.EMPTY);
    }

    @Test
    void theScholarScrollCopiesAnEnchantedBookInTheCraftingGrid() {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        assertTrue(craft(scroll("scholar"), null, book).is(Items.ENCHANTED_BOOK));
        // Two books alongside the scroll match no recipe.
        assertTrue(craft(scroll("scholar"), book, book.copy()).isEmpty(), "one book only");
        assertTrue(craft(book).isEmpty(), "no scroll");
        // The scroll paired with anything other than an enchanted book makes nothing.
        assertTrue(craft(scroll("scholar"), new ItemStack(Items.DIAMOND)).isEmpty());
    }

    @Test
    void theFarmerScrollMakesFarmlandPermanent() {
        BlockPos pos = p.blockPosition().below();
        // Flag 3 updates neighbours and sends the change to clients, as a normal placement does.
        p.level().setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        ItemStack stack = scroll("farmer");
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        // On dirt, useOn never starts the hold.
        assertFalse(p.isUsingItem(), "dirt is no farmland");
        p.level().setBlock(pos, Blocks.FARMLAND.defaultBlockState(), 3);
        stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        // Once the block is farmland, the 32-tick hold turns it into permanent farmland.
        t.tick(32);
        assertEquals(ResourceLocation.fromNamespaceAndPath("eden_power", "permanent_farmland"),
                BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(pos).getBlock()));
    }
}
