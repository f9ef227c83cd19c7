package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.keepsakelock.InternalSlotAccess;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeLockState;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.menu.YearsAmberMenu;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.network.SYearsAmberPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class YearsAmberEffect extends SkillBehavior {
    public static final String SKILL_ID = "years_amber";
    public static final String VALUE_KEY = "slots";
    /** Durability cost in percent: 200 at level 1, 20 less for every further level. */
    public static final float DURABILITY_BASE_PERCENT = 200F;
    public static final float DURABILITY_STEP_PERCENT = 20F;
    public static final float ATTACK_BONUS_PER_LEVEL = 0.05F;
    public static final float MAX_ATTACK_PANEL = 10.0F;

    public static YearsAmberBox box(ServerPlayer player) {
        return player.getData(YearsAmberBox.DATA);
    }

    /** Pure schedule used by the public formula. */
    public static float durabilityCostPercent(int level) {
        // Level 5 gives 200 - 80 = 120 percent, a multiplier of 1.2. Levels of 1 or lower get no
        // reduction.
        float reduction = Math.max(0F, (level - 1) * DURABILITY_STEP_PERCENT);
        return DURABILITY_BASE_PERCENT - reduction;
    }

    /** Durability cost multiplier for the player's active Years Amber level. */
    public static float durabilityCostMultiplier(ServerPlayer player) {
        if (player == null) return 1.0F;
        return durabilityCostMultiplier(SkillStateService.get().getActiveSkillLevel(player, SKILL_ID));
    }

    public static float durabilityCostMultiplier(int level) {
        // A level of 0 means the skill is not active, so durability cost stays unchanged at 1.0.
        if (level <= 0) return 1.0F;
        return durabilityCostPercent(level) / 100.0F;
    }

    /** Grants the attack bonus at most once per game tick. */
    private static final RuntimeScope.Key<Map<UUID, Long>> LAST_BONUS_TICK =
            new RuntimeScope.Key<>(HashMap::new, Map::clear);

    private static Map<UUID, Long> bonusTicks(ServerPlayer player) {
        return SpellRuntime.get(player, LAST_BONUS_TICK);
    }

    @Override
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer player,
                       int lvl, SkillView skill) {
        if (event == null || event.isCanceled() || player == null || lvl <= 0) return;
        if (event.getSource().getDirectEntity() != player) return;
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)) return;
        // The bonus only applies while holding something with an additive attack damage modifier.
        if (player.getMainHandItem().isEmpty() || weaponAttackBonus(player.getMainHandItem()) <= 0F) return;
        long gameTime = player.level().getGameTime();
        // The tick is recorded before the later checks run, so only the first qualifying hit in a
        // game tick can get the bonus, even if that hit returns early below.
        Long last = bonusTicks(player).put(player.getUUID(), gameTime);
        if (last != null && last == gameTime) return;
        int unlocked = unlockedSlots(player);
        if (unlocked <= 0) return;
        YearsAmberBox box = box(player);
        int bestSlot = -1;
        float bestDamage = 0F;
        // Slots are visited in order up to the unlocked count; the strict comparison keeps the
        // earliest slot on ties.
        for (int i = 0; i < unlocked; i++) {
            if (box.isToolLocked(i)) continue;
            ItemStack candidate = box.getItem(i);
            if (candidate.isEmpty() || YearsAmberBox.isWornOut(candidate)) continue;
            float damage = attackDamage(player, candidate);
            if (damage > bestDamage) {
                bestDamage = damage;
                bestSlot = i;
            }
        }
        if (bestSlot < 0 || bestDamage <= 0F) return;
        // The damage panel is capped at 10. For example, a panel of 12 at level 3 gives 10 × 0.05
        // × 3 = 1.5 extra damage.
        float bonus = Math.min(bestDamage, MAX_ATTACK_PANEL) * ATTACK_BONUS_PER_LEVEL * lvl;
        if (bonus <= 0F) return;
        event.setAmount(event.getAmount() + bonus);
        ItemStack used = box.getItem(bestSlot);
        // The box tool, not the held weapon, pays the durability. Locks are rechecked right after
        // because this hit may wear the tool out.
        used.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        checkToolLocks(player);
        sync(player);
    }

    /** Raw additive damage declared by this stack's mainhand modifiers. */
    public static float weaponAttackBonus(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0F;
        // The total is kept in a one-element array because the lambda cannot assign a local
        // variable.
        float[] bonus = {0F};
        stack.forEachModifier(EquipmentSlotGroup.MAINHAND, (attribute, modifier) -> {
            if (attribute.is(Attributes.ATTACK_DAMAGE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                bonus[0] += (float) modifier.amount();
            }
        });
        return bonus[0];
    }

    /** Damage panel of one candidate, replacing the held weapon's bonus while keeping the rest. */
    public static float attackDamage(ServerPlayer player, ItemStack stack) {
        if (player == null) return 0F;
        // The held weapon's additive bonus is removed and the candidate's is added. For example,
        // an attribute of 8 with a +6 held weapon and a +4 candidate gives 2 + 4 = 6.
        double base = player.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - weaponAttackBonus(player.getMainHandItem());
        return (float) (base + weaponAttackBonus(stack));
    }

    @Override
    public int getPriority() {
        return 20;
    }

    @Override
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer player,
                               int lvl, SkillView skill) {
        if (player == null) return;
        // peek avoids creating the map just to remove an entry from it.
        Map<UUID, Long> ticks = SpellRuntime.peek(player, LAST_BONUS_TICK);
        if (ticks != null) ticks.remove(player.getUUID());
    }

    /** Whether this exact stack currently lives in the tool box (identity, not order). */
    public static boolean containsTool(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        YearsAmberBox box = box(player);
        for (ItemStack candidate : box.liveItems()) {
            if (candidate == stack) return true; // same instance -> same object
        }
        return false;
    }

    /** Live unlocked slot count: the active skill level, capped at 9. */
    public static int unlockedSlots(ServerPlayer player) {
        if (player == null) return 0;
        int level = SkillStateService.get().getActiveSkillLevel(player, SKILL_ID);
        // Level 12 gives 9 slots; a negative level gives 0.
        return Math.min(9, Math.max(0, level));
    }

    /** Re-applies the unlocked slot count, updates the tool locks and syncs the client. */
    public static void refresh(ServerPlayer player) {
        if (player == null) return;
        box(player).setUnlockedSlots(unlockedSlots(player));
        checkToolLocks(player);
        sync(player);
    }

    /** Pushes the box contents and locked mask to the client. */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        YearsAmberBox box = box(player);
        PacketDistributor.sendToPlayer(player,
                new SYearsAmberPayload(List.copyOf(box.liveItems()), box.lockedMask()));
    }

    /**
     * Locks every worn-out tool (with a message when it becomes worn out) and releases the
     * locks of tools that are no longer worn out. Returns whether any lock state changed.
     */
    public static boolean checkToolLocks(ServerPlayer player) {
        if (player == null) return false;
        YearsAmberBox box = box(player);
        boolean changed = false;
        // All 9 slots are checked, sealed ones included, so their lock state stays in line with
        // durability.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = box.getItem(i);
            boolean worn = YearsAmberBox.isWornOut(stack);
            if (worn != box.isToolLocked(i)) {
                box.setToolLocked(i, worn);
                changed = true;
                // Message only when a tool becomes worn out, not when it is released.
                if (worn) {
                    player.displayClientMessage(Component.translatable(
                            "message.eden_power.years_amber.tool_locked", stack.getHoverName()), true);
                }
            }
        }
        return changed;
    }

    /** Opens the toolbox menu, which also holds the Cosmic Sleeve slots. */
    public static void openBox(ServerPlayer player) {
        if (player == null) return;
        YearsAmberBox box = box(player);
        CosmicSleeveBox sleeve = CosmicSleeveEffect.box(player);
        // Both unlock counts are applied before the menu opens, so it matches the current skill
        // levels.
        box.setUnlockedSlots(unlockedSlots(player));
        sleeve.setUnlockedSlots(CosmicSleeveEffect.unlockedSlots(player));
        checkToolLocks(player);
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, owner) -> new YearsAmberMenu(id, inventory, box, sleeve,
                        unlockedSlots(player), CosmicSleeveEffect.unlockedSlots(player)),
                Component.translatable("gui.eden_power.toolbox.title")));
    }

    /**
     * Toolbox slot click: exchanges the stack in the given hand with the clicked box slot.
     * Only tools may enter the box; a non-tool coming out of the hand goes to the inventory,
     * and if the inventory is full the exchange is undone.
     */
    public static void transferWithBox(ServerPlayer player, int slot, boolean offhand) {
        if (player == null) return;
        YearsAmberBox box = box(player);
        int unlocked = unlockedSlots(player);
        // The slot must lie inside the unlocked range and must not be locked.
        if (slot < 0 || slot >= unlocked || box.isLocked(slot)) return;
        InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack inBox = box.getItem(slot);
        ItemStack held = player.getItemInHand(hand);
        if (inBox.isEmpty() && held.isEmpty()) return;
        // Inventory index of the hand for the keepsake lock (40 = offhand).
        int handSlot = offhand ? 40 : player.getInventory().selected;
        // The mark is read before the hand changes, so it reflects the slot as it was.
        boolean handLocked = KeepsakeLockState.isMarked(player, handSlot);
        if (inBox.isEmpty()) {
            // Empty cell: the held stack enters the box, but only if it is a tool.
            if (!YearsAmberBox.isToolItem(held)) {
                player.displayClientMessage(Component.translatable(
                        "message.eden_power.years_amber.tool_only"), true);
                return;
            }
            // The box gets a copy, so the box and the hand never share one stack instance.
            box.setItem(slot, held.copy());
            writeHand(player, hand, ItemStack.EMPTY);
        } else {
            // Filled cell: a full exchange. A held tool goes into the box, anything else
            // into the inventory.
            ItemStack taken = inBox.copy();
            ItemStack returned = held.copy();
            box.setItem(slot, ItemStack.EMPTY); // free the cell before the held stack lands
            boolean stored = false;
            if (!returned.isEmpty() && YearsAmberBox.isToolItem(returned)) {
                // The cell was just emptied, so the held tool normally lands in the clicked slot.
                // Otherwise it goes to the first free unlocked cell.
                if (box.getItem(slot).isEmpty() && !box.isLocked(slot)) {
                    box.setItem(slot, returned);
                    stored = true;
                } else {
                    for (int i = 0; i < unlocked; i++) {
                        if (!box.isLocked(i) && box.getItem(i).isEmpty()) {
                            box.setItem(i, returned);
                            stored = true;
                            break;
                        }
                    }
                }
            }
            // A non-tool, or a tool that found no free cell, goes to the inventory instead. The
            // hand is written first, so the inventory cannot merge the stack into the hand slot.
            writeHand(player, hand, taken);
            if (!returned.isEmpty() && !stored && !player.getInventory().add(returned)) {
                // Restoring what did not fit to the hand and the taken stack to the cell undoes the
                // exchange.
                writeHand(player, hand, returned);
                box.setItem(slot, taken); // inventory full -> put the taken stack back
                checkToolLocks(player);
                sync(player);
                player.displayClientMessage(Component.translatable(
                        "message.eden_power.years_amber.belt_full"), true);
                return;
            }
        }
        // This runs after the hand is rewritten, so the keepsake data does not keep treating the
        // marked hand slot as filled.
        keepLockOnSlot(player, handSlot, handLocked);
        player.getInventory().setChanged();
        checkToolLocks(player);
        sync(player);
    }

    /** Writes one stack to a hand through the internal slot access. */
    private static void writeHand(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        InternalSlotAccess.run(player, () -> player.setItemInHand(hand, stack));
    }

    /** When the hand slot was marked, makes the keepsake data forget it as a filled slot. */
    private static void keepLockOnSlot(ServerPlayer player, int handSlot, boolean locked) {
        if (!locked) return;
        ((KeepsakeData) player.getData(KeepsakeData.DATA)).forgetFilledKeepsakeSlot(handSlot);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    public static void onLevelChange(SkillChange event) {
        if (!SKILL_ID.equals(event.skillId())) return;
        ServerPlayer player = event.player();
        int unlocked = unlockedSlots(player);
        // This runs before the new count is applied, so it sees the box as it stood when the level
        // changed.
        boolean sealedSomething = hasItemsInSealedSlots(player, unlocked);
        box(player).setUnlockedSlots(unlocked);
        checkToolLocks(player);
        sync(player);
        // Tell the player when a lower level seals slots that still hold items.
        if (sealedSomething && event.newLevel() < event.oldLevel()) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.years_amber.sealed"), true);
        }
    }

    /** Re-applies the unlock state when the skill is toggled. */
    public static void onToggle(SkillChange event) {
        if (!SKILL_ID.equals(event.skillId())) return;
        ServerPlayer player = event.player();
        refresh(player);
        // Turning the skill off while tools are stored warns the player that they are sealed.
        if (!event.enabled() && !box(player).isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.years_amber.sealed"), true);
        }
    }

    /** Whether any of the slots beyond the live cap holds an item. */
    private static boolean hasItemsInSealedSlots(ServerPlayer player, int unlocked) {
        YearsAmberBox box = box(player);
        for (int i = unlocked; i < 9; i++) {
            if (!box.getItem(i).isEmpty()) return true;
        }
        return false;
    }
}
