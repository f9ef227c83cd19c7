/*
 * Keeps the client's copy of server-sent player progression in static fields, for the UI and
 * client effects to read: SP and its cap, skill levels, bookmarks and toggles (through a
 * ProgressionProjection snapshot), the synced config map, keepsake marks, furnace bindings, skill
 * timers and the soul shield. Network handlers push data in through the apply, sync, update and
 * set methods. Screens call the predict methods to apply a change locally and at once, and later
 * server syncs through the same setters replace it. clearCache wipes state by ResetType, and its
 * SHUTDOWN case also clears every other cache. Keepsake state is wiped whenever keepsakeSync
 * reports a new connection, and its list views stay cached until a change invalidates them.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.identity.client.IdentityProjection;
import com.dalbenia.edenpower.impl.bootstrap.MainWindowComposition;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.SkillSearch;
import com.dalbenia.edenpower.impl.client.tools.SkillTextEnvironment;
import com.dalbenia.edenpower.impl.client.tooltips.DockedSkillTooltip;
import com.dalbenia.edenpower.impl.core.skill.BulkPurchaseResult;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.definition.Category;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.progression.ExperiencePoints;
import com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.util.ClientEffectTargets;
import com.dalbenia.edenpower.progression.GrowthPointRules;
import com.dalbenia.edenpower.progression.ProgressionProjection;
import com.dalbenia.edenpower.progression.SkillQueries;
import com.dalbenia.edenpower.spell.SpellDefinitions;
import com.dalbenia.edenpower.spell.client.SpellProjection;
import com.dalbenia.edenpower.world.FurnaceProjection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class for sided state management. Used to both cache player stats and last known server data on the Client Side.
 */
public class ClientCache
{
    //Important variable to be cached
    private static int clientSP = 0;
    /**
     * Upper bound on growth points passed to GrowthPointRules.capped. It starts at
     * Integer.MAX_VALUE, and shutDownReset restores that same value.
     */
    private static int spCap = Integer.MAX_VALUE;
    /**
     * Translation key and arguments sent with the cap. They are only stored and handed back to
     * callers; updateSpCap turns null into an empty key and an empty list.
     */
    private static String spHintKey = "";
    private static List<String> spHintArgs = List.of();
    /**
     * Single owner of skill definitions, levels, bookmarks, disabled ids, categories and the
     * definition version. Every skill read goes through progression.snapshot().
     */
    private static final ProgressionProjection progression = new ProgressionProjection();
    /**
     * Raw server config values keyed by name. The typed getters check the runtime type of each
     * value and fall back when it does not match.
     */
    private static final Map<String, Object> clientConfigMap = new HashMap<>();
    private static boolean clientAutoExchange = false;
    /**
     * Confirmed inventory slot marks, kept in natural order so the cached list view comes out
     * ascending. The curio and box sets below are ordered by their key type's ORDER comparator,
     * and that comparator also decides contains().
     */
    private static final Set<Integer> clientKeepsakeSlots = new TreeSet<>();
    private static Map<Integer, String> clientKeepsakeHotbarItems = Map.of();
    private static final Set<String> clientKeepsakeCurioSlots = new TreeSet<>(CurioSlotKey.ORDER);
    private static final Set<String> clientKeepsakeBoxSlots = new TreeSet<>(KeepsakeBoxSlotKey.ORDER);
    /**
     * Optimistic marks made on this client that the server has not yet confirmed.
     * applyKeepsakeSlots clears all three pending sets.
     */
    private static final Set<Integer> pendingKeepsakeSlots = new TreeSet<>();
    private static final Set<String> pendingKeepsakeCurioSlots = new TreeSet<>(CurioSlotKey.ORDER);
    private static final Set<String> pendingKeepsakeBoxSlots = new TreeSet<>(KeepsakeBoxSlotKey.ORDER);

    /**
     * The map handed out is immutable: Map.of() or a Map.copyOf result.
     */
    public static Map<Integer, String> getKeepsakeHotbarItems() { return clientKeepsakeHotbarItems; }
    private static int clientKeepsakeUsed = 0;
    // 视图缓存:避免每次调用都 List.copyOf 分配新列表
    private static List<Integer> clientKeepsakeSlotsView = null;
    private static List<String> clientKeepsakeCurioView = null;
    private static List<Integer> pendingKeepsakeSlotsView = null;
    private static List<String> pendingKeepsakeCurioView = null;
    private static List<String> clientKeepsakeBoxView = null;
    private static List<String> pendingKeepsakeBoxView = null;

    /**
     * Drops all six views together, so one change to any keepsake set costs at most one rebuild
     * per view on its next read.
     */
    private static void invalidateKeepsakeViews() {
        clientKeepsakeSlotsView = null; clientKeepsakeCurioView = null;
        pendingKeepsakeSlotsView = null; pendingKeepsakeCurioView = null;
        clientKeepsakeBoxView = null; pendingKeepsakeBoxView = null;
    }

    /**
     * The returned list is immutable and follows the set's comparator order. Callers get the same
     * instance until the next invalidation.
     */
    public static List<String> getKeepsakeCurioSlots() {
        if (clientKeepsakeCurioView == null) clientKeepsakeCurioView = List.copyOf(clientKeepsakeCurioSlots);
        return clientKeepsakeCurioView;
    }

    public static List<String> getKeepsakeBoxSlots() {
        if (clientKeepsakeBoxView == null) clientKeepsakeBoxView = List.copyOf(clientKeepsakeBoxSlots);
        return clientKeepsakeBoxView;
    }

    public static List<Integer> getPendingKeepsakeSlots() {
        if (pendingKeepsakeSlotsView == null) pendingKeepsakeSlotsView = List.copyOf(pendingKeepsakeSlots);
        return pendingKeepsakeSlotsView;
    }

