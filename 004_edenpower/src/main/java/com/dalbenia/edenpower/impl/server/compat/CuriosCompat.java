/*
 * Bridges to Curios through reflection only. init resolves the needed classes, methods and the
 * ALWAYS_KEEP drop rule once, registers a drop-rules listener, and then sets ready. Until ready is
 * set, every other public method returns a neutral value: null, false, or the input keys
 * unchanged. slotKey and slotPlayer read a Curios menu slot's context. hasSlot, hasItem and
 * existingMarks check encoded CurioSlotKey strings against the player's live curio handlers. At
 * death, tagDroppableCurios tags unprotected curio stacks with their origin for CorpseCompat, and
 * onDropRules marks protected stacks as always kept. tryPlace later puts a returned stack back,
 * preferring its recorded slot.
 */
package com.dalbenia.edenpower.impl.server.compat;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.keepsakelock.DeathSlotOrigin;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalConfig;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/**
 * 灵魂绑定与 Curios 的接缝。这里全部走反射：
 * 没装 Curios 时 {@link #init()} 什么也不做。
 */
public final class CuriosCompat {

    private CuriosCompat() {}

    /**
     * Filled only by init. They are read only after ready is true.
     */
    private static Class<?> curioSlotClass;
    private static Method getContext;
    private static Method getIdentifier;
    private static Method contextIndex;
    private static Method contextCosmetic;
    /** CurioSlot.isCosmetic，不存在该方法时为 null。 */
    private static Method slotCosmetic;
    private static Method contextEntity;
    private static Method getEntity;
    private static Method getHandler;
    private static Method addOverride;
    private static Method getInventory;
    private static Method getCurios;
    private static Method getStacks;
    private static Method getCosmetics;
    private static Object alwaysKeep;
    /**
     * Set as the last step of init, so a failure anywhere during resolution leaves every method on
     * its fallback path.
     */
    private static boolean ready;
    /**
     * Limits failure logging after init to the first failure.
     */
    private static boolean reportedFailure;

    public static void init() {
        if (!ModList.get().isLoaded("curios")) return;
        try {
            final ClassLoader cl = CuriosCompat.class.getClassLoader();
            final Class<? extends Event> event = Class.forName(
                    "top.theillusivec4.curios.api.event.DropRulesEvent", true, cl)
                    .asSubclass(Event.class);
            final Class<?> distro = Class.forName(
                    "top.theillusivec4.curios.api.type.capability.ICurio$DropRule", true, cl);
            final Class<?> handler = Class.forName(
                    "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler", true, cl);
            final Class<?> stacks = Class.forName(
                    "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler", true, cl);
            final Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi", true, cl);
            // This class is used only for isInstance checks and method lookups, so it is loaded
            // without running its static initializer.
            curioSlotClass = Class.forName("top.theillusivec4.curios.common.inventory.CurioSlot", false, cl);

            getContext = curioSlotClass.getMethod("getSlotContext");
            getIdentifier = curioSlotClass.getMethod("getIdentifier");
            // The context accessors are looked up on getSlotContext's return type, so the context
            // class name never appears here.
            contextIndex = getContext.getReturnType().getMethod("index");
            contextCosmetic = getContext.getReturnType().getMethod("cosmetic");
            contextEntity = getContext.getReturnType().getMethod("entity");
            // isCosmetic is optional. Without it, slotKey relies on the context's cosmetic flag
            // alone.
            try {
                slotCosmetic = curioSlotClass.getMethod("isCosmetic");
            } catch (NoSuchMethodException missing) {
                slotCosmetic = null;
            }
            getEntity = event.getMethod("getEntity");
            getHandler = event.getMethod("getCurioHandler");
            // addOverride takes a predicate over stacks plus a drop rule, matching the call in
            // onDropRules.
            addOverride = event.getMethod("addOverride", Predicate.class, distro);
            getInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
            getCurios = handler.getMethod("getCurios");
            getStacks = stacks.getMethod("getStacks");
            getCosmetics = stacks.getMethod("getCosmeticStacks");
            alwaysKeep = distro.getField("ALWAYS_KEEP").get(null);

            register(event);
            ready = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            Edenpower.LOGGER.error("灵魂绑定未能接入 Curios 的槽位及不掉落规则", e);
        }
    }

    /**
     * A generic helper so the runtime event class can be passed to addListener with a matching
     * type parameter.
     */
    private static <T extends Event> void register(Class<T> event) {
        NeoForge.EVENT_BUS.addListener(event, CuriosCompat::onDropRules);
    }

