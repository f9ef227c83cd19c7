/*
 * Keeps one player's codex state per species: cognition counts, computed entries, spent perk
 * points, a reverse perk-to-species index, observation cooldowns and journey evidence bits.
 * Mutators such as recordKill, recordObservation, setCognition and spendPoint go through
 * grantCognition, applyCognition or recalculate, which store a new CodexEntry and hand it to
 * queueSync. queueSync refreshes the points copy and index, advances dirtyRevision and wakes the
 * sync listener when the first change becomes pending. flushPending, takePendingSync and
 * syncToPlayer drain that queue. A failed readFromTag or freezePersistence clears persistenceSafe,
 * and most mutators then return without changing anything.
 */
package com.dalbenia.edenpower.codex.data;

import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;
import com.dalbenia.edenpower.codex.data.perk.Perk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.impl.CodexQueryProvider;
import com.dalbenia.edenpower.codex.server.CodexConnections;
import com.dalbenia.edenpower.codex.server.CodexSync;
import com.dalbenia.edenpower.codex.util.CodexBossRules;
import com.dalbenia.edenpower.codex.util.CodexMobs;
import com.dalbenia.edenpower.codex.util.CognitionCurve;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.LogicalSide;

public class CodexManager {
	/**
	 * Written as "Version" by writeToTag; readFromTag also accepts version 7 by migrating it
	 * first.
	 */
	public static final int CURRENT_DATA_VERSION = 8;
	
	/**
	 * Raw cognition per species; applyCognition and recalculate rebuild entries from it.
	 */
	private final Map<ResourceLocation, Integer> cognitionCounts = new HashMap<>();
	/**
	 * Bit flags merged with OR, so once a bit is set it stays set.
	 */
	private final Map<ResourceLocation, Integer> journeyEvidence = new HashMap<>();
	/**
	 * Game time at which the species may be observed again.
	 */
	private final Map<ResourceLocation, Long> viewCooldowns = new HashMap<>();
	
	private final Map<ResourceLocation, CodexEntry> cachedData = new HashMap<>();
	/**
	 * Read-only live view handed out by getAllData, so callers see later changes.
	 */
	private final Map<ResourceLocation, CodexEntry> dataView = Collections.unmodifiableMap(cachedData);

	/**
	 * Working copy of each species' spent points. queueSync keeps it equal to the entry's
	 * spentPoints, and spend and refund build on it.
	 */
	private final Map<ResourceLocation, Map<ResourceLocation, Integer>> spentPoints = new HashMap<>();

	/**
	 * Reverse index perk id to species to level, holding only levels above 0.
	 */
	private final Map<ResourceLocation, Map<ResourceLocation, Integer>> perkLevelIndex = new HashMap<>();
	/**
	 * Bumped on every index rebuild, toggle and load, so callers can compare it to notice that
	 * perk levels may have changed.
	 */
	private int pointsVersion = 0;
	/**
	 * Immutable per-perk copies of the index, built lazily and dropped whenever the index is
	 * rebuilt.
	 */
	private final Map<ResourceLocation, Map<ResourceLocation, Integer>> perkLevelViews = new HashMap<>();

	/**
	 * One pending entry per species; a later change replaces the earlier one and keeps insertion
	 * order.
	 */
	private final Map<ResourceLocation, CodexEntry> pendingSyncs = new LinkedHashMap<>();
	/**
	 * Species whose level changed since the last flush.
	 */
	private final Set<ResourceLocation> pendingToasts = new LinkedHashSet<>();

	private Runnable syncListener;

	private long dirtyRevision;
	private long persistedRevision;

	/**
	 * Runs the listener at once if work is already pending, because queueSync only fires it when
	 * the queue goes from empty to non-empty.
	 */
	void setSyncListener(Runnable listener) {
		this.syncListener = listener;
		if (listener != null && hasPendingSync()) {
			listener.run();
		}
	}

	public long dirtyRevision() {
		return dirtyRevision;
	}

	public long persistedRevision() {
		return persistedRevision;
	}

