/*
 * Holds one player's nine teleport points as a NeoForge attachment: slot 0 is the death point,
 * slots 1 and 2 are named SPAWN_SLOT and LAST_SLOT, and slots 3 through 8 are manual points with
 * two journey flags each. Alongside the points it keeps per-slot cooldown deadlines and lengths in
 * game ticks, the departure of the latest teleport, and a damage-until tick. After a teleport,
 * completeOwnerTeleport saves the departure, then either consumes the death point or starts that
 * slot's cooldown. serializeNBT and deserializeNBT round-trip all of this, and deserializeNBT
 * clears everything before it reads.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class SoulHomecomingBox implements INBTSerializable<CompoundTag> {
    public static final int SIZE = 9;
    public static final int DEATH_SLOT = 0;
    public static final int SPAWN_SLOT = 1;
    public static final int LAST_SLOT = 2;
    public static final int MANUAL_SLOTS = 6;
    public static final int FIRST_MANUAL_SLOT = 3;

    private static final String KEY_POINTS = "points";
    private static final String KEY_SLOT = "slot";
    private static final String KEY_COOLDOWNS = "cooldowns";
    private static final String KEY_UNTIL = "until";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_LAST_POINT = "last_point";
    private static final String KEY_DAMAGE_UNTIL = "damage_until";

    private final SoulHomecomingPoint[] slots = new SoulHomecomingPoint[SIZE];
    private final boolean[] journeyRecorded = new boolean[SIZE];
    private final boolean[] journeyNamed = new boolean[SIZE];
    /**
     * Game tick set through setDamageUntil; serializeNBT writes it only when positive, and
     * deserializeNBT reads a missing or negative value as 0.
     */
    private long damageUntil = 0;

    public long getDamageUntil() {
        return damageUntil;
    }

    public void setDamageUntil(long damageUntil) {
        // Negative ticks are rejected here, while deserializeNBT clamps them to 0.
        if (damageUntil < 0) {
            throw new IllegalArgumentException("受伤结束刻不能为负数");
        }
        this.damageUntil = damageUntil;
    }

    /**
     * This can only become true when confirmJourneyRecord runs and then confirmJourneyName runs on
     * a manual slot.
     */
    public boolean journeyManual(int slot) {
        return isManualSlot(slot) && journeyRecorded[slot] && journeyNamed[slot];
    }

    public void confirmJourneyRecord(int slot, boolean survived) {
        // Empty or non-manual slots are ignored, and every new record clears the name flag, so the
        // name must be confirmed again.
        if (!isManualSlot(slot) || slots[slot] == null) return;
        journeyRecorded[slot] = survived;
        journeyNamed[slot] = false;
    }

    public void confirmJourneyName(int slot, boolean survived) {
        if (!isManualSlot(slot)) return;
        // The name flag holds only if survived is true, the record flag is already set and the
        // stored point has a name; otherwise it is cleared, so calling this before
        // confirmJourneyRecord leaves it false.
        journeyNamed[slot] = survived && journeyRecorded[slot] && slots[slot] != null
                && slots[slot].hasName();
    }
    /**
     * Departure point of the most recent teleport, kept outside the slot array; only
     * completeOwnerTeleport, setLastTeleport, clear and deserializeNBT change it.
     */
    private SoulHomecomingPoint lastPoint = null;
    /**
     * Absolute game tick at which each slot's cooldown ends; 0 means no cooldown.
     */
    private final long[] cooldownUntil = new long[SIZE];
    /**
     * Length in ticks of the last cooldown started per slot; it stays set after the cooldown ends
     * until clearSlot, clear or restoreCooldowns.
     */
    private final long[] cooldownTotal = new long[SIZE];

    /**
     * Gives 0 for level 0 or below and the level itself up to 9, e.g. level 4 gives 4 and level 12
     * gives 9.
     */
    public static int capacityOfLevel(int level) {
        return level <= 0 ? 0 : Math.min(SIZE, level);
    }

    /**
     * Slot 3 needs level 4, whose capacity of 4 covers indices 0 through 3; negative slots map to
     * 1.
     */
    public static int unlockLevel(int slot) {
        return Math.max(1, slot + 1);
    }

    public static boolean isManualSlot(int slot) {
        return slot >= FIRST_MANUAL_SLOT && slot < SIZE;
    }

    /**
     * Every slot except the death slot can cool down, because using the death point removes it
     * instead.
     */
    public static boolean hasCooldown(int slot) {
        return slot > DEATH_SLOT && slot < SIZE;
    }

    public SoulHomecomingPoint get(int slot) {
        return slot < 0 || slot >= SIZE ? null : slots[slot];
    }

    public SoulHomecomingPoint death() {
        return slots[DEATH_SLOT];
    }

    public SoulHomecomingPoint lastTeleport() {
        return lastPoint;
    }

    public void setLastTeleport(SoulHomecomingPoint point) {
        if (point == null) return;
        lastPoint = point;
    }

    public record TeleportCommit(SoulHomecomingPoint replacedLast, SoulHomecomingPoint consumedDeath) {}

    /**
     * Returns the previous last point and, for the death slot, the death point it removed, so the
     * caller receives whatever this call discarded.
     */
    public TeleportCommit completeOwnerTeleport(
            int slot,
            SoulHomecomingPoint departure,
            long gameTime,
            long cooldownTicks
    ) {
        // A null departure or invalid slot changes nothing and returns a commit with both fields
        // null.
        if (departure == null || slot < 0 || slot >= SIZE) return new TeleportCommit(null, null);
        SoulHomecomingPoint replacedLast = lastPoint;
        lastPoint = departure;
        SoulHomecomingPoint consumedDeath = null;
        if (slot == DEATH_SLOT) {
            consumedDeath = slots[DEATH_SLOT];
            // Using the death point empties it along with its flags and cooldown, so it can be
            // used once, and no cooldown is started for it.
            clearSlot(DEATH_SLOT);
        } else {
            // Any other slot keeps its point; if cooldownTicks is 0 or less, startCooldown does
            // nothing.
            startCooldown(slot, gameTime, cooldownTicks);
        }
        return new TeleportCommit(replacedLast, consumedDeath);
    }

    /**
     * Only the nine slots are checked; lastPoint, cooldowns and damageUntil are not.
     */
    public boolean isEmpty() {
        for (SoulHomecomingPoint slot : slots) {
            if (slot != null) return false;
        }
        return true;
    }

    public void recordDeath(SoulHomecomingPoint point) {
        if (point == null) return;
        slots[DEATH_SLOT] = point;
    }

    public void setManual(int slot, SoulHomecomingPoint point) {
        if (point == null || !isManualSlot(slot)) return;
        slots[slot] = point;
        // A new manual point starts out unrecorded and unnamed, but its cooldown is kept.
        journeyRecorded[slot] = false;
        journeyNamed[slot] = false;
    }

    /**
     * Accepts any index from 0 to 8 and resets only the name flag, so an existing record flag
     * carries over to the new point.
     */
    public void set(int slot, SoulHomecomingPoint point) {
        if (point == null || slot < 0 || slot >= SIZE) return;
        slots[slot] = point;
        journeyNamed[slot] = false;
    }

    public void clearSlot(int slot) {
        if (slot < 0 || slot >= SIZE) return;
        slots[slot] = null;
        journeyRecorded[slot] = false;
        journeyNamed[slot] = false;
        cooldownUntil[slot] = 0L;
        cooldownTotal[slot] = 0L;
    }

    /**
     * damageUntil is left as it is.
     */
    public void clear() {
        Arrays.fill(slots, null);
        Arrays.fill(journeyRecorded, false);
        Arrays.fill(journeyNamed, false);
        Arrays.fill(cooldownUntil, 0L);
        Arrays.fill(cooldownTotal, 0L);
        lastPoint = null;
    }

    public long cooldownUntil(int slot) {
        return slot < 0 || slot >= SIZE ? 0L : cooldownUntil[slot];
    }

    public long cooldownTotal(int slot) {
        return slot < 0 || slot >= SIZE ? 0L : cooldownTotal[slot];
    }

    public void startCooldown(int slot, long gameTime, long ticks) {
        // Slot 0, out-of-range slots and non-positive lengths are ignored, and a negative clock
        // counts as 0; e.g. gameTime 1000 with ticks 200 gives until 1200 and total 200.
        if (!hasCooldown(slot) || ticks <= 0) return;
        if (gameTime < 0) gameTime = 0;
        cooldownUntil[slot] = gameTime + ticks;
        cooldownTotal[slot] = ticks;
    }

    public boolean isOnCooldown(int slot, long gameTime) {
        return cooldownRemaining(slot, gameTime) > 0;
    }

    public long cooldownRemaining(int slot, long gameTime) {
        long until = cooldownUntil(slot);
        // With until 1200, now 1150 gives 50, and now 1200 or later gives 0.
        return until > gameTime ? until - gameTime : 0L;
    }

    public record CooldownState(long remaining, long total) {}

    /**
     * Converts each deadline into ticks remaining relative to now, so restoreCooldowns can apply
     * it against another clock; the list always has nine entries and cannot be modified.
     */
    public List<CooldownState> snapshotCooldowns(long now) {
        var states = new ArrayList<CooldownState>(SIZE);
        for (int slot = 0; slot < SIZE; slot++) {
            states.add(new CooldownState(cooldownRemaining(slot, now), cooldownTotal(slot)));
        }
        return List.copyOf(states);
    }

    /**
     * Needs at least nine states, or List.get throws partway through; remaining 50 at now 5000
     * becomes 5050, and all nine slots are written, slot 0 included.
     */
    public void restoreCooldowns(long now, List<CooldownState> states) {
        for (int slot = 0; slot < SIZE; slot++) {
            var state = states.get(slot);
            cooldownUntil[slot] = state.remaining() > 0L ? now + state.remaining() : 0L;
            cooldownTotal[slot] = state.total();
        }
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag root = new CompoundTag();
        ListTag points = new ListTag();
        for (int slot = 0; slot < SIZE; slot++) {
            SoulHomecomingPoint point = slots[slot];
            if (point == null) continue;
            // The point's own tag is extended with slot and both journey flags, so the keys that
            // point saves must not reuse those names.
            CompoundTag tag = point.save();
            tag.putInt(KEY_SLOT, slot);
            tag.putBoolean("journey_recorded", journeyRecorded[slot]);
            tag.putBoolean("journey_named", journeyNamed[slot]);
            points.add(tag);
        }
        root.put(KEY_POINTS, points);
        ListTag cooldowns = new ListTag();
        for (int slot = 0; slot < SIZE; slot++) {
            // Skips slots with neither a deadline nor a total, but keeps an expired cooldown whose
            // total is still set.
            if (cooldownUntil[slot] <= 0L && cooldownTotal[slot] <= 0L) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt(KEY_SLOT, slot);
            tag.putLong(KEY_UNTIL, cooldownUntil[slot]);
            tag.putLong(KEY_TOTAL, cooldownTotal[slot]);
            cooldowns.add(tag);
        }
        root.put(KEY_COOLDOWNS, cooldowns);
        if (lastPoint != null) root.put(KEY_LAST_POINT, lastPoint.save());
        if (damageUntil > 0) root.putLong(KEY_DAMAGE_UNTIL, damageUntil);
        return root;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Starting from clear() leaves anything missing from the tag empty, null or zero.
        clear();
        ListTag points = tag.getList(KEY_POINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < points.size(); i++) {
            CompoundTag pointTag = points.getCompound(i);
            int slot = pointTag.getInt(KEY_SLOT);
            // Out-of-range slots are skipped, and a later entry for the same slot overwrites an
            // earlier one.
            if (slot < 0 || slot >= SIZE) continue;
            SoulHomecomingPoint point = SoulHomecomingPoint.load(pointTag);
            if (point != null) {
                slots[slot] = point;
                // Only manual slots can be recorded; a missing key counts as true, and a stored
                // false stays false.
                journeyRecorded[slot] = isManualSlot(slot)
                        && (!pointTag.contains("journey_recorded") || pointTag.getBoolean("journey_recorded"));
                // The name flag also needs the record flag and a named point, and a missing key
                // again counts as true.
                journeyNamed[slot] = journeyRecorded[slot] && point.hasName()
                        && (!pointTag.contains("journey_named") || pointTag.getBoolean("journey_named"));
            }
        }
        ListTag cooldowns = tag.getList(KEY_COOLDOWNS, Tag.TAG_COMPOUND);
        for (int i = 0; i < cooldowns.size(); i++) {
            CompoundTag cooldownTag = cooldowns.getCompound(i);
            int slot = cooldownTag.getInt(KEY_SLOT);
            // The death slot and invalid slots are skipped, matching startCooldown.
            if (!hasCooldown(slot)) continue;
            cooldownUntil[slot] = cooldownTag.getLong(KEY_UNTIL);
            cooldownTotal[slot] = cooldownTag.getLong(KEY_TOTAL);
        }
        if (tag.contains(KEY_LAST_POINT, Tag.TAG_COMPOUND))
            this.lastPoint = SoulHomecomingPoint.load(tag.getCompound(KEY_LAST_POINT));
        this.damageUntil = Math.max(0L, tag.getLong(KEY_DAMAGE_UNTIL));
    }

    public static final class Registration {
        private Registration() {
        }

        public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
                DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
        /**
         * The default value of this attachment type is a new, empty box.
         */
        public static final Supplier<AttachmentType<SoulHomecomingBox>> DATA = ATTACHMENT_TYPES.register(
                "soul_homecoming_box",
                () -> AttachmentType.builder(SoulHomecomingBox::new).build()
        );
    }
}
