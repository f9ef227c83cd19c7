/*
 * Every edit (assign, toggleSkill, clear, swap, select, dropSelectionIfUnbound) calls
 * requireRequest before it changes anything. save then advances sentSequence and sends a full copy
 * of the slots and selection. applySnapshot accepts server data only when its sequence is 0 with
 * no pending edit, or equals the latest sequence sent. Reads go through boundedSkills, which
 * rebuilds its list after invalidateDisplayCache or when the reference to the definition list or
 * the unlock set changes. Changing a slot that holds solar_torrent, and any change of selection,
 * first ask the sink to interrupt a sustained cast.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.spell.SpellDefinitions;
import com.dalbenia.edenpower.spell.SpellWheel;
import com.dalbenia.edenpower.spell.client.SpellProjection;
import com.dalbenia.edenpower.spell.client.SpellWheelRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 客户端法术轮盘缓存：12 格布置与当前选中技能。由服务端快照装入，
 * 每次编辑把全量布置连同递增序号发给服务端。
 */
public final class SpellWheelLoadout {

    public static final int SLOT_COUNT = 12;

    /** 12 格布置："" = 空格，其余原样存储，可见性由 canEquip 判定。 */
    private static final List<String> SLOTS = new ArrayList<>(Collections.nCopies(SLOT_COUNT, ""));
    /** 当前选中技能 id（"" = 无）。 */
    private static String selected = "";
    /** 服务端权威数据是否已收到。 */
    private static boolean loaded;
    /** boundedSkills 缓存，键 = 注册列表引用 + 解锁集引用。 */
    private static List<String> cachedBounded;
    /** 选中技能在可显列表中的下标，随缓存一同刷新。 */
    private static int selectedBoundIndex = -1;
    /**
     * The registry list and unlock set the cache was built from; they are compared by reference,
     * not by content.
     */
    private static List<String> cachedRegistry;
    private static Set<String> cachedUnlocks;
    /** 已发出编辑请求的单调序号。 */
    private static int sentSequence;
    /** 已应用到本地的权威序号。 */
    private static int confirmedSequence;

    public static void invalidateDisplayCache() {
        cachedBounded = null;
    }

    private SpellWheelLoadout() {
    }

    // ---------------- 快照写入 ----------------

    /**
     * 接收服务端权威快照；序号越界或过期的快照被丢弃。
     */
    public static void applySnapshot(List<String> slots, String selection, int sequence) {
        // Negative sequences, and any sequence above the last one this client sent, are rejected.
        if (sequence < 0 || sequence > sentSequence) {
            return;
        }
        // 序号 0 的快照不得覆盖尚未确认的本地编辑
        if (sequence == 0 && loaded && confirmedSequence < sentSequence) {
            return;
        }
        // 只接受最新请求的确认
        if (sequence > 0 && sequence < sentSequence) {
            return;
        }
        // The filter passed to replace accepts every id; visibility is decided later by canEquip.
        SpellWheel projection = new SpellWheel();
        projection.replace(slots, selection, id -> true);
        // Sequence 0 leaves confirmedSequence alone, so pending edits stay unconfirmed.
        if (sequence > 0) {
            confirmedSequence = sequence;
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            SLOTS.set(slot, projection.slots().get(slot));
        }
        selected = projection.selected();
        loaded = true;
        // The registry and unlock references may not have changed, so the rebuild has to be
        // forced.
        invalidateDisplayCache();
    }

    private static String normalize(String id) {
        return SpellWheel.normalize(id);
    }

    private static void requireRequest() {
        SpellWheelRequests.sink();
        // At Integer.MAX_VALUE the next save would wrap sentSequence to a negative number, which
        // applySnapshot rejects. The exception stops the edit before any slot changes.
        if (sentSequence == Integer.MAX_VALUE) {
            throw new IllegalStateException("轮盘请求序列耗尽，必须重连");
        }
    }

    private static void save() {
        invalidateDisplayCache();
        // Before the first snapshot nothing is sent and the sequence does not advance.
        if (!loaded) {
            return;
        }
        // 选中技能已不在任何槽中时清除选择
        if (!SLOTS.contains(selected)) {
            selected = "";
        }
        // Pre-increment makes the first request carry 1, so 0 never marks a sent request.
        sentSequence++;
        SpellWheelRequests.sink().save(List.copyOf(SLOTS), selected, sentSequence);
    }

    // ---------------- 查询 ----------------

    /**
     * 第 index 槽的可装技能；未装 / 不可装 / 越界 = ""。
     */
    public static String skillAt(int index) {
        if (!loaded || index < 0 || index >= SLOT_COUNT) {
            return "";
        }
        String id = SLOTS.get(index);
        // Slots may hold locked or unknown ids; they read as empty here but are not removed.
        return canEquip(id) ? id : "";
    }

    /**
     * 已装入数据、id 合法且已解锁。
     */
    public static boolean canEquip(String skillId) {
        String id = normalize(skillId);
        return loaded && !id.isEmpty() && SpellDefinitions.contains(id)
                && SpellProjection.isUnlocked(id);
    }

    /**
     * 第 index 槽是否有可装技能。
     */
    public static boolean isFilled(int index) {
        return !skillAt(index).isEmpty();
    }

    /**
     * 可显技能个数。
     */
    public static int filledCount() {
        return boundedSkills().size();
    }