	/**
	 * Only revisions in 0..dirtyRevision are valid, and max keeps a late acknowledgement from
	 * lowering the mark. For example, with dirty 5, acknowledging 3 then 2 leaves persisted at 3
	 * and the manager still dirty.
	 */
	public void acknowledge(long revision) {
		if (revision < 0 || revision > dirtyRevision) {
			throw new IllegalArgumentException("图鉴确认修订越界");
		}
		persistedRevision = Math.max(persistedRevision, revision);
	}

	/**
	 * Sets both counters to the same value, so isDirty is false right after.
	 */
	public void loadedRevision(long revision) {
		if (revision < 0) throw new IllegalArgumentException("图鉴修订非法");
		persistedRevision = dirtyRevision = revision;
	}

	public void freezePersistence() {
		persistenceSafe = false;
	}

	/**
	 * incrementExact throws on overflow instead of wrapping, which would make isDirty report
	 * false.
	 */
	private void changed() {
		dirtyRevision = Math.incrementExact(dirtyRevision);
	}

	private boolean persistenceSafe = true;

	public boolean isDirty() {
		return dirtyRevision > persistedRevision;
	}

	public boolean isPersistenceSafe() { return persistenceSafe; }

	/**
	 * Parses into a fresh candidate so that a failure leaves every live map untouched; only
	 * persistenceSafe is cleared before the exception propagates. On success all state, including
	 * pending syncs and toasts, is replaced and both revisions restart at 0.
	 */
	public void readFromTag(CompoundTag bestiaryTag) {
		CodexManager candidate = new CodexManager();
		try {
			// A missing Version becomes -1 and is left to the validate call to judge.
			int version = bestiaryTag.contains("Version", Tag.TAG_INT) ? bestiaryTag.getInt("Version") : -1;
			CompoundTag data = bestiaryTag;
			// Version 7 data is checked under its own version, then upgraded and checked again as
			// the current version.
			if (version == 7) {
				CodexStorageCodec.validate(bestiaryTag, 7);
				data = CodexCognitionMigration.upgradeV7(bestiaryTag);
			}
			CodexStorageCodec.validate(data, CURRENT_DATA_VERSION);
			candidate.readEntries(data.getList("Entries", Tag.TAG_COMPOUND));
			candidate.readViewCooldowns(data.getCompound("ViewCooldowns"));
		} catch (RuntimeException failure) {
			persistenceSafe = false;
			throw failure;
		}
		cognitionCounts.clear();
		journeyEvidence.clear();
		viewCooldowns.clear();
		cachedData.clear();
		spentPoints.clear();
		perkLevelIndex.clear();
		perkLevelViews.clear();
		pendingSyncs.clear();
		pendingToasts.clear();
		// Advanced so that anything keyed on pointsVersion treats the loaded perk levels as new.
		pointsVersion++;
		persistenceSafe = true;
		cognitionCounts.putAll(candidate.cognitionCounts);
		journeyEvidence.putAll(candidate.journeyEvidence);
		viewCooldowns.putAll(candidate.viewCooldowns);
		cachedData.putAll(candidate.cachedData);
		spentPoints.putAll(candidate.spentPoints);
		perkLevelIndex.putAll(candidate.perkLevelIndex);
		persistedRevision = dirtyRevision = 0;
	}

