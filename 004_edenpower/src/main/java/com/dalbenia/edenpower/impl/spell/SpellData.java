/*
 * Holds one player's spell state as a NeoForge attachment: levels, enable flags and bookmarks in a
 * SpellLevels; wheel, unlocks, cooldowns and proficiency in a SpellState; and a shadow-lurk
 * recovery tag. The public methods are thin delegates to those holders, while the recovery tag is
 * copied on every read and write. Saving writes all three into one body wrapped by
 * SmallStateFormat under "spell". Loading unwraps it, runs Codec.validate over the whole body,
 * reads into fresh holders and swaps them in only once every step has succeeded.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.impl.core.skill.SkillState;
import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.impl.server.skills.active.SpellState;
import com.dalbenia.edenpower.spell.SpellLevels;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** 玩家法术数据：等级、轮盘、解锁进度、冷却、熟练度与潜影恢复包。 */
public final class SpellData implements INBTSerializable<CompoundTag> {
    /**
     * Both holders are reassigned, never mutated in place, by deserializeNBT, so a failed load
     * leaves them untouched.
     */
    private SpellLevels levels = new SpellLevels();
    private SpellState spells = new SpellState();
    /**
     * An empty tag means no recovery is pending; hasShadowLurkRecovery relies on that, and
     * Codec.validate skips its field checks when it is empty.
     */
    private CompoundTag shadowLurkRecovery = new CompoundTag();

    /** 法术等级与启用状态委托给 SpellLevels。 */
    public int getSkillLevel(String id) { return levels.level(id); }
    public void setSkillLevel(String id, int value) { levels.level(id, value); }
    /**
     * True only when the skill is unlocked and its level is above 0; for example, level 3 while
     * still locked gives false.
     */
    public boolean canEnableSkill(String id) {
        return isActiveSkillUnlocked(id) && getSkillLevel(id) > 0;
    }
    /**
     * The stored flag alone is not enough: a skill whose flag stays on but that gets locked or
     * drops to level 0 reads as disabled.
     */
    public boolean isSkillEnabled(String id) { return levels.enabled(id) && canEnableSkill(id); }
    public void setSkillEnabled(String id, boolean enabled) { levels.enabled(id, enabled); }
    public List<String> getOwnedSkillIds() { return levels.owned(); }
    public List<String> getDisabledSkillIds() { return levels.disabled(); }
    public List<String> getBookmarks() { return levels.bookmarks(); }
    public boolean isBookmarked(String id) { return levels.bookmarked(id); }
    public void triggerBookmark(String id) { levels.toggleBookmark(id); }
    public List<String> wheelSlots() { return spells.wheel().slots(); }
    public String wheelSelection() { return spells.wheel().selected(); }
    public void replaceWheel(List<String> slots, String selection, Predicate<String> allowed) { spells.wheel().replace(slots, selection, allowed); }
    public boolean isActiveSkillUnlocked(String id) { return spells.unlocks().contains(id); }
    public boolean unlockActiveSkill(String id) { return spells.unlocks().unlock(id); }
    public boolean lockActiveSkill(String id) { return spells.unlocks().lock(id); }
    public void clearActiveSkillCommandLock(String id) { spells.unlocks().clearCommandLock(id); }
    public List<String> getActiveSkillUnlocks() { return spells.unlocks().snapshot(); }
    public int getActiveSkillUnlockProgress(String id) { return spells.unlocks().progress(id); }
    public Map<String, Integer> getActiveSkillUnlockProgress() { return spells.unlocks().progressSnapshot(); }
    public boolean advanceActiveSkillUnlock(String id) { return spells.unlocks().advance(id); }
    public boolean advanceActiveSkillUnlockTo(String id, int total) { return spells.unlocks().advanceTo(id, total); }
    public boolean advanceUniqueActiveSkillUnlock(String id, UUID source) { return spells.unlocks().advanceUnique(id, source); }
    public int getActiveSkillCooldown(String id) { return spells.cooldowns().remaining(id); }
    public int getActiveSkillCooldownTotal(String id) { return spells.cooldowns().total(id); }
    /**
     * Sets remaining and total to the same value, so 100 gives 100/100; Codec.validate later
     * requires remaining never to exceed total.
     */
    public void setActiveSkillCooldown(String id, int ticks) { spells.cooldowns().set(id, ticks, ticks); }
    public List<String> getActiveSkillCooldownIds() { return spells.cooldowns().ids(); }
    public List<TickCooldowns.Cooldown> getActiveSkillCooldownSnapshot() { return spells.cooldowns().snapshot(); }
    public void restoreActiveSkillCooldowns(List<TickCooldowns.Cooldown> values, String excluded) { spells.cooldowns().restoreExcept(values, excluded); }
    public List<String> tickActiveSkillCooldowns() { return spells.cooldowns().tick(); }
    public int getActiveSkillProficiency(String id) { return spells.proficiency(id); }
    public void setActiveSkillProficiency(String id, int value) { spells.proficiency(id, value); }

