package com.dalbenia.edenpower.world;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 玩家的世界级能力账本：已领取的战利品容器与尚未确认的试炼凭据。 */
public final class WorldAbilityState {
	public record Snapshot(List<String> granted, Set<String> trialReceipts) {
		public Snapshot {
			granted = List.copyOf(granted);
			trialReceipts = Set.copyOf(trialReceipts);
		}
	}

	private final LinkedHashSet<String> granted = new LinkedHashSet<>();
	private final LinkedHashSet<String> receipts = new LinkedHashSet<>();

	/**
	 * A duplicate key returns false and keeps its place. Above max the oldest key is evicted, so
	 * with max 0 the new key is dropped at once while true is still returned.
	 */
	public boolean grant(String key, int max) {
		if (key == null || !granted.add(key)) return false;
		if (granted.size() > max) {
			Iterator<String> oldest = granted.iterator();
			oldest.next();
			oldest.remove();
		}
		return true;
	}

	public void release(String key) {
		if (key != null) granted.remove(key);
	}

	public boolean receivedTrial(String receipt) {
		return receipts.contains(receipt);
	}

	public void receiveTrial(String receipt) {
		receipts.add(receipt);
	}

	public Set<String> trialReceipts() {
		return Set.copyOf(receipts);
	}

	public void forgetTrials(Set<String> confirmed) {
		receipts.removeAll(confirmed);
	}

	public Snapshot snapshot() {
		return new Snapshot(List.copyOf(granted), receipts);
	}

	/** Stored order is kept; a repeated granted entry collapses into its first place. */
	public void restore(Snapshot snapshot) {
		granted.clear();
		granted.addAll(snapshot.granted());
		receipts.clear();
		receipts.addAll(snapshot.trialReceipts());
	}
}
