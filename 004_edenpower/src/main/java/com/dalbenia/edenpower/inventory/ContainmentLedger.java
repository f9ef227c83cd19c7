/*
 * An immutable index of containment records. Each change method (prepare, captured, abortCapture,
 * release, rejectSpawn, released, quarantine) either returns this ledger or rebuilds a fresh one
 * from a copied list through the validating constructor, so every invariant is checked again after
 * each step. The constructor builds lookups by record id, owner, entity and (owner, type, slot).
 * It rejects duplicate record ids, reused operation ids, an entity held by two slot-occupying
 * records, and two occupying records in one slot. Capture steps must present the record's capture
 * operation and release steps its release operation. For captured, abortCapture, release and
 * released, repeating a step that already took effect returns the same instance.
 */
package com.dalbenia.edenpower.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** 收容账本只存索引摘要，实体快照另以 blob 存放；记录总数有上限。 */
public final class ContainmentLedger {
	/**
	 * Slot indices run 0..SLOTS-1; the Summary constructor rejects any other index, and firstEmpty
	 * clamps its capacity to this.
	 */
	public static final int SLOTS = 3;
	/**
	 * Checked only against the source size in the constructor, so prepare on a full ledger throws
	 * because its copy holds MAX_RECORDS + 1 entries.
	 */
	public static final int MAX_RECORDS = 16_384;
	/**
	 * Keeps list order, because replace swaps a record in place and records() returns rows in this
	 * order.
	 */
	private final Map<UUID, Summary> records;
	private final Map<UUID, List<Summary>> byOwner;
	/**
	 * Holds the last non-aborted record per entity in list order, so a released record can be
	 * superseded by a later capture of the same entity.
	 */
	private final Map<UUID, Summary> byEntity;
	/**
	 * Only slot-occupying records are keyed here, so a released or aborted record frees its slot.
	 */
	private final Map<Slot, Summary> slots;

	public enum Phase {
		PREPARED,
		STORED,
		RELEASE_PENDING,
		RELEASED,
		QUARANTINED,
		ABORTED
	}

	public enum EntityDecision {
		UNRELATED,
		SUPPRESS_STALE,
		FREEZE,
		ALLOW_RELEASED
	}