	private void readEntries(ListTag entriesTag) {
		for (Tag element : entriesTag) {
			CompoundTag entryTag = (CompoundTag) element;
			String rawId = entryTag.getString("id");
			ResourceLocation mobId = ResourceLocation.parse(rawId);
			int cognition = entryTag.getInt("cognition");
			long firstSeen = entryTag.getLong("first_seen");
			Map<ResourceLocation, Integer> loadedPoints = readSpentPoints(entryTag.getCompound("spent_points"));
			cognitionCounts.put(mobId, cognition);
			Set<ResourceLocation> disabled = new LinkedHashSet<>();
			for (Tag disabledTag : entryTag.getList("disabled_perks", Tag.TAG_STRING)) {
				// Ids must parse and equal the registry's canonical id, so aliases and unknown
				// perks abort the whole load.
				ResourceLocation id = ResourceLocation.tryParse(disabledTag.getAsString());
				Perk<?> perk = id == null ? null : PerkRegistry.get(id);
				if (perk == null || !perk.getId().equals(id)) {
					throw new IllegalArgumentException("图鉴开关包含未知能力或旧别名");
				}
				disabled.add(id);
			}
			// If computing the entry trims any points or disabled perks, the load is rejected
			// rather than silently dropping saved data.
			CodexEntry entry = CodexEntry.compute(cognition, loadedPoints, firstSeen, disabled)
					.withHoldEnabled(entryTag.getBoolean("HoldEnabled"));
			if (!entry.spentPoints().equals(loadedPoints) || !entry.disabledPerks().equals(disabled)) {
				throw new IllegalArgumentException("图鉴持久加点无法由当前定义无损还原，拒绝裁剪覆盖");
			}
			cachedData.put(mobId, entry);
			journeyEvidence.put(mobId, entryTag.getInt("JourneyEvidence"));
			// Stored as a separate HashMap so that later edits to spentPoints do not reach the
			// entry's map.
			spentPoints.put(mobId, new HashMap<>(entry.spentPoints()));
			indexPerkLevels(mobId, entry.spentPoints());
		}
	}

	/** 解析一组持久化的能力点数；未知能力或旧别名直接报错。 */
	private Map<ResourceLocation, Integer> readSpentPoints(CompoundTag tag) {
		// ResourceLocation.parse throws on malformed keys, so bad keys also fail the load.
		Map<ResourceLocation, Integer> points = new HashMap<>();
		for (String key : tag.getAllKeys()) {
			ResourceLocation perkId = ResourceLocation.parse(key);
			Perk<?> perk = PerkRegistry.get(perkId);
			if (perk == null || !perkId.equals(perk.getId())) {
				throw new IllegalArgumentException("图鉴加点包含未知能力或旧别名");
			}
			points.put(perkId, tag.getInt(key));
		}
		return points;
	}

	/** 读取观察冷却；非法物种标识或负数时间直接报错。 */
	private void readViewCooldowns(CompoundTag tag) {
		for (String key : tag.getAllKeys()) {
			ResourceLocation species = ResourceLocation.tryParse(key);
			// The round-trip check rejects keys that parse but are not written in full form; for
			// example "zombie" parses to "minecraft:zombie", which differs from the key.
			if (species == null || !species.toString().equals(key)) {
				throw new IllegalArgumentException("观察冷却包含非法物种标识：" + key);
			}
			long readyAt = tag.getLong(key);
			if (readyAt < 0) throw new IllegalArgumentException("观察冷却时间非法：" + key);
			viewCooldowns.put(species, readyAt);
		}
	}

	/** 将图鉴数据序列化为 NBT，用于存档保存。 */
	public CompoundTag writeToTag() {
		// Only species with a cached entry are written, and journey evidence is taken for each of
		// them.
		ListTag entries = new ListTag();
		for (Map.Entry<ResourceLocation, CodexEntry> entry : cachedData.entrySet()) {
			CodexEntry data = entry.getValue();
			CompoundTag entryTag = new CompoundTag();
			entryTag.putString("id", entry.getKey().toString());
			entryTag.putInt("cognition", data.cognition());
			entryTag.putLong("first_seen", data.firstSeen());
			entryTag.putBoolean("HoldEnabled", data.holdEnabled());
			// Species with no evidence are written with 0.
			entryTag.putInt("JourneyEvidence", getJourneyEvidence(entry.getKey()));
			CompoundTag pointsTag = new CompoundTag();
			for (Map.Entry<ResourceLocation, Integer> point : data.spentPoints().entrySet()) {
				pointsTag.putInt(point.getKey().toString(), point.getValue());
			}
			entryTag.put("spent_points", pointsTag);
			
			// 写入禁用的能力 id 列表
			ListTag disabledTag = new ListTag();
			for (ResourceLocation id : data.disabledPerks()) {
				disabledTag.add(StringTag.valueOf(id.toString()));
			}
			entryTag.put("disabled_perks", disabledTag);
			
			entries.add(entryTag);
		}
		CompoundTag tag = new CompoundTag();
		tag.put("Entries", entries);
		CompoundTag cooldowns = new CompoundTag();
		// Every cooldown is written, including ones that have already expired.
		viewCooldowns.forEach((species, readyAt) -> cooldowns.putLong(species.toString(), readyAt));
		tag.put("ViewCooldowns", cooldowns);
		tag.putInt("Version", CURRENT_DATA_VERSION);
		return tag;
	}