    /** 潜影恢复包只以副本读写。 */
    public CompoundTag shadowLurkRecovery() { return shadowLurkRecovery.copy(); }
    public boolean hasShadowLurkRecovery() { return !shadowLurkRecovery.isEmpty(); }
    /**
     * Null clears the pack; a non-null tag is copied, so later edits by the caller cannot reach
     * the stored state.
     */
    public void shadowLurkRecovery(CompoundTag value) { shadowLurkRecovery = value == null ? new CompoundTag() : value.copy(); }
    public void clearShadowLurkRecovery() { shadowLurkRecovery = new CompoundTag(); }

    /**
     * SkillState and SpellState write into the same tag, so their key names must not collide. The
     * recovery tag is copied so the body shares nothing mutable with this object.
     */
    private CompoundTag body() {
        CompoundTag tag = new CompoundTag();
        SkillState.write(tag, levels);
        spells.write(tag);
        tag.put("shadow_lurk_recovery", shadowLurkRecovery.copy());
        return tag;
    }

    /**
     * Wraps under the name "spell"; deserializeNBT must unwrap with the same name.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) { return SmallStateFormat.wrap("spell", body()); }

    /** 先解除封装并验证整个正文，再读入新对象，最后一次性替换当前状态。 */
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag encoded) {
        // The third argument is the body a fresh, empty SpellData would save, built through the
        // same body() path as a real save.
        CompoundTag tag = SmallStateFormat.read("spell", encoded, new SpellData().body());
        // Runs before any field is touched; an IllegalArgumentException here aborts the load with
        // the current state unchanged.
        Codec.validate(tag);
        // Reading into new holders keeps a read that throws partway from leaving mixed state
        // behind.
        SpellLevels nextLevels = new SpellLevels();
        SpellState nextSpells = new SpellState();
        SkillState.read(tag, nextLevels);
        nextSpells.read(tag);
        levels = nextLevels;
        spells = nextSpells;
        // If non-empty, this tag has already passed Codec.validate's key checks; the copy detaches
        // it from the loaded tag.
        shadowLurkRecovery = tag.getCompound("shadow_lurk_recovery").copy();
    }

    /** 校验法术正文；任何非法字段都抛出 IllegalArgumentException。 */
    public static final class Codec {
        /**
         * The first failing check throws, so its message names only that field. Missing maps and
         * lists read as empty through getCompound and getList and pass. The wheel is the
         * exception: its 12 slots and its selection are required.
         */
        public static void validate(CompoundTag tag) {
            CompoundTag recovery = tag.getCompound("shadow_lurk_recovery");
            if (!recovery.isEmpty()) {
                // A non-empty pack needs exactly these four keys: three booleans and an int
                // Cooldown that is not negative, so Cooldown -1 is rejected.
                SmallStateFormat.exactKeys(recovery, Set.of("Invulnerable", "NoGravity", "Invisible", "Cooldown"));
                SmallStateFormat.booleanField(recovery, "Invulnerable");
                SmallStateFormat.booleanField(recovery, "NoGravity");
                SmallStateFormat.booleanField(recovery, "Invisible");
                if (!recovery.contains("Cooldown", Tag.TAG_INT) || recovery.getInt("Cooldown") < 0) {
                    throw new IllegalArgumentException("潜影恢复状态非法");
                }
            }
            // Every value must be an int, at least 1 everywhere except unlock progress, which
            // allows 0; skill levels are also capped at 99. So skill_levels {a: 0} and {a: 100}
            // fail, while active_skill_unlock_progress {a: 0} passes.
            for (String key : List.of("skill_levels", "active_skill_proficiency", "active_skill_unlock_progress",
                    "active_skill_cooldowns", "active_skill_cooldown_totals")) {
                CompoundTag map = tag.getCompound(key);
                for (String id : map.getAllKeys()) {
                    validId(id);
                    boolean positive = !key.equals("active_skill_unlock_progress");
                    if (!map.contains(id, Tag.TAG_INT) || map.getInt(id) < (positive ? 1 : 0)
                            || key.equals("skill_levels") && map.getInt(id) > 99) throw new IllegalArgumentException("法术数值非法：" + key + "/" + id);
                }
            }
            // Each list may hold only valid id strings with no repeats; two "a" entries in
            // disabled_skills fail.
            for (String key : List.of("skill_bookmarks", "disabled_skills", "active_skill_unlocks", "active_skill_command_locks")) {
                SmallStateFormat.stringList(tag, key);
                Set<String> seen = new HashSet<>();
                for (Tag value : tag.getList(key, Tag.TAG_STRING)) {
                    validId(value.getAsString());
                    if (!seen.add(value.getAsString())) throw new IllegalArgumentException("法术标识重复");
                }
            }
            // An id cannot be both unlocked and command-locked; "a" in both lists throws.
            Set<String> unlocked = new HashSet<>();
            tag.getList("active_skill_unlocks", Tag.TAG_STRING).forEach(value -> unlocked.add(value.getAsString()));
            for (Tag value : tag.getList("active_skill_command_locks", Tag.TAG_STRING)) {
                if (unlocked.contains(value.getAsString())) throw new IllegalArgumentException("法术同时解锁与命令锁定");
            }
            // UUID.fromString throws on malformed text. The round-trip comparison also rejects
            // forms that parse but are not canonical, such as upper-case hex, and a repeated UUID
            // fails too.
            CompoundTag sources = tag.getCompound("active_skill_unlock_sources");
            for (String id : sources.getAllKeys()) {
                validId(id);
                SmallStateFormat.stringList(sources, id);
                Set<UUID> seen = new HashSet<>();
                for (Tag value : sources.getList(id, Tag.TAG_STRING)) {
                    UUID uuid = UUID.fromString(value.getAsString());
                    if (!uuid.toString().equals(value.getAsString()) || !seen.add(uuid)) throw new IllegalArgumentException("法术来源 UUID 非规范或重复");
                }
            }
            CompoundTag remaining = tag.getCompound("active_skill_cooldowns");
            CompoundTag totals = tag.getCompound("active_skill_cooldown_totals");
            // Both tables need identical key sets. Remaining 40 with total 30 fails; 30 with 30
            // passes.
            if (!remaining.getAllKeys().equals(totals.getAllKeys())) throw new IllegalArgumentException("法术冷却表不完整");
            for (String id : remaining.getAllKeys()) if (remaining.getInt(id) > totals.getInt(id)) throw new IllegalArgumentException("法术冷却总长小于剩余量");
            CompoundTag wheel = tag.getCompound("spell_wheel");
            SmallStateFormat.exactKeys(wheel, Set.of("slots", "selected"));
            SmallStateFormat.stringList(wheel, "slots");
            if (wheel.getList("slots", Tag.TAG_STRING).size() != 12 || !wheel.contains("selected", Tag.TAG_STRING)) {
                throw new IllegalArgumentException("法术轮盘格式不完整");
            }
            Set<String> ids = new HashSet<>();
            // Empty strings are free slots and are skipped; every other slot must hold a valid id
            // that appears only once.
            for (Tag value : wheel.getList("slots", Tag.TAG_STRING)) if (!value.getAsString().isEmpty()) {
                validId(value.getAsString());
                if (!ids.add(value.getAsString())) throw new IllegalArgumentException("法术轮盘重复");
            }
            // A non-empty selection must name a filled slot; an empty one means nothing is
            // selected.
            if (!wheel.getString("selected").isEmpty() && !ids.contains(wheel.getString("selected"))) {
                throw new IllegalArgumentException("法术轮盘选择无槽位");
            }
        }
        /**
         * So "Fire" and " fire" both fail; "phasing" and anything starting with "edenheal:" are
         * rejected outright.
         */
        private static void validId(String id) {
            if (id.isBlank() || id.length() > 128 || !id.equals(id.trim()) || !id.equals(id.toLowerCase(Locale.ROOT))
                    || id.equals("phasing") || id.startsWith("edenheal:")) {
                throw new IllegalArgumentException("法术标识非法或属于旧版本：" + id);
            }
        }
    }

    /**
     * SpellRuntime registers its attachment on this same register.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    /**
     * SpellData::new supplies the empty default the attachment starts from.
     */
    public static final Supplier<AttachmentType<SpellData>> DATA = TYPES.register("spell",
        () -> AttachmentType.builder(SpellData::new).build());
}