    public static List<String> getPendingKeepsakeCurioSlots() {
        if (pendingKeepsakeCurioView == null) pendingKeepsakeCurioView = List.copyOf(pendingKeepsakeCurioSlots);
        return pendingKeepsakeCurioView;
    }

    public static List<String> getPendingKeepsakeBoxSlots() {
        if (pendingKeepsakeBoxView == null) pendingKeepsakeBoxView = List.copyOf(pendingKeepsakeBoxSlots);
        return pendingKeepsakeBoxView;
    }

    /**
     * These checks read only the confirmed sets. The has...Marks checks below count pending marks
     * too, so a slot that is only predicted makes hasKeepsakeMarks true while isKeepsakeSlotMarked
     * stays false.
     */
    public static boolean isKeepsakeSlotMarked(final int slot) { return clientKeepsakeSlots.contains(slot); }
    public static boolean isKeepsakeCurioSlotMarked(final String slot) { return clientKeepsakeCurioSlots.contains(slot); }
    public static boolean isKeepsakeBoxSlotMarked(final String slot) { return clientKeepsakeBoxSlots.contains(slot); }
    public static boolean hasKeepsakeMarks() { return !clientKeepsakeSlots.isEmpty() || !pendingKeepsakeSlots.isEmpty(); }
    public static boolean hasKeepsakeCurioMarks() { return !clientKeepsakeCurioSlots.isEmpty() || !pendingKeepsakeCurioSlots.isEmpty(); }
    public static boolean hasKeepsakeBoxMarks() { return !clientKeepsakeBoxSlots.isEmpty() || !pendingKeepsakeBoxSlots.isEmpty(); }
    /**
     * Capacity and used count as last sent by the server, each clamped to 0..50. They are only
     * trusted while keepsakeSync reports a synced state.
     */
    private static int clientKeepsakeCapacity = 0;
    private static final KeepsakeSyncState keepsakeSync = new KeepsakeSyncState();

    /**
     * Called before keepsake reads and writes that could carry data from an earlier session. When
     * useConnection returns true for the current connection, every keepsake set, the hotbar map,
     * the views and both counters are wiped, so marks from another connection never show up.
     */
    private static void ensureKeepsakeConnection() {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (!keepsakeSync.useConnection(conn)) return;
        clientKeepsakeSlots.clear();
        clientKeepsakeHotbarItems = Map.of();
        clientKeepsakeCurioSlots.clear();
        clientKeepsakeBoxSlots.clear();
        pendingKeepsakeSlots.clear();
        pendingKeepsakeCurioSlots.clear();
        pendingKeepsakeBoxSlots.clear();
        invalidateKeepsakeViews();
        clientKeepsakeCapacity = 0;
        clientKeepsakeUsed = 0;
    }

    /**
     * Runs the connection check first, so a request started on a new connection begins from empty
     * keepsake state. keepsakeSync then decides, using the caller's timestamp, whether a request
     * may be sent.
     */
    public static boolean beginKeepsakeRequest(final long now) {
        ensureKeepsakeConnection();
        return keepsakeSync.beginRequest(now);
    }

    public static void updateSpCap(final int cap, final String hintKey, final java.util.List<String> hintArgs) {
        // A negative cap is stored as 0. List.copyOf makes a snapshot the caller cannot change
        // later, and it throws if an argument element is null.
        spCap = Math.max(0, cap);
        spHintKey = hintKey == null ? "" : hintKey;
        spHintArgs = hintArgs == null ? java.util.List.of() : List.copyOf(hintArgs);
    }

    public static boolean isSpCapped() {
        // Capped-ness depends on the cap, the unspent SP and the SP already allocated into skills.
        // A change to any of the three, such as a predicted buy, can change the answer.
        return GrowthPointRules.capped(spCap, clientSP, getAllocatedSp());
    }

    public static int getSpCap() { return spCap; }
    public static String getSpHintKey() { return spHintKey; }
    public static List<String> getSpHintArgs() { return spHintArgs; }