	/** 长期证据位：bit0=生存模式击破，bit1=击破带来新点数，bit2=生存模式加点。 */
	public int getJourneyEvidence(ResourceLocation species) { return journeyEvidence.getOrDefault(species, 0); }

	/** 无玩家时的击破记录：只增加认知。 */
	public void recordKill(ResourceLocation mobId) {
		// Adds 5 cognition with no level-up callback and no evidence.
		if (!persistenceSafe) return;
		grantCognition(mobId, 5);
	}

	/**
	 * Captures level and total points before the kill so the effects can be compared after it.
	 * Going from level 2 to 3 calls levelUp(player, mobId, 2, 3). In survival, bit0 is always set
	 * and bit1 only if total points rose.
	 */
	public void recordKill(ServerPlayer player, ResourceLocation mobId) {
		if (!persistenceSafe) return;
		CodexEntry before = cachedData.get(mobId);
		int oldLevel = before == null ? 0 : before.level();
		int oldPoints = before == null ? 0 : before.totalPoints();
		recordKill(mobId); CodexEntry after = cachedData.get(mobId);
		int newLevel = after == null ? 0 : after.level();
		if (newLevel > oldLevel) CodexQueryProvider.levelUp(player, mobId, oldLevel, newLevel);
		if (CodexConnections.survival(player)) {
			int evidence = 1; if (getData(mobId).totalPoints() > oldPoints) evidence |= 2;
			// changed() is needed because evidence is persisted but does not pass through
			// queueSync.
			journeyEvidence.merge(mobId, evidence, (a, b) -> a | b); changed();
		}
		CodexConnections.changed(player, mobId);
	}

	/**
	 * Saturating add: at Integer.MAX_VALUE next equals current and false is returned, so an
	 * observation then starts no cooldown.
	 */
	private boolean grantCognition(ResourceLocation mobId, int amount) {
		if (amount <= 0) return false;
		int current = cognitionCounts.getOrDefault(mobId, 0);
		int next = (int) Math.min((long) current + amount, Integer.MAX_VALUE);
		if (next == current) return false;
		CodexEntry previous = cachedData.get(mobId);
		// Fast path when the amount cannot reach the next level or the level is already capped.
		// Level and points are kept and only remaining shrinks; for example remaining 30 and
		// amount 20 leaves 10. With remaining 20 and amount 20, the call falls through to
		// applyCognition to recompute the level.
		if (previous != null && previous.hasFirstSeen()) {
			if (previous.remainingCognition() > amount || previous.level() >= CodexCommonConfig.MAX_LEVEL.get()) {
				CodexEntry updated = new CodexEntry(next, previous.level(), Math.max(0, previous.remainingCognition() - amount),
						previous.mobFactors(), previous.totalPoints(), previous.remainingPoints(), previous.spentPoints(),
						previous.firstSeen(), previous.disabledPerks(), previous.holdEnabled());
				cognitionCounts.put(mobId, next); cachedData.put(mobId, updated); queueSync(mobId, updated); return true;
			}
		}
		return applyCognition(mobId, next);
	}

	/**
	 * The species is ready once gameTime is at least readyAt. The cooldown starts only when
	 * cognition was actually granted.
	 */
	public boolean recordObservation(ServerPlayer player, ResourceLocation species, long gameTime) {
		if (!persistenceSafe || species == null) return false;
		if (viewCooldowns.getOrDefault(species, 0L) > gameTime) return false;
		if (!grantCognition(species, 20)) return false;
		// The extra changed() covers the cooldown, which queueSync does not track.
		viewCooldowns.put(species, gameTime + 36_000L); changed(); return true;
	}

	public long observationRemaining(ResourceLocation species, long gameTime) {
		if (species == null) return 0;
		// Unknown or expired species give 0.
		return Math.max(0, viewCooldowns.getOrDefault(species, 0L) - gameTime);
	}