    @Nullable
    public static String slotKey(Slot slot) {
        if (!ready || slot == null || !curioSlotClass.isInstance(slot)) return null;
        try {
            final Object context = getContext.invoke(slot);
            // Parsed as context-cosmetic OR (slotCosmetic present AND slotCosmetic true), so
            // either source can mark the slot cosmetic.
            final boolean cosmetic =
                    (boolean) contextCosmetic.invoke(context)
                            || slotCosmetic != null && (boolean) slotCosmetic.invoke(slot);
            final int index = ((Number) contextIndex.invoke(context)).intValue();
            final String encoded = new CurioSlotKey(
                    (String) getIdentifier.invoke(slot), index, cosmetic).encode();
            // The encoded key is returned only if it parses back. Otherwise the slot is treated as
            // having no key.
            return CurioSlotKey.parse(encoded) == null ? null : encoded;
        } catch (ReflectiveOperationException e) {
            report(e);
            return null;
        }
    }

    @Nullable
    public static Player slotPlayer(Slot slot) {
        if (!ready || slot == null || !curioSlotClass.isInstance(slot)) return null;
        try {
            final Object entity = contextEntity.invoke(getContext.invoke(slot));
            return entity instanceof Player player ? player : null;
        } catch (ReflectiveOperationException e) {
            report(e);
            return null;
        }
    }

    /**
     * 按槽位键取对应的物品处理器；装饰槽取 cosmetic 栈。
     */
    @Nullable
    private static IItemHandler stacks(Object handler, CurioSlotKey key)
            throws ReflectiveOperationException {
        // getCurios maps slot identifiers to stack groups. An unknown identifier yields null.
        final Object group = ((Map<?, ?>) getCurios.invoke(handler)).get(key.identifier());
        if (group == null) return null;
        return (IItemHandler) (key.cosmetic() ? getCosmetics : getStacks).invoke(group);
    }

    /** 该标记指向的槽位此刻是否存在。 */
    public static boolean hasSlot(ServerPlayer player, String key) {
        final CurioSlotKey slot = CurioSlotKey.parse(key);
        if (!ready || slot == null) return false;
        try {
            final Optional<?> api = (Optional<?>) getInventory.invoke(null, player);
            if (api.isEmpty()) return false;
            final IItemHandler handler = stacks(api.get(), slot);
            // An index at or past the handler's slot count counts as missing, e.g. index 2 in a
            // group of 2 slots.
            return handler != null && slot.index() < handler.getSlots();
        } catch (ReflectiveOperationException e) {
            report(e);
            return false;
        }
    }

    public static boolean hasItem(ServerPlayer player, String key) {
        final CurioSlotKey slot = CurioSlotKey.parse(key);
        if (!ready || slot == null) return false;
        try {
            final Optional<?> api = (Optional<?>) getInventory.invoke(null, player);
            if (api.isEmpty()) return false;
            final IItemHandler handler = stacks(api.get(), slot);
            return handler != null && slot.index() < handler.getSlots()
                    && !handler.getStackInSlot(slot.index()).isEmpty();
        } catch (ReflectiveOperationException e) {
            report(e);
            return false;
        }
    }

    public static List<String> existingMarks(ServerPlayer player, Collection<String> keys) {
        if (keys == null || keys.isEmpty()) return List.of();
        // When not ready, slots cannot be checked, so all keys pass through. When ready, order is
        // kept and keys without a live slot are dropped.
        if (!ready) return List.copyOf(keys);
        final List<String> present = new ArrayList<>(keys.size());
        for (String key : keys) {
            if (hasSlot(player, key)) present.add(key);
        }
        return List.copyOf(present);
    }

    public static void tagDroppableCurios(ServerPlayer player) {
        // Nothing is tagged when not ready, when the config says origin tags aren't needed, or
        // when keepInventory is on.
        if (!ready || player == null || !DeathCrystalConfig.originTagsNeeded()) return;
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        try {
            final Optional<?> api = (Optional<?>) getInventory.invoke(null, player);
            if (api.isEmpty()) return;

            final KeepsakeData keepsake = player.getData(KeepsakeData.DATA);
            // With protection inactive, kept is empty and every non-empty curio stack gets tagged.
            final Set<String> kept = KeepsakeEffect.isProtectionActive(player)
                    ? new HashSet<>(KeepsakeEffect.effectiveCurioMarks(player, keepsake))
                    : Set.of();

            for (Map.Entry<?, ?> entry
                    : ((Map<?, ?>) getCurios.invoke(api.get())).entrySet()) {
                final String identifier = (String) entry.getKey();
                final Object group = entry.getValue();
                // Regular and cosmetic stacks of each identifier are tagged with their own origin,
                // so the cosmetic flag survives the round trip.
                tagStacks((IItemHandler) getStacks.invoke(group), identifier, false, kept);
                tagStacks((IItemHandler) getCosmetics.invoke(group), identifier, true, kept);
            }
        } catch (ReflectiveOperationException e) {
            report(e);
        }
    }