	public record Summary(UUID record, UUID owner, UUID entity, String type, int slot, String name, float health,
			float maximumHealth, boolean survival, UUID captureOperation, UUID releaseOperation, Phase phase,
			String note) {
		/**
		 * Rejects a type that is not lowercase "namespace:path". Health must be finite, positive
		 * and at most maximumHealth, so health 5 with maximum 4 fails. QUARANTINED may carry a
		 * release operation or not.
		 */
		public Summary {
			Objects.requireNonNull(record);
			Objects.requireNonNull(owner);
			Objects.requireNonNull(entity);
			Objects.requireNonNull(captureOperation);
			Objects.requireNonNull(phase);
			Objects.requireNonNull(note);
			if (type == null || type.length() > 256
					|| !type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
				throw new IllegalArgumentException("收容物种非法");
			if (slot < 0 || slot >= SLOTS || name == null || name.length() > 128 || note.length() > 256)
				throw new IllegalArgumentException("收容摘要非法");
			if (!Float.isFinite(health) || !Float.isFinite(maximumHealth) || health <= 0 || maximumHealth <= 0
					|| health > maximumHealth)
				throw new IllegalArgumentException("收容生命摘要非法");
			if ((phase == Phase.RELEASE_PENDING || phase == Phase.RELEASED) && releaseOperation == null)
				throw new IllegalArgumentException("放出状态缺操作凭据");
			if ((phase == Phase.PREPARED || phase == Phase.STORED || phase == Phase.ABORTED) && releaseOperation != null)
				throw new IllegalArgumentException("捕获状态含放出凭据");
		}

		/** 除已放出和已中止外，各阶段都占用槽位。 */
		public boolean occupiesSlot() {
			// PREPARED, STORED, RELEASE_PENDING and QUARANTINED all hold their slot.
			return phase != Phase.RELEASED && phase != Phase.ABORTED;
		}

		/**
		 * Goes through the canonical constructor, so the new phase is checked against the given
		 * release operation. For example, RELEASED with null fails.
		 */
		Summary transition(Phase next, UUID release, String note) {
			return new Summary(record, owner, entity, type, slot, name, health, maximumHealth, survival,
					captureOperation, release, next, note);
		}
	}

	/**
	 * Slots are counted per owner and per type, so index 0 of two types is two separate slots.
	 */
	private record Slot(UUID owner, String type, int slot) {
	}

	public ContainmentLedger(Collection<Summary> source) {
		if (source.size() > MAX_RECORDS)
			throw new IllegalArgumentException("收容账本预算已满；不能删除未证明安全的墓碑");
		LinkedHashMap<UUID, Summary> records = new LinkedHashMap<>();
		Map<UUID, List<Summary>> owners = new HashMap<>();
		Map<UUID, Summary> entities = new HashMap<>();
		Map<Slot, Summary> slots = new HashMap<>();
		Set<UUID> operations = new HashSet<>();
		for (Summary entry : source) {
			// One set holds both capture and release ids, so an operation id may appear only once
			// across the whole ledger in either role.
			if (records.putIfAbsent(entry.record(), entry) != null || !operations.add(entry.captureOperation())
					|| entry.releaseOperation() != null && !operations.add(entry.releaseOperation()))
				throw new IllegalArgumentException("收容记录或操作凭据重复");
			// 中止的记录不登记实体，不阻挡同一实体之后的捕获。
			Summary previous = entities.get(entry.entity());
			// An aborted record neither claims its entity nor overwrites the entity's current
			// record.
			if (entry.phase() != Phase.ABORTED) {
				if (previous != null && previous.occupiesSlot())
					throw new IllegalArgumentException("实体同时占用多个收容记录");
				entities.put(entry.entity(), entry);
			}
			owners.computeIfAbsent(entry.owner(), ignored -> new ArrayList<>()).add(entry);
			if (entry.occupiesSlot()
					&& slots.putIfAbsent(new Slot(entry.owner(), entry.type(), entry.slot()), entry) != null)
				throw new IllegalArgumentException("收容槽位重复占用");
		}
		// Freezes each owner's list so owned() can hand it out directly.
		owners.replaceAll((id, rows) -> List.copyOf(rows));
		this.records = Collections.unmodifiableMap(records);
		this.byOwner = Map.copyOf(owners);
		this.byEntity = Map.copyOf(entities);
		this.slots = Map.copyOf(slots);
	}

	public List<Summary> records() {
		// Returns a snapshot copy in ledger order.
		return List.copyOf(records.values());
	}

	public List<Summary> owned(UUID owner) {
		// Unknown owners get an empty list instead of null.
		return byOwner.getOrDefault(owner, List.of());
	}

	public Summary record(UUID id) {
		return records.get(id);
	}

	public Summary entity(UUID id) {
		// Returns null when no non-aborted record names this entity.
		return byEntity.get(id);
	}

	public Summary slot(UUID owner, String type, int slot) {
		return slots.get(new Slot(owner, type, slot));
	}

	public int firstEmpty(UUID owner, String type, int capacity) {
		// For example, capacity 5 checks indices 0..2, and capacity 0 or a negative capacity
		// returns -1 at once.
		for (int i = 0; i < Math.clamp(capacity, 0, SLOTS); i++)
			if (slot(owner, type, i) == null)
				return i;
		return -1;
	}

	public ContainmentLedger prepare(Summary entry) {
		// Only the phase and a new record id are checked here; operation, entity and slot
		// uniqueness are enforced when the new ledger is built.
		if (entry.phase() != Phase.PREPARED || records.containsKey(entry.record()))
			throw new IllegalArgumentException("捕获准备凭据非法");
		ArrayList<Summary> copy = new ArrayList<>(records.values());
		copy.add(entry);
		return new ContainmentLedger(copy);
	}

	public ContainmentLedger captured(UUID record, UUID capture) {
		Summary entry = require(record, capture, false);
		// A repeated confirmation with the same capture operation is a no-op.
		if (entry.phase() == Phase.STORED)
			return this;
		if (entry.phase() != Phase.PREPARED)
			throw new IllegalStateException("捕获阶段不允许确认");
		// Clears the note on the move to STORED.
		return replace(entry.transition(Phase.STORED, null, ""));
	}

	public ContainmentLedger abortCapture(UUID record, UUID capture) {
		Summary entry = require(record, capture, false);
		if (entry.phase() == Phase.ABORTED)
			return this;
		// Only an unconfirmed PREPARED capture may be undone; STORED or QUARANTINED records throw.
		if (entry.phase() != Phase.PREPARED)
			throw new IllegalStateException("已付费/隔离捕获不可猜测回滚");
		return replace(entry.transition(Phase.ABORTED, null, ""));
	}

	public ContainmentLedger release(UUID record, UUID owner, UUID operation) {
		// Release is authorised by owner instead of the capture operation, and the caller supplies
		// a new operation id that the constructor rejects if already in use.
		Summary entry = Objects.requireNonNull(records.get(record), "收容记录不存在");
		if (!entry.owner().equals(owner))
			throw new IllegalArgumentException("无权操作他人收容");
		if ((entry.phase() == Phase.RELEASE_PENDING || entry.phase() == Phase.RELEASED)
				&& operation.equals(entry.releaseOperation()))
			return this;
		if (entry.phase() != Phase.STORED)
			throw new IllegalStateException("槽位不是可放出状态");
		return replace(entry.transition(Phase.RELEASE_PENDING, Objects.requireNonNull(operation), ""));
	}

	/** 撤销尚在进行中的放出，记录回到 STORED。 */
	public ContainmentLedger rejectSpawn(UUID record, UUID operation) {
		// Needs the pending release operation. Going back to STORED drops it from the record.
		Summary entry = require(record, operation, true);
		if (entry.phase() != Phase.RELEASE_PENDING)
			throw new IllegalStateException("只有尚未生成的放出可撤销");
		return replace(entry.transition(Phase.STORED, null, ""));
	}

	public ContainmentLedger released(UUID record, UUID operation) {
		Summary entry = require(record, operation, true);
		if (entry.phase() == Phase.RELEASED)
			return this;
		if (entry.phase() != Phase.RELEASE_PENDING)
			throw new IllegalStateException("放出阶段不允许确认");
		// A repeated confirmation with the same release operation returns this unchanged.
		return replace(entry.transition(Phase.RELEASED, operation, ""));
	}

	/**
	 * Allowed from any phase. It keeps any release operation and stores the reason as the note;
	 * rebuilding still enforces slot and entity uniqueness.
	 */
	public ContainmentLedger quarantine(UUID record, String reason) {
		Summary entry = Objects.requireNonNull(records.get(record));
		if (reason == null || reason.isBlank())
			throw new IllegalArgumentException("隔离必须有原因");
		return replace(entry.transition(Phase.QUARANTINED, entry.releaseOperation(), reason));
	}

	/**
	 * For example, a RELEASE_PENDING record with the matching token gives FREEZE while the spawn
	 * is unconfirmed, and any other token gives SUPPRESS_STALE.
	 */
	public EntityDecision entityDecision(UUID entity, UUID releaseToken) {
		Summary entry = byEntity.get(entity);
		if (entry == null || entry.phase() == Phase.ABORTED)
			return EntityDecision.UNRELATED;
		return switch (entry.phase()) {
			case PREPARED, QUARANTINED -> EntityDecision.FREEZE;
			case STORED -> EntityDecision.SUPPRESS_STALE;
			case RELEASE_PENDING -> Objects.equals(releaseToken, entry.releaseOperation()) ? EntityDecision.FREEZE
					: EntityDecision.SUPPRESS_STALE;
			case RELEASED -> Objects.equals(releaseToken, entry.releaseOperation()) ? EntityDecision.ALLOW_RELEASED
					: EntityDecision.SUPPRESS_STALE;
			default -> EntityDecision.UNRELATED;
		};
	}

	/**
	 * Compares against the release operation when releasing, otherwise against the capture
	 * operation; a null operation matches only a null field.
	 */
	private Summary require(UUID record, UUID operation, boolean releasing) {
		Summary entry = Objects.requireNonNull(records.get(record), "收容记录不存在");
		if (!Objects.equals(releasing ? entry.releaseOperation() : entry.captureOperation(), operation))
			throw new IllegalArgumentException("收容操作凭据不匹配");
		return entry;
	}

	/**
	 * Replaces the row with the same record id at its original position and rebuilds, so all
	 * lookups and checks are recomputed.
	 */
	private ContainmentLedger replace(Summary next) {
		ArrayList<Summary> copy = new ArrayList<>(records.values());
		for (int i = 0; i < copy.size(); i++)
			if (copy.get(i).record().equals(next.record())) {
				copy.set(i, next);
				break;
			}
		return new ContainmentLedger(copy);
	}
}