	/**
	 * Expired cooldowns are left out, tick counts are clamped to int, and the result is immutable.
	 */
	public Map<ResourceLocation, Integer> observationCooldowns(long gameTime) {
		Map<ResourceLocation, Integer> remaining = new HashMap<>();
		viewCooldowns.forEach((species, readyAt) -> {
			long ticks = readyAt - gameTime;
			if (ticks > 0) remaining.put(species, (int) Math.min(ticks, Integer.MAX_VALUE));
		});
		return Map.copyOf(remaining);
	}

	/**
	 * Negative values are clamped to 0, and an unchanged count returns false without queueing
	 * anything.
	 */
	private boolean applyCognition(ResourceLocation mobId, int cognition) {
		cognition = Math.max(0, cognition);
		CodexEntry previous = cachedData.get(mobId);
		if (previous != null && previous.cognition() == cognition) return false;
		// The first real entry is stamped with wall-clock milliseconds, not game time.
		long firstSeen = previous == null || !previous.hasFirstSeen()
				? System.currentTimeMillis() : previous.firstSeen();
		int newLevel = Math.min(CognitionCurve.getLevel(cognition),
				CodexCommonConfig.MAX_LEVEL.get());
		CodexEntry updated;
		// Same level: only cognition and remaining change, and points are kept. If getCognition(4)
		// were 100 and cognition were 70 at level 3, remaining would be 30; at the cap it is 0.
		if (previous != null && newLevel == previous.level()) {
			updated = new CodexEntry(cognition, newLevel,
					newLevel >= CodexCommonConfig.MAX_LEVEL.get() ? 0
							: Math.max(0, CognitionCurve.getCognition(newLevel + 1) - cognition),
					previous.mobFactors(), previous.totalPoints(), previous.remainingPoints(),
					previous.spentPoints(), firstSeen, previous.disabledPerks(), previous.holdEnabled());
		} else {
			// Level changed: a full recompute from the stored points that keeps the disabled perks
			// and the hold flag.
			updated = CodexEntry.compute(cognition,
					spentPoints.getOrDefault(mobId, Collections.emptyMap()), firstSeen,
					previous == null ? Set.of() : previous.disabledPerks(),
					previous != null && previous.holdEnabled());
		}
		int oldLevel = previous == null ? 0 : previous.level();
		cognitionCounts.put(mobId, cognition);
		cachedData.put(mobId, updated);
		queueSync(mobId, updated);
		// A level change from 0 also counts, so a new species gets a toast.
		if (updated.level() != oldLevel) pendingToasts.add(mobId);
		return true;
	}

	/** 直接将图鉴等级设为指定值（不得超过上限）。 */
	public boolean setLevel(ResourceLocation mobId, int level) {
		if (level < 0 || level > CodexCommonConfig.MAX_LEVEL.get()) {
			Codex.LOGGER.warn("尝试把图鉴等级设到上限之上（{}）。", level);
			return false;
		}
		// Turns the level into its cognition threshold and applies that through setCognition.
		return setCognition(mobId, CodexEntry.totalNeededForLevel(level));
	}

	/** 按相对变化量直接修改等级（可进可退）。 */
	public boolean addLevels(ResourceLocation mobId, int levels) {
		int oldLevel = cachedData.containsKey(mobId) ? cachedData.get(mobId).level() : 0;
		// Summed as long to avoid overflow; for example level 3 with -5 gives -2, which is
		// rejected.
		long target = (long) oldLevel + levels;
		if (target < 0 || target > CodexCommonConfig.MAX_LEVEL.get()) {
			Codex.LOGGER.warn("尝试把图鉴等级改到合法范围之外（{} + {}）。", oldLevel, levels);
			return false;
		}
		return setCognition(mobId, CodexEntry.totalNeededForLevel((int) target));
	}