    private static void tagStacks(IItemHandler stacks, String identifier, boolean cosmetic,
                                  Set<String> kept) {
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            final ItemStack stack = stacks.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            // Matching compares encoded keys. A mark for regular slot 0 of an identifier therefore
            // does not exempt cosmetic slot 0 of the same identifier.
            if (kept.contains(new CurioSlotKey(identifier, slot, cosmetic).encode())) continue;
            CorpseCompat.tag(stack, DeathSlotOrigin.curio(identifier, slot, cosmetic));
        }
    }

    public static boolean tryPlace(ServerPlayer player, @Nullable CurioSlotKey intended, ItemStack stack) {
        if (!ready || player == null || intended == null || stack.isEmpty()) return false;
        try {
            final Optional<?> api = (Optional<?>) getInventory.invoke(null, player);
            if (api.isEmpty()) return false;
            // Only slots under the recorded identifier are ever tried. Other identifiers are never
            // used.
            final Object group = ((Map<?, ?>) getCurios.invoke(api.get())).get(intended.identifier());
            if (group == null) return false;

            final IItemHandler stacks = (IItemHandler) getStacks.invoke(group);
            final IItemHandler cosmetics = (IItemHandler) getCosmetics.invoke(group);
            // Order: intended slot first, then each regular slot, then each cosmetic slot,
            // skipping the duplicate. For intended cosmetic 1 with two of each, this gives
            // cosmetic 1, regular 0, regular 1, cosmetic 0.
            final List<AccessoryDestination> candidates = new ArrayList<>();
            candidates.add(new AccessoryDestination(
                    intended.cosmetic() ? cosmetics : stacks, intended.index()));
            for (IItemHandler handler : List.of(stacks, cosmetics)) {
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    final AccessoryDestination destination = new AccessoryDestination(handler, slot);
                    if (!candidates.contains(destination)) {
                        candidates.add(destination);
                    }
                }
            }
            for (AccessoryDestination candidate : candidates) {
                // Stops at the first destination that takes the whole stack. false means no
                // candidate did.
                if (candidate.acceptAll(stack)) return true;
            }
        } catch (ReflectiveOperationException e) {
            report(e);
        }
        return false;
    }

    /**
     * 尝试把整组物品放入一个空槽：先模拟放入，再实际放入；
     * 未能完整放入时清空该槽。
     */
    private record AccessoryDestination(IItemHandler handler, int slot) {

        /**
         * Only empty, in-range slots of a modifiable handler qualify. Both inserts use copies, so
         * the caller's stack is not changed here.
         */
        boolean acceptAll(ItemStack stack) {
            if (!(handler instanceof IItemHandlerModifiable modifiable)
                    || slot < 0 || slot >= handler.getSlots()
                    || !handler.getStackInSlot(slot).isEmpty()) return false;
            // A simulated insert that leaves any remainder rejects the slot before anything is
            // written.
            if (!handler.insertItem(slot, stack.copy(), true).isEmpty()) return false;
            boolean restored = false;
            try {
                final ItemStack remainder = handler.insertItem(slot, stack.copy(), false);
                // Success requires no remainder and the slot now holding a stack equal in item,
                // count and components to the input.
                restored = remainder.isEmpty() && ItemStack.matches(handler.getStackInSlot(slot), stack);
                return restored;
            } finally {
                // 未完整放入时清空该槽
                if (!restored) {
                    // The slot was empty before, so emptying it undoes a partial or altered
                    // insert.
                    modifiable.setStackInSlot(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    /** 为灵魂绑定保护的饰品槽位添加“总是保留”的掉落覆写。 */
    private static void onDropRules(Event event) {
        try {
            // Only server players with active keepsake protection get an override.
            if (!(getEntity.invoke(event) instanceof ServerPlayer player)
                    || !KeepsakeEffect.isProtectionActive(player)) return;
            final KeepsakeData keepsake = player.getData(KeepsakeData.DATA);
            final List<String> marks = KeepsakeEffect.effectiveCurioMarks(player, keepsake);

            // Stacks are collected by identity, so an equal but unprotected stack in another slot
            // still follows its normal drop rule.
            final Set<ItemStack> identity = Collections.newSetFromMap(new IdentityHashMap<>());
            final Object handler = getHandler.invoke(event);
            for (String mark : marks) {
                final CurioSlotKey slot = CurioSlotKey.parse(mark);
                if (slot == null) continue;
                final IItemHandler stacks = stacks(handler, slot);
                // Marks that don't parse, or that point to a missing group or an out-of-range
                // index, are skipped.
                if (stacks == null || slot.index() >= stacks.getSlots()) continue;
                final ItemStack stack = stacks.getStackInSlot(slot.index());
                if (!stack.isEmpty()) identity.add(stack);
            }
            if (!identity.isEmpty()) {
                // At most one override is added per event, and only when a protected stack was
                // found.
                addOverride.invoke(event, (Predicate<ItemStack>) identity::contains, alwaysKeep);
            }
        } catch (ReflectiveOperationException e) {
            report(e);
        }
    }

    /**
     * Only the first failure is logged. Later ones just return the caller's fallback value.
     */
    private static void report(Exception e) {
        if (!reportedFailure) {
            reportedFailure = true;
            Edenpower.LOGGER.error("灵魂绑定访问 Curios 槽位失败", e);
        }
    }
}