    /**
     * 可显技能 id 列表（按槽序，跳过不可装的槽）。
     */
    public static List<String> boundedSkills() {
        List<String> registryRef = SpellDefinitions.ids();
        Set<String> unlockRef = SpellProjection.snapshot().unlocked();
        // A new unlock-set object triggers a rebuild even when its contents are equal.
        if (cachedBounded == null || cachedRegistry != registryRef
                || cachedUnlocks != unlockRef) {
            List<String> list = new ArrayList<>();
            if (loaded) {
                for (String id : SLOTS) {
                    if (canEquip(id)) {
                        list.add(id);
                    }
                }
            }
            cachedBounded = List.copyOf(list);
            // Computed together with the list, so the index always refers to the current cache.
            selectedBoundIndex = cachedBounded.indexOf(selected);
            cachedRegistry = registryRef;
            cachedUnlocks = unlockRef;
        }
        return cachedBounded;
    }

    // ---------------- 编辑 ----------------

    /**
     * 技能所在槽位；不可装或不在轮盘 = -1。
     */
    public static int indexOf(String skillId) {
        String id = normalize(skillId);
        // The lookup is in the raw slots, and a locked skill reports -1 even when it is stored.
        return canEquip(id) ? SLOTS.indexOf(id) : -1;
    }

    /**
     * 把技能装进第 index 槽，若已在其他槽则从原槽移走（一技只占一槽）。
     */
    public static boolean assign(int index, String skillId) {
        String id = normalize(skillId);
        if (!canEquip(id) || index < 0 || index >= SLOT_COUNT) {
            return false;
        }
        int from = SLOTS.indexOf(id);
        // Assigning a skill to the slot it already holds sends nothing.
        if (from == index) {
            return false;
        }
        requireRequest();
        if (from >= 0) {
            // Emptying the old slot keeps one skill to one slot: moving a skill from slot 2 to
            // slot 5 leaves slot 2 empty and sends a single request.
            SLOTS.set(from, "");
        }
        // Overwriting solar_torrent asks for an interrupt before the slot changes.
        if ("solar_torrent".equals(SLOTS.get(index))) {
            interruptSustained();
        }
        SLOTS.set(index, id);
        save();
        return true;
    }

    /**
     * 在轮盘中则清出其槽，否则装入首个空槽；无空槽时返回 false。
     */
    public static boolean toggleSkill(String skillId) {
        String id = normalize(skillId);
        if (!canEquip(id)) {
            return false;
        }
        int idx = indexOf(id);
        if (idx >= 0) {
            return clear(idx);
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            // isFilled treats locked or unknown ids as empty, so such a slot can be overwritten
            // here.
            if (!isFilled(i)) {
                return assign(i, id);
            }
        }
        return false;
    }

    /**
     * 清空第 index 槽。
     */
    public static boolean clear(int index) {
        // Checks the raw slot, so a slot holding a locked id can still be cleared.
        if (!loaded || index < 0 || index >= SLOT_COUNT || SLOTS.get(index).isEmpty()) {
            return false;
        }
        requireRequest();
        if ("solar_torrent".equals(SLOTS.get(index))) {
            interruptSustained();
        }
        SLOTS.set(index, "");
        save();
        return true;
    }

    /**
     * 两槽交换（可含空槽）。from == to / 越界 / 双空 → false。
     */
    public static boolean swap(int from, int to) {
        if (!loaded || from == to || from < 0 || to < 0
                || from >= SLOT_COUNT || to >= SLOT_COUNT) {
            return false;
        }
        String a = SLOTS.get(from);
        String b = SLOTS.get(to);
        // Swapping two empty slots would change nothing; an empty slot and a filled one make a
        // move.
        if (a.isEmpty() && b.isEmpty()) {
            return false;
        }
        requireRequest();
        SLOTS.set(from, b);
        SLOTS.set(to, a);
        save();
        return true;
    }

    // ---------------- 选中 ----------------

    /**
     * 当前可显选中；不在可显集合即视作无选中。
     */
    public static String selectedSkill() {
        // A selection that is locked or unknown reads as empty but stays stored.
        return selectedBoundIndex() >= 0 ? selected : "";
    }

    public static int selectedBoundIndex() {
        if (!loaded || selected.isEmpty()) {
            return -1;
        }
        // Called only to refresh selectedBoundIndex when the cache is stale.
        boundedSkills();
        return selectedBoundIndex;
    }

    /**
     * 设置选中技能（"" = 清除选择）；非空 id 必须在轮盘中且可装。
     */
    public static void select(String skillId) {
        if (!loaded) {
            return;
        }
        String id = normalize(skillId);
        // A non-empty id must be equippable and sit in a slot; an empty id clears the selection.
        if (!id.isEmpty() && indexOf(id) < 0) {
            return;
        }
        if (id.equals(selected)) {
            return;
        }
        requireRequest();
        // Every actual change of selection interrupts a sustained cast before the request goes
        // out.
        interruptSustained();
        selected = id;
        save();
    }

    private static void interruptSustained() {
        SpellWheelRequests.sink().interruptIfSustained();
    }

    /**
     * 选中技能已不在任何槽中时清除选择并保存。
     */
    public static void dropSelectionIfUnbound() {
        // Uses the raw slots, so a selection that is still in a slot but locked is kept.
        if (!loaded || selected.isEmpty() || SLOTS.contains(selected)) {
            return;
        }
        requireRequest();
        selected = "";
        save();
    }

    /**
     * 重置全部本地状态，不发送请求。
     */
    public static void clear() {
        // Sequences restart at 0, so the next session's first snapshot passes the range checks.
        Collections.fill(SLOTS, "");
        selected = "";
        loaded = false;
        sentSequence = 0;
        confirmedSequence = 0;
        cachedRegistry = null;
        cachedUnlocks = null;
        invalidateDisplayCache();
    }
}