	/**
	 * Returns true for any tracked species even when applyCognition found nothing to change.
	 */
	public boolean setCognition(ResourceLocation mobId, int kills) {
		if (!persistenceSafe) return false;
		if (!CodexMobs.isTracked(mobId, LogicalSide.SERVER)) {
			Codex.LOGGER.warn("尝试改动的生物不在图鉴范围内：{}", mobId);
			return false;
		}
		applyCognition(mobId, kills);
		return true;
	}

	public boolean addCognition(ResourceLocation mobId, int kills) {
		// Clamped to 0..Integer.MAX_VALUE; for example 10 plus -15 becomes 0.
		long sum = (long) cognitionCounts.getOrDefault(mobId, 0) + kills;
		int newKills = (int) Math.max(0, Math.min(sum, Integer.MAX_VALUE));
		return setCognition(mobId, newKills);
	}

	public void spendPoint(ResourceLocation mobId, ResourceLocation perkId) { spendPoint(null, mobId, perkId); }

	/**
	 * Checks run in order: innate perks are ignored, unknown perk or species is logged, untracked,
	 * frozen or boss-blocked cases are silent, and then the max perk level, remaining points and
	 * required codex level are checked.
	 */
	public void spendPoint(ServerPlayer player, ResourceLocation mobId, ResourceLocation perkId) {
		Perk<?> perk = PerkRegistry.get(perkId);
		if (perk != null && perk.isInnate()) return;
		CodexEntry data = cachedData.get(mobId);
		if (perk == null || data == null) { Codex.LOGGER.warn("客户端尝试给未知能力或未知生物加点：{} / {}", mobId, perkId); return; }
		if (!CodexMobs.isTracked(mobId, LogicalSide.SERVER) || !persistenceSafe || isBossPerkBlocked(perk, mobId)) { return; }
		int currentLevel = data.spentPoints().getOrDefault(perk.getId(), 0);
		if (currentLevel >= perk.getMaxLevel() || data.remainingPoints() <= 0) return;
		int requiredLevel = perk.requiredBestiaryLevelFor(currentLevel);
		if (data.level() < requiredLevel) return;
		// Points are stored under the canonical id, so an alias and its perk add to the same key.
		ResourceLocation canonicalId = perk.getId();
		Map<ResourceLocation, Integer> updated = new HashMap<>(spentPoints.getOrDefault(mobId, Collections.emptyMap()));
		updated.merge(canonicalId, 1, Integer::sum); recalculate(mobId, updated, data.firstSeen());
		// Bit2 is set only if the recompute kept the new point; the revision was already advanced
		// by recalculate's queueSync.
		if (CodexConnections.survival(player) && getData(mobId).spentPoints().getOrDefault(canonicalId, 0) > currentLevel)
			journeyEvidence.merge(mobId, 4, (a, b) -> a | b);
		if (player != null) CodexConnections.changed(player, mobId);
	}

	/**
	 * Overridable hook; the default defers to CodexBossRules.
	 */
	protected boolean isBossPerkBlocked(Perk<?> perk, ResourceLocation mobId) {
		return CodexBossRules.blocks(perk, mobId);
	}

	/**
	 * Unlike spending, this needs no cached entry or tracking check; firstSeen falls back to 0
	 * when no entry exists.
	 */
	public void refundPoint(ResourceLocation mobId, ResourceLocation perkId) {
		if (!persistenceSafe) return;
		Perk<?> perk = PerkRegistry.get(perkId);
		if (perk == null) {
			Codex.LOGGER.warn("客户端尝试退回未知能力的点：{}", perkId);
			return;
		}

		Map<ResourceLocation, Integer> points = spentPoints.get(mobId);
		ResourceLocation canonicalId = perk.getId();
		int current = points == null ? 0 : points.getOrDefault(canonicalId, 0);
		if (current <= 0) return;

		Map<ResourceLocation, Integer> updated = new HashMap<>(points);
		// The key is removed at 1 so the map holds no zero entries.
		if (current <= 1) updated.remove(canonicalId);
		else updated.put(canonicalId, current - 1);
		CodexEntry data = cachedData.get(mobId);
		recalculate(mobId, updated, data == null ? 0L : data.firstSeen());
	}

