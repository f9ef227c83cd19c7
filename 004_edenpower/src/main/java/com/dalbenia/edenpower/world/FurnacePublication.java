/*
 * Server side of furnace ownership sync: it keeps a published view, turns queued changes into a
 * numbered revision split into pages of at most 256 entries, and hands out one page at a time.
 * next builds the in-flight revision from the queue, or from the full authoritative map if the
 * queue overflowed, and returns its current page. acknowledge with that same page object advances,
 * and after the last page the in-flight view becomes published. Only one revision is in flight at
 * a time, and changes queued meanwhile wait for the next one. snapshot pages the current view as a
 * full revision.
 */
package com.dalbenia.edenpower.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** 熔炉分片发布；修订号对应分片冻结的视图。 */
public final class FurnacePublication {
	public static final int PAGE_SIZE = 256;

	public record View(UUID session, long revision, Map<String, UUID> owners) {
		public View {
			Objects.requireNonNull(session);
			// Copying into an immutable map also rejects null keys or owners.
			owners = Map.copyOf(owners);
			if (revision < 0L) throw new IllegalArgumentException("熔炉修订非法");
		}
	}

	public record Page(
			UUID session, long base, long revision, boolean full, int part, int parts, Map<String, UUID> entries) {
		public Page(
				UUID session,
				long base,
				long revision,
				boolean full,
				int part,
				int parts,
				Map<String, UUID> entries) {
			Objects.requireNonNull(session);
			Objects.requireNonNull(entries);
			// A delta must be exactly one revision past its base (base 4 gives revision 5), and
			// Long.MAX_VALUE is never a valid revision. Every page except the last must hold
			// exactly PAGE_SIZE entries, so pages can be reassembled by index alone.
			if (base < 0L
					|| revision < base
					|| (!full && revision != base + 1L)
					|| revision == Long.MAX_VALUE
					|| parts < 1
					|| parts > PAGE_SIZE
					|| part < 0
					|| part >= parts
					|| entries.size() > PAGE_SIZE
					|| part < parts - 1 && entries.size() != PAGE_SIZE) {
				throw new IllegalArgumentException("熔炉同步分片头或数量非法");
			}
			// Entries are copied in order, so later changes to the caller's map do not reach the
			// page.
			LinkedHashMap<String, UUID> copy = new LinkedHashMap<>();
			entries.forEach((key, owner) -> {
				FurnaceLedger.validateKey(key);
				// Only delta pages may carry null owners, which mean removal.
				if (full) Objects.requireNonNull(owner);
				copy.put(key, owner);
			});
			entries = Collections.unmodifiableMap(copy);
			this.session = session;
			this.base = base;
			this.revision = revision;
			this.full = full;
			this.part = part;
			this.parts = parts;
			this.entries = entries;
		}
	}

	private record Flight(View result, List<Page> pages) {}

	/**
	 * Random for each instance, so a receiver bound to another session ignores these pages until
	 * it is cleared.
	 */
	private final UUID session = UUID.randomUUID();
	private View published;
	private Flight flight;
	/**
	 * Index of the page of flight that is waiting to be acknowledged.
	 */
	private int part;
	private final FurnaceChanges pending = new FurnaceChanges();

	public FurnacePublication(Map<String, UUID> initial) {
		validate(initial);
		published = new View(session, 0L, initial);
	}

	public void changed(String key, UUID owner) {
		pending.changed(key, owner);
	}

	public boolean empty() {
		return flight == null && pending.empty();
	}

	/** 返回正在发布或已发布的不可变视图。 */
	public View view() {
		return flight == null ? published : flight.result();
	}

	/** 取得当前待发送分片；无变更时返回 null。 */
	public Page next(Supplier<Map<String, UUID>> authoritative) {
		if (flight == null) {
			if (pending.empty()) return null;
			// Stops before the next revision could reach Long.MAX_VALUE, which Page rejects.
			if (published.revision() >= Long.MAX_VALUE - 1L) throw new IllegalStateException("熔炉网络修订耗尽");
			boolean full = pending.fullRequired();
			Map<String, UUID> entries =
					full ? Map.copyOf(authoritative.get()) : pending.next(FurnaceLedger.MAX_BINDINGS);
			// Full revisions start from empty and deltas apply over the published owners.
			LinkedHashMap<String, UUID> result = new LinkedHashMap<>(full ? Map.of() : published.owners());
			entries.forEach((key, owner) -> {
				if (owner == null) result.remove(key);
				else result.put(key, owner);
			});
			validate(result);
			View view = new View(session, published.revision() + 1L, result);
			// The base is the published revision, which matches what the receiver checks deltas
			// against.
			flight = new Flight(view, pages(session, published.revision(), view.revision(), full, entries));
			part = 0;
			pending.clear();
			// 生成后才清空；队列溢出视为完全状态，必须把这次权威录入全量发出。
		}
		return flight.pages().get(part);
	}

	/** 确认当前分片后推进，全部确认后发布视图。 */
	public void acknowledge(Page sent) {
		// The comparison is by identity: the exact page object returned by next must be passed
		// back.
		if (flight == null || flight.pages().get(part) != sent) {
			throw new IllegalStateException("不能确认另一熔炉分片");
		}
		if (++part == flight.pages().size()) {
			published = flight.result();
			flight = null;
			part = 0;
		}
	}

	public List<Page> snapshot() {
		View view = view();
		// Because base equals revision, the page set is a full revision for the current view.
		return pages(session, view.revision(), view.revision(), true, view.owners());
	}

	/** 丢弃待发变更与在途分片，已发布视图保留。 */
	public void clear() {
		pending.clear();
		// Changes in the discarded flight are not resent unless they are queued again.
		flight = null;
		part = 0;
	}

	private static List<Page> pages(
			UUID session, long base, long revision, boolean full, Map<String, UUID> entries) {
		// Ceiling division with at least one page: 0 entries give 1 empty page, 256 give 1 page,
		// and 257 give pages of 256 and 1.
		int count = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		ArrayList<Page> result = new ArrayList<>(count);
		LinkedHashMap<String, UUID> page = new LinkedHashMap<>();
		for (Map.Entry<String, UUID> entry : entries.entrySet()) {
			page.put(entry.getKey(), entry.getValue());
			if (page.size() == PAGE_SIZE) {
				// Page copies its entries, so clearing the buffer afterwards does not affect the
				// page just added.
				result.add(new Page(session, base, revision, full, result.size(), count, page));
				page.clear();
			}
		}
		// An empty map still yields one page, so every revision has something to send and
		// acknowledge.
		if (!page.isEmpty() || result.isEmpty()) {
			result.add(new Page(session, base, revision, full, result.size(), count, page));
		}
		return List.copyOf(result);
	}

	private static void validate(Map<String, UUID> entries) {
		// Null owners are rejected, so a published view never holds removal markers.
		if (entries.size() > FurnaceLedger.MAX_BINDINGS) throw new IllegalArgumentException("熔炉同步视图超预算");
		entries.forEach((key, owner) -> {
			FurnaceLedger.validateKey(key);
			Objects.requireNonNull(owner);
		});
	}
}