    /**
     * Receive SP Value from server and sync it to client. Additionally check if in debug mode and print a debug message
     * about the new value in the client chat if so.
     */
    public static void updateClientCacheSP(final int sp) {
        // Overwrites the cached SP outright, which also replaces any local change made by a
        // predict method.
        clientSP = sp;
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Client SP Update: " + sp));
        }
    }

    /**
     * Receive full Skill definition and state data from server.
     */
    public static void applyDefinitionSync(
            final List<Skill> skills,
            final Map<String, Integer> levels,
            final List<String> bookmarks,
            final List<String> disabled,
            final Map<String, Category> categories,
            final int definitionVersion) {
        // Category ids are ordered by Category.order before being handed to the main window. For
        // example, orders 3, 1 and 2 give the ids in the sequence 1, 2, 3.
        final List<String> sortedCategoryIds = categories.values().stream()
                .sorted(java.util.Comparator.comparingInt(Category::order))
                .map(Category::id)
                .toList();
        // The six-argument replace also carries the definition version that getSkillTableVersion
        // reports afterwards.
        progression.replace(
                skills,
                levels,
                bookmarks,
                disabled,
                categories,
                definitionVersion);
        MainWindowComposition.replaceCategories(sortedCategoryIds);
        // Search results are built from the old skill set, so they are cleared after every full
        // replace.
        SkillSearch.clear();
    }

    /**
     * Receive skill state data from server and sync it to client.
     */
    public static void applySkillSync(
            final List<Skill> skills,
            final Map<String, Integer> levels,
            final List<String> bookmarks,
            final List<String> disabledSkills) {
        // State-only sync: the four-argument replace carries no categories or version, and the
        // window's category list is left as it is.
        progression.replace(skills, levels, bookmarks, disabledSkills);
        SkillSearch.clear();
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Client skill sync: " + skills.size() + " skills, " + levels.size() + " leveled"));
        }
    }

    /**
     * Receive new Skill Level for a specific Skill from server and sync it to client.
     */
    public static void updateSkillLevels(final String id, final int lvl) {
        // Used by both server updates and the predict methods, so a predicted level change also
        // prints the debug message.
        progression.level(id, lvl);
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("New skill level: " + id + " level " + lvl));
        }
    }

    /**
     * Receive a new config map from server and sync it to client.
     */
    public static void syncConfig(final Map<String, Object> syncedMap) {
        // The map is replaced wholesale, so a key missing from the new map falls back to each
        // getter's default.
        clientConfigMap.clear();
        clientConfigMap.putAll(syncedMap);
        // Cached tooltip text must not outlive the config that rendered it.
        DockedSkillTooltip.clearCache();
        // Cached skill text is cleared along with the tooltips, because both can depend on config
        // values.
        SkillTextEnvironment.clear();
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Synced config: " + clientConfigMap.size() + " entries"));
            for (final Map.Entry<String, Object> entry : clientConfigMap.entrySet()) {
                debugMessage(Component.literal(entry.getKey() + "->" + entry.getValue()));
            }
        }
    }

    /**
     * Receive updated skill bookmark list from server and sync it to client.
     */
    public static void syncBookmark(final String id, final boolean state) {
        // The change is computed before the bookmark is applied; afterwards the cached state would
        // always equal the incoming one. The open MainGUI is refreshed only when the server value
        // actually differs, so a confirmed prediction causes no second refresh.
        final boolean changed = isSkillBookmarked(id) != state;
        progression.bookmark(id, state);
        if (changed && Minecraft.getInstance() != null
                && Minecraft.getInstance().screen instanceof MainGUI gui) {
            gui.refreshBookmarks();
        }
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Synced bookmark: " + id + ": " + state));
        }
    }

    /**
     * Predict skill bookmark from client side.
     */
    public static void predictBookmark(final Skill skill){
        // Flips the cached bookmark with no server round trip; the server's syncBookmark later
        // sets the confirmed value.
        final String id = skill.getID().toLowerCase(Locale.ROOT);
        progression.bookmark(id, !isSkillBookmarked(id));
    }

    /**
     * Receive skill toggle state data from server and sync it to client.
     */
    public static void setSkillEnabled(final String id, final boolean enabled) {
        // When skyward_steps or wave_stride is disabled, its remaining-tick timer is zeroed so a
        // stale countdown is not shown if the skill is enabled again before a new timer sync.
        progression.enabled(id, enabled);
        if (!enabled) {
            if ("skyward_steps".equals(id)) cloudRidingRemaining = 0;
            if ("wave_stride".equals(id)) waterWalkRemaining = 0;
        }
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Synced skill toggle: " + id + ": " + enabled));
        }
    }

    /**
     * Check if a skill is enabled from client cache: not in the disabled list and, for spells,
     * unlocked with a level above zero.
     */
    public static boolean isSkillEnabled(final String id) {
        // Example: for a spell id that is not disabled but has no unlock, the second clause is
        // false and the skill reads as disabled. A non-spell id only needs to be absent from the
        // disabled list.
        return !progression.snapshot().disabled().contains(id.toLowerCase())
                && (!SpellDefinitions.contains(id)
                        || SpellProjection.isUnlocked(id) && getSkillLevel(id) > 0);
    }

    /**
     * Receive auto-exchange toggle state from server and sync it to client.
     */
    public static void setAutoExchange(final boolean enabled) {
        // Cleared back to false by resetMetadata and shutDownReset.
        clientAutoExchange = enabled;
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Synced auto exchange: " + enabled));
        }
    }

    /**
     * Check if auto-exchange is enabled from client cache.
     */
    public static boolean isAutoExchangeEnabled() {
        return clientAutoExchange;
    }


    /**
     * Full keepsake snapshot from the server. All pending predictions are dropped, and each
     * confirmed set is rebuilt from the lists with invalid keys filtered out. A null list leaves
     * its set empty.
     */
    public static void applyKeepsakeSlots(final List<Integer> slots, final List<String> curioSlots, final List<String> boxSlots, final int capacity, final int used, final Map<Integer, String> hotbarItems) {
        ensureKeepsakeConnection();
        pendingKeepsakeSlots.clear();
        pendingKeepsakeCurioSlots.clear();
        pendingKeepsakeBoxSlots.clear();
        clientKeepsakeCurioSlots.clear();
        // Curio keys that CurioSlotKey.parse rejects, and box keys that isValid rejects, are
        // skipped one by one; the rest of the snapshot is still applied.
        if (curioSlots != null) curioSlots.stream().filter(slot -> com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey.parse(slot) != null).forEach(clientKeepsakeCurioSlots::add);
        clientKeepsakeBoxSlots.clear();
        if (boxSlots != null) boxSlots.stream().filter(com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey::isValid).forEach(clientKeepsakeBoxSlots::add);
        clientKeepsakeSlots.clear();
        clientKeepsakeHotbarItems = Map.of();
        // Only inventory slots 0 to 40 are accepted; null, negative or larger values are dropped.
        if (slots != null) for (final Integer slot : slots) if (slot != null && slot >= 0 && slot <= 40) clientKeepsakeSlots.add(slot);
        invalidateKeepsakeViews();
        // Map.copyOf throws on a null map or a null key or value, unlike the null-tolerant lists
        // above.
        clientKeepsakeHotbarItems = Map.copyOf(hotbarItems);
        // Both counts are clamped to 0..50. For example, a capacity of 72 is stored as 50 and a
        // used count of -3 as 0.
        clientKeepsakeCapacity = Math.max(0, Math.min(50, capacity));
        clientKeepsakeUsed = Math.max(0, Math.min(50, used));
        // Tells keepsakeSync a snapshot arrived; isKeepsakeSynced and the capacity and used-count
        // getters read that state.
        keepsakeSync.received();
        if (Config.CLIENT_SPEC.isLoaded() && Config.SHOW_DEBUG_MESSAGES.get())
        {
            debugMessage(Component.literal("Synced keepsake slots: " + clientKeepsakeSlots.size() + " / capacity " + clientKeepsakeCapacity));
        }
    }

    public static boolean isKeepsakeSynced() { return keepsakeSync.isSynced(); }
    /**
     * Counts only confirmed marks, across inventory, curio and box sets; pending predictions are
     * counted separately by getPendingKeepsakeCount.
     */
    public static int getKeepsakeSlotCount() { return clientKeepsakeSlots.size() + clientKeepsakeCurioSlots.size() + clientKeepsakeBoxSlots.size(); }

    /**
     * Either way, the result is clamped to the current capacity. For example, with capacity 3 and
     * five local marks while unsynced, the result is 3.
     */
    public static int getKeepsakeUsedCount() {
        final int capacity = getKeepsakeCapacity();
        // Only a synced snapshot is authoritative; otherwise count the local marks.
        return keepsakeSync.isSynced()
                ? Math.max(0, Math.min(clientKeepsakeUsed, capacity))
                : Math.max(0, Math.min(getKeepsakeSlotCount(), capacity));
    }

    /**
     * Pending predictions are added to the used count, so several quick clicks cannot predict more
     * marks than the capacity allows before the server replies.
     */
    public static boolean hasKeepsakeRoom() {
        return com.dalbenia.edenpower.impl.keepsakelock.KeepsakeMarkRules.canAddMark(
                getKeepsakeUsedCount() + getPendingKeepsakeCount(),
                getKeepsakeCapacity());
    }
    public static int getPendingKeepsakeCount() { return pendingKeepsakeSlots.size() + pendingKeepsakeCurioSlots.size() + pendingKeepsakeBoxSlots.size(); }
    public static boolean isKeepsakeSlotPending(final int slot) { return pendingKeepsakeSlots.contains(slot); }
    public static boolean isKeepsakeCurioSlotPending(final String slot) { return pendingKeepsakeCurioSlots.contains(slot); }
    public static boolean isKeepsakeBoxSlotPending(final String slot) { return pendingKeepsakeBoxSlots.contains(slot); }

    /** Records an optimistic mark until the next full resync. */
    public static void predictKeepsakeSlot(final int slot) {
        // Same 0..40 range as the server snapshot, so a prediction can never hold a slot that
        // applyKeepsakeSlots would reject.
        if (slot < 0 || slot > 40) return;
        // add returns false for a duplicate, so repeated predictions of one slot leave the views
        // alone.
        if (pendingKeepsakeSlots.add(slot)) invalidateKeepsakeViews();
    }

    public static void predictKeepsakeCurioSlot(final String slot) {
        // Invalid curio keys are ignored, matching the filter applied to server snapshots.
        if (com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey.parse(slot) == null) return;
        if (pendingKeepsakeCurioSlots.add(slot)) invalidateKeepsakeViews();
    }

    public static void predictKeepsakeBoxSlot(final String slot) {
        // Invalid box keys are ignored, matching the filter applied to server snapshots.
        if (!com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey.isValid(slot)) return;
        if (pendingKeepsakeBoxSlots.add(slot)) invalidateKeepsakeViews();
    }

    /** Cancels an optimistic mark; returns whether one was pending. */
    public static boolean cancelPendingKeepsakeSlot(final int slot) {
        // Views are rebuilt only when a pending mark was really removed; an unknown slot returns
        // false and changes nothing.
        if (!pendingKeepsakeSlots.remove(slot)) return false;
        invalidateKeepsakeViews();
        return true;
    }

    public static boolean cancelPendingKeepsakeCurioSlot(final String slot) {
        // Same contract as the inventory cancel, for curio keys.
        if (!pendingKeepsakeCurioSlots.remove(slot)) return false;
        invalidateKeepsakeViews();
        return true;
    }

    public static boolean cancelPendingKeepsakeBoxSlot(final String slot) {
        // Same contract as the inventory cancel, for box keys.
        if (!pendingKeepsakeBoxSlots.remove(slot)) return false;
        invalidateKeepsakeViews();
        return true;
    }

    public static List<Integer> getKeepsakeSlots() {
        // Ascending list of confirmed inventory slots, rebuilt only after an invalidation.
        if (clientKeepsakeSlotsView == null) clientKeepsakeSlotsView = List.copyOf(clientKeepsakeSlots);
        return clientKeepsakeSlotsView;
    }
    public static int getKeepsakeCapacity() {
        // A disabled keepsake skill gives no capacity, even when a synced capacity is cached.
        if (!isSkillEnabled("keepsake")) return 0;
        // Trust the synced snapshot; otherwise derive from the skill's saved_slots value.
        if (keepsakeSync.isSynced()) return clientKeepsakeCapacity;
        // Fallback before any snapshot: read the saved_slots value at the current level. For
        // example, if that value at level 2 is 6.0, the capacity is 6; a value above 50 is clamped
        // to 50.
        final int lvl = getSkillLevel("keepsake");
        if (lvl <= 0) return 0;
        final Skill skill = progression.snapshot().skills().get("keepsake".toLowerCase());
        final ValueSet values = skill == null ? null : skill.getValueSet("saved_slots");
        if (values == null) return 0;
        return Math.max(0, Math.min(
                50,
                (int) values.getValue(lvl)));
    }

    /**
     * Predict skill toggle from client side. Actual state will be confirmed by server.
     */
    public static void predictToggle(final Skill skill) {
        // Flips the cached toggle through setSkillEnabled, so disabling also resets the matching
        // timer right away.
        final String id = skill.getID().toLowerCase();
        setSkillEnabled(id, !isSkillEnabled(id));
    }

    /**
     * We know the client data. We can actually do a basic check already on client cache before sending a packet.
     */
    public static void predictBuy(final Skill skill) {
        final String id = skill.getID().toLowerCase();
        final int currentLvl = getSkillLevel(id);

        // The same SkillQueries check the purchase flow uses is run on cached state. When it
        // fails, nothing changes locally.
        if (!SkillQueries.canBuy(
                skill, getCurrentContext(id), getConfigBool("purchase_system", true))) return;

        // Optimistic UI: Client local update for better feeling instant feedback
        final int price = skill.getPrices().get(currentLvl);
        clientSP -= price;
        updateSkillLevels(id, currentLvl + 1);
    }

    /**
     * We know the client data. We can actually do a basic check already on client cache before sending a packet.
     */
    public static void predictBuyMax(final Skill skill) {
        final String id = skill.getID().toLowerCase();
        final int currentLvl = getSkillLevel(id);

        // SkillQueries.buy works out how many levels the cached SP affords and what they cost
        // together. Nothing changes when it reports zero levels.
        final BulkPurchaseResult bulkResult = SkillQueries.buy(
                skill, getCurrentContext(id), getConfigBool("purchase_system", true));
        if (bulkResult.levelToAdd() > 0)
        {
            clientSP -= bulkResult.spToWithdraw();
            updateSkillLevels(id, currentLvl + bulkResult.levelToAdd());
        }
    }

    /**
     * We know the client data. We can actually do a basic check already on client cache before sending a packet.
     */
    public static void predictRefund(final Skill skill) {
        final String id = skill.getID().toLowerCase();
        final int currentLvl = getSkillLevel(id);

        // Same guard the refund flow uses, evaluated on the cached context.
        if (!SkillQueries.canRefund(skill, getCurrentContext(id))) return;

        // Optimistic UI: local update for better feeling instant feedback
        updateSkillLevels(id, currentLvl - 1);
        // The refund is the price paid for the level just removed. For example, from level 3 with
        // prices [1, 2, 4], the level becomes 2 and 4 SP come back. A level beyond the price list,
        // or a non-positive price, returns no SP.
        final List<Integer> prices = skill.getPrices();
        if (currentLvl - 1 < prices.size()) {
            final int refundAmount = prices.get(currentLvl - 1);
            if (refundAmount > 0) clientSP += refundAmount;
        }
    }

    public static void predictRefundMax(final Skill skill) {
        final String id = skill.getID().toLowerCase(Locale.ROOT);
        // Skills at level 0 or below have nothing to refund.
        if (getSkillLevel(id) <= 0) return;

        if (!SkillQueries.canRefund(skill, getCurrentContext(id))) return;

        // The refund total is computed from the context while the old level is still cached.
        // Setting the level to 0 first would change that context.
        final int spToRefund = SkillQueries.refund(skill, getCurrentContext(id));
        if (spToRefund > 0) clientSP += spToRefund;
        updateSkillLevels(id, 0);
    }

    /**
     * Clear cached Client data.
     */
    public static void clearCache(final Enums.ResetType type) {
        // ALL and SHUTDOWN run the same five resets, and SHUTDOWN then also runs shutDownReset.
        // Any other value, or an unlisted one, hits default and does nothing.
        switch (type) {
            case ALL:
                resetMetadata();
                resetSkills();
                resetStats();
                resetLimits();
                resetProfession();
                break;
            case METADATA:     resetMetadata();       break;
            case SKILLS:       resetSkills();         break;
            case STATS:        resetStats();          break;
            case LIMITS:       resetLimits();         break;
            case IDENTITY:  resetProfession(); break;
            case SHUTDOWN:
                resetMetadata();
                resetSkills();
                resetStats();
                resetLimits();
                resetProfession();
                shutDownReset();
                break;
            default: break;
        }
    }

    //Getters
    public static float getXP() {
        // XP into the current level: progress fraction times the XP the level needs. For example,
        // 0.5 × 40 gives 20.
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        return player.experienceProgress * player.getXpNeededForNextLevel();
    }
    public static int getSP() {
        return clientSP;
    }
    /**
     * Vanilla experience level, not skill level; it is 0 when no player exists.
     */
    public static int getLvl() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : player.experienceLevel;
    }
    public static float getXpGoal() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : player.getXpNeededForNextLevel();
    }
    /**
     * Returns the current UI-facing XP->SP exchange cost: the configured base
     * cost plus the point multiplier times the total growth points, divided by
     * the {@code sp_multiplier} attribute when that is positive.
     */
    public static int getExchangeCost() {
        // Both config values are clamped: the base to at least 1 and the multiplier to at least 0.
        // For example, base 10, multiplier 2 and 15 total growth points give a cost of 40.
        final int base = Math.max(1, getConfigInt("sp_exchange_base_cost", 10));
        final int mult = Math.max(0, getConfigInt("sp_exchange_point_multiplier", 2));
        final long dynamicCost = base + mult * GrowthPointRules.total(
                clientSP, getAllocatedSp());

        final LocalPlayer player = Minecraft.getInstance().player;
        // Without a player, or with a multiplier of 0 or less, the undivided cost is returned,
        // clamped to Integer.MAX_VALUE.
        if (player == null) return (int) Math.min(Integer.MAX_VALUE, dynamicCost);

        final double spMultiplier =
                player.getAttributeValue(com.dalbenia.edenpower.impl.server.active.AttributeRegistry.SP_MULTIPLIER);
        if (spMultiplier <= 0) return (int) Math.min(Integer.MAX_VALUE, dynamicCost);

        // Rounds up and never returns less than 1. For example, a cost of 40 with an sp_multiplier
        // of 1.5 gives ceil(26.67) = 27.
        return Math.max(1, (int) Math.ceil((double) dynamicCost / spMultiplier));
    }

    /**
     * Total SP allocated into skills, from the progression snapshot.
     */
    public static int getAllocatedSp() {
        return progression.snapshot().allocatedPoints();
    }

    /**
     * Returns the client player's current experience points.
     */
    public static long getExperiencePoints() {
        return ExperiencePoints.of(Minecraft.getInstance().player);
    }

    /**
     * Whether SP is not capped and the player currently has enough XP to pay
     * for one exchange.
     */
    public static boolean canAffordExchange() {
        // Compares total experience points with the per-exchange cost, so the answer can change
        // with SP, allocated SP, config or the multiplier attribute.
        return !isSpCapped() && getExperiencePoints() >= getExchangeCost();
    }

    public static List<Skill> getAllSkills() {
        // Each call returns a new mutable list, so callers can sort or filter it without touching
        // the snapshot.
        return new ArrayList<>(progression.snapshot().skills().values());
    }
    public static List<String> getAllSkillIDs() {
        return new ArrayList<>(progression.snapshot().skills().keySet());
    }
    public static List<String> getAllBookmarkedIDs() {
        return new ArrayList<>(progression.snapshot().bookmarks());
    }
    public static List<String> getPurchasedSkills() {
        return new ArrayList<>(progression.snapshot().purchased());
    }
    /**
     * Returns the cached level of a skill. Spells that are not unlocked report 0.
     */
    public static int getSkillLevel(final String id) {
        // A spell with no unlock reports 0 even when a level is cached, which also keeps it
        // disabled in isSkillEnabled.
        if (SpellDefinitions.contains(id) && !SpellProjection.isUnlocked(id)) {
            return 0;
        }
        // Level keys are looked up in lower case; an unknown skill reads as level 0.
        return progression.snapshot().levels().getOrDefault(id.toLowerCase(), 0);
    }
    public static Skill getSkill(final String id) {
        // Returns null for an unknown id.
        return progression.snapshot().skills().getOrDefault(id.toLowerCase(), null);
    }
    public static int getSkillTableVersion() {
        return progression.snapshot().definitionVersion();
    }
    public static boolean isSkillBookmarked(final String id) {
        // Bookmarks are matched by lower-cased id.
        return progression.snapshot().bookmarks().contains(id.toLowerCase());
    }
    /** Remaining cloud riding ticks. 0 = none/expired. */
    private static int cloudRidingRemaining = 0;
    /**
     * Negative timer values are stored as 0.
     */
    public static void setCloudRidingRemaining(final int remaining) {
        cloudRidingRemaining = Math.max(0, remaining);
    }
    public static int getCloudRidingRemaining() {
        // Only reported while the skill is owned and enabled.
        if (getSkillLevel("skyward_steps") <= 0) return 0;
        if (!isSkillEnabled("skyward_steps")) return 0;
        return cloudRidingRemaining;
    }

    /** Remaining water walking ticks. 0 = not walking. */
    private static int waterWalkRemaining = 0;
    /**
     * Negative timer values are stored as 0.
     */
    public static void setWaterWalkRemaining(final int remaining) {
        waterWalkRemaining = Math.max(0, remaining);
    }
    public static int getWaterWalkRemaining() {
        // Only reported while the skill is owned and enabled.
        if (getSkillLevel("wave_stride") <= 0) return 0;
        if (!isSkillEnabled("wave_stride")) return 0;
        return waterWalkRemaining;
    }

    public static int getWaterWalkMaxTicks() {
        // Level 0 returns 0 without calling the effect, so WaterWalkingEffect.maxTicks only ever
        // sees a positive level.
        final int lvl = getSkillLevel("wave_stride");
        if (lvl <= 0) return 0;
        return WaterWalkingEffect.maxTicks(getSkill("wave_stride"), lvl);
    }
    /** Last synced Soul Shield values. */
    private static float soulShieldMax = 0.0F;
    /**
     * The current value is kept within 0..max. For example, max 10 with current 14 stores 10, and
     * a negative max stores 0 for both.
     */
    private static float soulShieldCurrent = 0.0F;
    public static void applySoulShield(final float max, final float current) {
        soulShieldMax = Math.max(0.0F, max);
        soulShieldCurrent = Math.max(0.0F, Math.min(current, soulShieldMax));
    }
    public static float getSoulShieldMax() {
        return soulShieldMax;
    }
    public static float getSoulShieldCurrent() {
        return soulShieldCurrent;
    }

    private static final FurnaceProjection furnaceProjection = new FurnaceProjection();
    /**
     * nanoTime deadline before which no new furnace resync is sent; 0 means none has been sent.
     */
    private static long furnaceResyncAfter;
    // Bindings per dimension are immutable and replaced as a whole on each rebuild.
    /** Client furnace entry, including the server-provided key. */
    public record FurnaceBinding(String key,
                                 net.minecraft.core.BlockPos pos,
                                 net.minecraft.world.phys.AABB box,
                                 java.util.UUID owner) {}

    /**
     * Key is the dimension; each list holds bindings parsed from server keys. Readers get the
     * immutable lists of the latest rebuild.
     */
    private static Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, List<FurnaceBinding>>
            clientFurnaceBindings = Map.of();

    // Applies a furnace page; on a gap, asks the server for a resync at most once every 5 seconds.
    public static void applyFurnacePage(final com.dalbenia.edenpower.world.FurnacePublication.Page page) {
        // A PUBLISHED result rebuilds all bindings from the projection's owner map. A GAP result
        // means pages are missing, so a full resync is requested instead.
        final FurnaceProjection.Result result = furnaceProjection.accept(page);
        if (result == FurnaceProjection.Result.PUBLISHED) {
            rebuildFurnaceBindingKeys(furnaceProjection.owners());
        } else if (result == FurnaceProjection.Result.GAP) {
            final long now = System.nanoTime();
            // The subtraction compare stays correct across nanoTime wrap-around. After a request
            // at time t, the next is allowed only from t + 5 s.
            if (furnaceResyncAfter == 0 || now - furnaceResyncAfter >= 0L) {
                furnaceResyncAfter = now + 5_000_000_000L;
                net.neoforged.neoforge.network.PacketDistributor
                        .sendToServer(com.dalbenia.edenpower.network.CFurnaceResyncPayload.INSTANCE);
            }
        }
    }

    // Applies per-key changes on top of the bindings shown, until the next published page replaces them.
    public static void applyFurnaceBindingChanges(final Map<String, java.util.UUID> added, final Set<String> removed) {
        // Rebuilds a key-to-owner map from the current bindings, so keys that failed to parse
        // earlier are already gone. Removals run before additions, so a key in both sets ends up
        // added.
        final Map<String, java.util.UUID> owners = new HashMap<>();
        clientFurnaceBindings.values().forEach(list -> list.forEach(b -> owners.put(b.key(), b.owner())));
        owners.keySet().removeAll(removed);
        owners.putAll(added);
        rebuildFurnaceBindingKeys(owners);
    }

    private static void rebuildFurnaceBindingKeys(final Map<String, java.util.UUID> owners) {
        final Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, List<FurnaceBinding>> grouped =
                new HashMap<>();
        for (final Map.Entry<String, java.util.UUID> entry
                : owners.entrySet()) {
            // Keys SmeltingSpeedEffect.parse cannot decode are skipped, not treated as errors.
            final SmeltingSpeedEffect.DecodedFurnace decoded =
                    SmeltingSpeedEffect.parse(entry.getKey());
            if (decoded == null) continue;
            // Each binding gets a one-block box at its position, grouped by the decoded dimension.
            grouped.computeIfAbsent(decoded.dimension(), id -> new ArrayList<>()).add(
                    new FurnaceBinding(entry.getKey(), decoded.pos(),
                            new net.minecraft.world.phys.AABB(decoded.pos()), entry.getValue()));
        }
        final Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, List<FurnaceBinding>>
                frozen = new HashMap<>(grouped.size());
        // Lists and map are frozen with copyOf and swapped in as one new reference, so a reader
        // never sees a half-built map.
        grouped.forEach((dimension, list) -> frozen.put(dimension, List.copyOf(list)));
        clientFurnaceBindings = Map.copyOf(frozen);
    }

    public static List<FurnaceBinding> getFurnaceBindings(
            final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        // A dimension with no bindings gets an empty immutable list, never null.
        return clientFurnaceBindings.getOrDefault(dimension, List.of());
    }

    @Nullable
    public static Category getCategory(@NotNull final String id) {
        // Category ids are looked up exactly as given, without lower-casing; a missing id returns
        // null.
        return progression.snapshot().categories().getOrDefault(id, null);
    }

    public static boolean hasCategories() {
        return !progression.snapshot().categories().isEmpty();
    }

    // SkillContext cache keyed by skill ID. An entry is reused while the player, skill level,
    // player level, SP and the owned skill list instance are unchanged.
    private record CachedSkillContext(
            LocalPlayer player,
            int skillLvl,
            int playerLvl,
            int sp,
            List<String> ownedSkillIds,
            SkillContext context) {}

    /**
     * Never evicted one by one; it grows by one entry per distinct skill id and is emptied only by
     * shutDownReset.
     */
    private static final Map<String, CachedSkillContext> skillContextCache = new HashMap<>();

    @NotNull
    public static SkillContext getCurrentContext(final String skillID) {
        // Ensure local player is not null
        final LocalPlayer player = Minecraft.getInstance().player;
        // Throws NullPointerException when no local player exists, so the predict methods must
        // only run in-game.
        Objects.requireNonNull(player, "Attempt to access SkillContext with null client.");

        final String key = skillID.toLowerCase();
        final int skillLvl = getSkillLevel(key);
        final int playerLvl = getLvl();
        final List<String> owned = progression.snapshot().purchased();

        final CachedSkillContext cached = skillContextCache.get(key);
        // Player and owned list are compared by identity, so a new purchased list instance from
        // the snapshot invalidates the entry even when its contents match.
        if (cached != null
                && cached.player() == player
                && cached.skillLvl() == skillLvl
                && cached.playerLvl() == playerLvl
                && cached.sp() == clientSP
                && cached.ownedSkillIds() == owned) {
            return cached.context();
        }
        // The context captures the level, player level, SP and owned list at this moment; a later
        // SP change yields a fresh context on the next call.
        final SkillContext context = new SkillContext(skillLvl, playerLvl, clientSP, owned);
        skillContextCache.put(key, new CachedSkillContext(
                player, skillLvl, playerLvl, clientSP, owned, context));
        return context;
    }

    public static int getUnlockedSkills() {
        // Reports progression's owned-level count, not the size of the purchased list.
        return progression.snapshot().ownedLevels();
    }

    /**
     * Only a Boolean value counts; a string such as "true" returns the fallback.
     */
    public static boolean getConfigBool(final String id, final boolean fallback) {
        final Object value = clientConfigMap.get(id);
        if (value instanceof Boolean bool) {
            return bool;
        }
        return fallback;
    }
    /**
     * Accepts any Number, so an Integer or Long config value is widened to double.
     */
    public static double getConfigDouble(final String id, final double fallback) {
        final Object value = clientConfigMap.get(id);
        if (value instanceof Double dbl) {
            return dbl;
        } else if (value instanceof Number nbr) {
            return nbr.doubleValue();
        }
        return fallback;
    }
    /**
     * Only an exact Integer counts; a Long or Double value returns the fallback.
     */
    public static int getConfigInt(final String id, final int fallback) {
        final Object value = clientConfigMap.get(id);
        if (value instanceof Integer nbr) {
            return nbr;
        }
        return fallback;
    }

    // Parsed colors are cached; the cache is cleared when it reaches the limit to bound its growth.
    private static final java.util.Map<String, Integer> colorCache = new java.util.HashMap<>();
    /**
     * When the cache reaches this size it is emptied wholesale before the next insert, so it holds
     * at most 64 entries.
     */
    private static final int COLOR_CACHE_LIMIT = 64;

    /**
     * Parses a hex color string. Any "#" is removed; "RRGGBB" gets a full alpha,
     * other values are parsed as given (e.g. "AARRGGBB"). Returns the fallback
     * for null, empty or unparsable input.
     */
    public static int parseColor(final String hexString, final int fallback) {
        // Results are cached by the raw input string, so "#FF0000" and "FF0000" take separate
        // entries.
        if (hexString == null || hexString.isEmpty()) return fallback;
        final Integer cached = colorCache.get(hexString);
        if (cached != null) return cached;
        final int parsed;
        try {
            // Every '#' is removed. Six digits get an opaque alpha, so "FF0000" becomes
            // 0xFFFF0000. Other lengths parse as they stand, so "80FF0000" keeps 0x80 alpha.
            final String clean = hexString.replace("#", "");
            final long result;
            if (clean.length() == 6) {
                result = Long.parseLong("FF" + clean, 16);
            } else {
                result = Long.parseLong(clean, 16);
            }
            // Parsing as long allows eight-digit values above Integer.MAX_VALUE. The int cast
            // keeps the low 32 bits, so high alpha values come out negative.
            parsed = (int) result;
        } catch (final NumberFormatException e) {
            // Failed parses return before caching, so a bad string is parsed again on every call.
            return fallback;
        }
        if (colorCache.size() >= COLOR_CACHE_LIMIT) colorCache.clear();
        colorCache.put(hexString, parsed);
        return parsed;
    }

    /**
     * Reset Metadata variables.
     */
    private static void resetMetadata() {
        // Resets only unspent SP and the auto-exchange flag; the SP cap is reset only on shutdown.
        clientSP = 0;
        clientAutoExchange = false;
    }

    /**
     * Wipe the data synchronized from the server on Skill update.
     */
    private static void resetSkills() {
        // Clears levels and spell proficiency, both skill timers and all furnace state, including
        // the resync deadline.
        progression.resetLevels();
        SpellProjection.resetProficiency();
        cloudRidingRemaining = 0;
        waterWalkRemaining = 0;
        furnaceProjection.clear();
        furnaceResyncAfter = 0;
        clientFurnaceBindings = Map.of();
    }

    /**
     * Wipe stat data.
     */
    private static void resetStats() {
        //Intentionally empty, fill in as needed.
    }

    private static void resetProfession() {
        // Resets the identity projection; only SHUTDOWN also disconnects it.
        IdentityProjection.reset();
    }

    /**
     * Wipe all limit variables.
     */
    private static void resetLimits() {
        //Intentionally empty, fill in as needed.
    }

    /**
     * Wipe all remaining client caches on shutdown.
     */
    private static void shutDownReset() {
        // Restores the cap and hints to their startup values.
        updateSpCap(Integer.MAX_VALUE, "", java.util.List.of());
        JourneyClientRules.clear();
        ClientEffectTargets.clear();
        DockedSkillTooltip.clearCache();
        SkillTextEnvironment.clear();
        SpellWheelLoadout.invalidateDisplayCache();
        SpellProjection.disconnect();
        clientConfigMap.clear();
        // Disconnects the progression projection instead of only resetting levels as resetSkills
        // does.
        progression.disconnect();
        // Dropping cached contexts here keeps them from holding the old LocalPlayer.
        skillContextCache.clear();
        cloudRidingRemaining = 0;
        waterWalkRemaining = 0;
        soulShieldMax = 0.0F;
        soulShieldCurrent = 0.0F;
        furnaceProjection.clear();
        furnaceResyncAfter = 0;
        clientFurnaceBindings = Map.of();
        IdentityProjection.disconnect();
        clientAutoExchange = false;
        clientKeepsakeSlots.clear(); clientKeepsakeHotbarItems = Map.of();
        clientKeepsakeCurioSlots.clear(); clientKeepsakeBoxSlots.clear();
        pendingKeepsakeSlots.clear(); pendingKeepsakeCurioSlots.clear(); pendingKeepsakeBoxSlots.clear(); invalidateKeepsakeViews();
        clientKeepsakeCapacity = 0;
        clientKeepsakeUsed = 0;
        // Resets keepsake sync state, so capacity falls back to the skill-level calculation until
        // a new snapshot arrives.
        keepsakeSync.clear();
        colorCache.clear();
    }

    private static void debugMessage(final Component text) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // Messages sent while no player exists are dropped. The false argument sends them to chat
        // rather than the action bar.
        if (player == null) return;
        player.displayClientMessage(text, false);
    }
}