	/**
	 * Innate perks can be toggled before the species has an entry; one is created with zero
	 * cognition. Other perks need at least one spent point, otherwise false.
	 */
	public boolean togglePerk(ResourceLocation mobId, ResourceLocation perkId) {
		Perk<?> perk = PerkRegistry.get(perkId);
		if (!persistenceSafe || perk == null) return false;
		CodexEntry data = cachedData.get(mobId);
		if (data == null && !perk.isInnate()) {
			return false;
		}
		if (!CodexMobs.isTracked(mobId, LogicalSide.SERVER)) return false;
		if (data == null && perk.isInnate()) {
			data = CodexEntry.compute(0, Map.of());
			cognitionCounts.put(mobId, 0);
		}
		if (data != null && (perk.isInnate() || data.spentPoints().getOrDefault(perk.getId(), 0) > 0)) {
			CodexEntry updated = data.withPerkEnabled(
					perk.getId(), !data.isPerkEnabled(perk.getId()));
			cachedData.put(mobId, updated);
			// Bumped because getPerkLevel depends on the enabled state, which the index does not
			// record.
			pointsVersion++;
			queueSync(mobId, updated);
			return true;
		}
		return false;
	}

	/**
	 * Recomputes from the stored cognition and keeps the previous disabled perks and hold flag.
	 */
	private void recalculate(ResourceLocation mobId, Map<ResourceLocation, Integer> updated, long firstSeen) {
		CodexEntry previous = cachedData.get(mobId);
		CodexEntry recomputed = CodexEntry.compute(cognitionCounts.getOrDefault(mobId, 0), updated,
				firstSeen, previous == null ? Set.of() : previous.disabledPerks(),
				previous != null && previous.holdEnabled());
		cachedData.put(mobId, recomputed);
		queueSync(mobId, recomputed);
	}

	public CodexEntry getData(ResourceLocation mobId) {
		CodexEntry data = cachedData.get(mobId);
		// Never null; unknown species get an empty entry.
		return data != null ? data : CodexEntry.empty();
	}

	public CodexEntry getDataIfPresent(ResourceLocation mobId) { return cachedData.get(mobId); }

	public Map<ResourceLocation, CodexEntry> getAllData() { return dataView; }

	public boolean hasNoData() { return cachedData.isEmpty(); }

	/**
	 * A disabled perk gives 0. An innate perk gives 1 and a spent perk its point count, but only
	 * while the species is tracked.
	 */
	public int getPerkLevel(Perk<?> perk, ResourceLocation mobId) {
		CodexEntry data = cachedData.get(mobId);
		if (data == null || !data.isPerkEnabled(perk.getId())) return 0;
		if (perk.isInnate()) return CodexMobs.isTracked(mobId, LogicalSide.SERVER) ? 1 : 0;
		Map<ResourceLocation, Integer> points = spentPoints.get(mobId);
		if (points == null) return 0;
		int level = points.getOrDefault(perk.getId(), 0);
		if (level <= 0) return 0;
		return CodexMobs.isTracked(mobId, LogicalSide.SERVER) ? level : 0;
	}
	public <T> T getPerkValue(Perk<T> perk, ResourceLocation mobId) { return perk.computeValue(getPerkLevel(perk, mobId)); }

	/**
	 * Returns a cached immutable copy until the next index rebuild. Levels ignore the enabled
	 * switch, and no species gives Map.of().
	 */
	public Map<ResourceLocation, Integer> getSpentPerkLevels(Perk<?> perk) {
		Map<ResourceLocation, Integer> cached = perkLevelViews.get(perk.getId());
		if (cached != null) return cached;
		Map<ResourceLocation, Integer> indexed = perkLevelIndex.get(perk.getId());
		Map<ResourceLocation, Integer> view = indexed == null || indexed.isEmpty() ? Map.of() : Map.copyOf(indexed);
		perkLevelViews.put(perk.getId(), view); return view;
	}

	/** 通过反向索引判断是否有任何物种在该能力上加过点。 */
	public boolean hasAnySpentPerk(Perk<?> perk) {
		Map<ResourceLocation, Integer> indexed = perkLevelIndex.get(perk.getId());
		return indexed != null && !indexed.isEmpty();
	}

	public int getPointsVersion() { return pointsVersion; }

