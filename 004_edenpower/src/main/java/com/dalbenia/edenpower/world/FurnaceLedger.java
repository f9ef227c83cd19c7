/*
 * Records which player owns each world furnace, keyed by a namespaced id and three integers joined
 * by |. It keeps a forward map in registration order, a per-owner reverse index and a cache of
 * per-owner immutable lists, and claim and release update all three together. entries and restore
 * round-trip the ledger, with restore replaying claims to rebuild the reverse index.
 */
package com.dalbenia.edenpower.world;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** 世界熔炉的归属账本。 */
public final class FurnaceLedger {
	public static final int MAX_BINDINGS = 65536;

	public record Entry(String key, UUID owner) {
		public Entry {
			validateKey(key);
			Objects.requireNonNull(owner);
		}
	}

	private final LinkedHashMap<String, UUID> owners = new LinkedHashMap<>();
	private final Map<UUID, LinkedHashSet<String>> byOwner = new HashMap<>();
	/**
	 * Holds List.copyOf snapshots, so callers cannot change the reverse index through the lists
	 * they receive.
	 */
	private final Map<UUID, List<String>> views = new HashMap<>();

	public UUID owner(String key) {
		return owners.get(key);
	}

	public List<String> owned(UUID owner) {
		LinkedHashSet<String> keys = byOwner.get(Objects.requireNonNull(owner));
		// 视图按持有者缓存，归属变更时失效。
		if (keys == null) return List.of();
		return views.computeIfAbsent(owner, ignored -> List.copyOf(keys));
	}

	public boolean claim(String key, UUID player) {
		validateKey(key);
		Objects.requireNonNull(player);
		UUID previous = owners.get(key);
		// A bound key is never reassigned: the call returns true if this player already owns it
		// and false for anyone else.
		if (previous != null) return previous.equals(player);
		// The limit only stops new keys, so re-claiming one's own key at the limit still returns
		// true.
		if (owners.size() >= MAX_BINDINGS) throw new IllegalStateException("世界熔炉绑定预算已满");
		owners.put(key, player);
		byOwner.computeIfAbsent(player, ignored -> new LinkedHashSet<>()).add(key);
		views.remove(player);
		return true;
	}

	public boolean release(String key, UUID player) {
		// Only the current owner can release; an unknown key or a different player returns false
		// and changes nothing.
		if (!Objects.requireNonNull(player).equals(owners.get(key))) return false;
		owners.remove(key);
		LinkedHashSet<String> keys = byOwner.get(player);
		keys.remove(key);
		// Empty owner sets are removed, so owned falls back to the shared empty list and byOwner
		// does not keep stale owners.
		if (keys.isEmpty()) byOwner.remove(player);
		views.remove(player);
		return true;
	}

	public Map<String, UUID> snapshot() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(owners));
	}

	/** 按登记顺序导出；restore 会重建反向索引。 */
	public List<Entry> entries() {
		return owners.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).toList();
	}

	public static FurnaceLedger restore(List<Entry> entries) {
		if (entries.size() > MAX_BINDINGS) throw new IllegalArgumentException("世界熔炉绑定超出预算");
		FurnaceLedger result = new FurnaceLedger();
		for (Entry entry : entries) {
			// Checked here because claim would silently accept a repeated key for the same owner
			// and silently refuse it for another owner.
			if (result.owners.containsKey(entry.key())) throw new IllegalArgumentException("熔炉坐标重复");
			result.claim(entry.key(), entry.owner());
		}
		return result;
	}

	public static void validateKey(String key) {
		if (key == null || key.length() > 256) throw new IllegalArgumentException("熔炉坐标非法");
		// The -1 limit keeps trailing empty fields, so "a:b|1|2|3|" splits into five parts and
		// fails instead of passing as four.
		String[] parts = key.split("\\|", -1);
		if (parts.length != 4 || !parts[0].matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("熔炉维度或坐标非法");
		}
		// 只允许唯一十进制表示，避免同一坐标产生多个账本键。
		for (int i = 1; i < 4; i++) {
			try {
				int value = Integer.parseInt(parts[i]);
				// For example "+5", "007" and "-0" all parse, but they print as "5", "7" and "0"
				// and are rejected.
				if (!Integer.toString(value).equals(parts[i])) throw new IllegalArgumentException("熔炉坐标不规范");
			} catch (NumberFormatException failure) {
				throw new IllegalArgumentException("熔炉坐标非法", failure);
			}
		}
	}
}
