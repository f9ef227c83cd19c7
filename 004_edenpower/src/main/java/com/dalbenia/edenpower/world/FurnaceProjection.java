/*
 * Rebuilds the client's furnace ownership map from paged publications and exposes a new map only
 * after every page of a revision has arrived. Pages from another session, pages for older
 * revisions and a repeated delta are ignored, and a delta that does not build on the published
 * revision reports a gap. Pages of one revision collect in parts under a header page. When the
 * count is complete, a full revision replaces the map or a delta is applied over it, and then the
 * session and revision advance.
 */
package com.dalbenia.edenpower.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** 按修订和分片原子发布熔炉视图。 */
public final class FurnaceProjection {
	/**
	 * Null until the first publication and fixed after that, so pages from other sessions are
	 * ignored until clear.
	 */
	private UUID session;

	public enum Result {
		IGNORED,
		BUFFERED,
		PUBLISHED,
		GAP
	}

	/**
	 * Starts at -1 so that a first full snapshot at revision 0 is accepted.
	 */
	private long revision = -1L;
	private Map<String, UUID> owners = Map.of();
	private FurnacePublication.Page header;
	private final Map<Integer, FurnacePublication.Page> parts = new HashMap<>();

	public Result accept(FurnacePublication.Page page) {
		Objects.requireNonNull(page);
		if (session != null && !session.equals(page.session())) return Result.IGNORED;
		if (page.revision() < revision || (!page.full() && page.revision() == revision)) return Result.IGNORED;
		// A delta needs a published session and must build on exactly the current revision: at
		// revision 4, a delta with base 5 and revision 6 returns GAP.
		if (!page.full() && (session == null || page.base() != revision)) return Result.GAP;
		if (header != null) {
			if (!header.session().equals(page.session()) || page.revision() < header.revision()) return Result.IGNORED;
			if (page.revision() == header.revision()) {
				// 同修订下完全快照优先于增量。
				if (header.full() && !page.full()) return Result.IGNORED;
				if (header.full() == page.full()
						&& (header.base() != page.base() || header.parts() != page.parts())) {
					throw new IllegalArgumentException("熔炉同修订分片头冲突");
				}
			}
		}
		// A new revision, or a full page arriving where deltas were collecting, restarts
		// collection with this page as the header.
		if (header == null || header.revision() != page.revision() || header.full() != page.full()) {
			header = page;
			parts.clear();
		}
		FurnacePublication.Page old = parts.get(page.part());
		// An identical resent page is absorbed; a different page at the same index throws.
		if (old != null && !old.equals(page)) throw new IllegalArgumentException("熔炉重复分片内容冲突");
		parts.put(page.part(), page);
		if (parts.size() != page.parts()) {
			// 未完整前继续保留旧视图，不对外显示半份矩阵。
			return Result.BUFFERED;
		}
		// A full revision starts from empty and a delta starts from the current map, where a null
		// owner removes that key.
		LinkedHashMap<String, UUID> merged = new LinkedHashMap<>(page.full() ? Map.of() : owners);
		HashSet<String> keys = new HashSet<>();
		for (int i = 0; i < page.parts(); i++) {
			for (Map.Entry<String, UUID> entry : parts.get(i).entries().entrySet()) {
				// Keys must be distinct across all pages of one revision.
				if (!keys.add(entry.getKey())) throw new IllegalArgumentException("熔炉批次坐标重复");
				if (entry.getValue() == null) merged.remove(entry.getKey());
				else merged.put(entry.getKey(), entry.getValue());
			}
		}
		if (merged.size() > FurnaceLedger.MAX_BINDINGS) throw new IllegalArgumentException("熔炉客户端视图超预算");
		Map<String, UUID> frozen = Map.copyOf(merged);
		// A full snapshot for the revision already published must reproduce the same map, or it
		// throws.
		if (session != null && page.revision() == revision && !frozen.equals(owners)) {
			throw new IllegalArgumentException("熔炉同修订快照内容冲突");
		}
		owners = frozen;
		session = page.session();
		revision = page.revision();
		// Clearing the header and parts lets the next revision start collecting fresh.
		header = null;
		parts.clear();
		return Result.PUBLISHED;
	}

	public Map<String, UUID> owners() {
		return owners;
	}

	public long revision() {
		return revision;
	}

	/**
	 * Returns to the initial state, so pages from any session can be accepted again.
	 */
	public void clear() {
		owners = Map.of();
		revision = -1L;
		session = null;
		header = null;
		parts.clear();
	}
}