	private void queueSync(ResourceLocation mobId, CodexEntry data) {
		Map<ResourceLocation, Integer> sanitized = data.spentPoints();
		Map<ResourceLocation, Integer> previous = spentPoints.get(mobId);
		// The points copy and index are rebuilt only when the sanitized points differ from the
		// stored ones.
		if (previous == null ? !sanitized.isEmpty() : !previous.equals(sanitized)) {
			spentPoints.put(mobId, new HashMap<>(sanitized));
			indexPerkLevels(mobId, sanitized);
		}
		changed(); boolean alreadyPending = hasPendingSync(); pendingSyncs.put(mobId, data);
		// The listener fires only on the change from nothing pending to something pending.
		if (!alreadyPending && syncListener != null) syncListener.run();
	}

	/** 重建该物种在反向索引中的能力等级，只记录大于 0 的点数。 */
	private void indexPerkLevels(ResourceLocation mobId, Map<ResourceLocation, Integer> points) {
		// All views are dropped because any perk's copy may include this species, which is first
		// removed from every perk and then re-added.
		pointsVersion++; perkLevelViews.clear();
		for (Map<ResourceLocation, Integer> perPerk : perkLevelIndex.values()) perPerk.remove(mobId);
		for (Map.Entry<ResourceLocation, Integer> point : points.entrySet()) {
			int level = point.getValue() == null ? 0 : point.getValue();
			if (level <= 0) continue;
			perkLevelIndex.computeIfAbsent(point.getKey(), id -> new HashMap<>()).put(mobId, level);
		}
	}

	/** 自上次刷新以来有图鉴或等级变更时为真。 */
	public boolean hasPendingSync() { return !pendingSyncs.isEmpty() || !pendingToasts.isEmpty(); }

	/** 向玩家发送自上次刷新以来的差异更新。 */
	public void flushPending(ServerPlayer player) {
		// After sending, drops pending entries that match what the batch carried and the toasts it
		// listed; changes made since then stay queued.
		CodexSync.Batch batch = pendingSync();
		if (batch != null) {
			CodexSync.output().delta(player, batch);
			discardCoveredSyncs(batch.entries());
			pendingToasts.removeAll(batch.levelUps());
		}
	}

	private CodexSync.Batch pendingSync() {
		return hasPendingSync() ? new CodexSync.Batch(pendingSyncs, List.copyOf(pendingToasts)) : null;
	}

	/** 取出并清空本轮待发送的载荷。 */
	CodexSync.Batch takePendingSync() {
		if (!hasPendingSync()) return null;
		Map<ResourceLocation, CodexEntry> entries = Map.copyOf(pendingSyncs);
		List<ResourceLocation> levelUps = List.copyOf(pendingToasts);
		pendingSyncs.clear(); pendingToasts.clear();
		return new CodexSync.Batch(entries, levelUps);
	}

	/** 向玩家全量同步仍在图鉴范围内的数据。 */
	public void syncToPlayer(ServerPlayer player) {
		Map<ResourceLocation, CodexEntry> snapshot = new HashMap<>();
		Set<ResourceLocation> stale = new LinkedHashSet<>();
		for (Map.Entry<ResourceLocation, CodexEntry> entry : cachedData.entrySet()) {
			if (CodexMobs.isTracked(entry.getKey(), LogicalSide.SERVER)) snapshot.put(entry.getKey(), entry.getValue());
			else stale.add(entry.getKey());
		}
		Map<ResourceLocation, CodexEntry> frozen = Map.copyOf(snapshot);
		CodexSync.output().snapshot(player, frozen);
		discardCoveredSyncs(frozen);
		pendingSyncs.keySet().removeAll(stale);
	}

	/** 全量快照已覆盖对应条目后，旧的差异队列不能再作增量重放。 */
	void discardCoveredSyncs(Map<ResourceLocation, CodexEntry> snapshot) {
		// Removes only entries equal to the snapshot's value, so a species changed after the
		// snapshot stays queued.
		pendingSyncs.entrySet().removeIf(entry -> entry.getValue().equals(snapshot.get(entry.getKey())));
	}
}
