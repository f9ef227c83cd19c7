/*
 * Queues furnace ownership changes awaiting upload, keeping the latest owner per key in
 * first-change order. If a new key arrives when the queue is already at the binding limit, the
 * queue is dropped and a full resend is flagged, and later changes are ignored until clear. next
 * copies a batch from the front without removing it, and acknowledge removes only entries whose
 * owner still matches.
 */
package com.dalbenia.edenpower.world;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** 熔炉待上传变更集合。 */
public final class FurnaceChanges {
	private final Map<String, UUID> pending = new LinkedHashMap<>();
	private boolean fullRequired;

	public void changed(String key, UUID owner) {
		FurnaceLedger.validateKey(key);
		if (fullRequired) return;
		if (!pending.containsKey(key) && pending.size() >= FurnaceLedger.MAX_BINDINGS) {
			pending.clear();
			fullRequired = true;
			// 待上传变更无法容纳时只标记整组权威重传。
			return;
		}
		pending.put(key, owner);
	}

	public boolean fullRequired() {
		return fullRequired;
	}

	public Map<String, UUID> next(int limit) {
		if (limit < 1 || limit > FurnaceLedger.MAX_BINDINGS) throw new IllegalArgumentException("熔炉批次预算非法");
		LinkedHashMap<String, UUID> batch = new LinkedHashMap<>();
		for (Map.Entry<String, UUID> entry : pending.entrySet()) {
			batch.put(entry.getKey(), entry.getValue());
			if (batch.size() >= limit) break;
		}
		return Collections.unmodifiableMap(batch);
	}

	public void acknowledge(Map<String, UUID> sent) {
		sent.forEach((key, owner) -> {
			// A key changed again after its batch was taken keeps its newer owner and stays
			// queued.
			if (pending.containsKey(key) && Objects.equals(pending.get(key), owner)) pending.remove(key);
		});
	}

	public boolean empty() {
		return !fullRequired && pending.isEmpty();
	}

	public void clear() {
		pending.clear();
		fullRequired = false;
	}
}
