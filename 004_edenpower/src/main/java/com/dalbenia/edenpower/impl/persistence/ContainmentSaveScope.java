/*
 * Ties one entity's release to the chunk save that actually holds it. Opening a scope puts it in a
 * per-thread slot. While it is open, `submitted` scans each entity compound written with a region
 * save. On the entity whose UUID and release marker match the scope, it chains that write future
 * with a storage synchronize. `persisted` then hands out the chained future, and `close` empties
 * the slot so the thread can open another scope.
 */
package com.dalbenia.edenpower.impl.persistence;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public final class ContainmentSaveScope implements AutoCloseable {
	private static final ThreadLocal<ContainmentSaveScope> CURRENT = new ThreadLocal<>();
	private final UUID entity;
	private final UUID operation;
	private CompletableFuture<Void> persisted;

	private ContainmentSaveScope(UUID entity, UUID operation) {
		// A nested open throws before the slot is written, so the outer scope stays current and
		// its own `close` still clears it.
		if (CURRENT.get() != null) {
			throw new IllegalStateException("收容区块提交不能嵌套");
		}
		this.entity = entity;
		this.operation = operation;
		CURRENT.set(this);
	}

	public static ContainmentSaveScope open(UUID entity, UUID operation) {
		return new ContainmentSaveScope(entity, operation);
	}

	public static void submitted(SimpleRegionStorage storage, CompoundTag tag, CompletableFuture<Void> write) {
		ContainmentSaveScope scope = CURRENT.get();
		if (scope == null || tag == null) {
			return;
		}
		// Only a scope opened on the calling thread is seen here. If the tag has no entity list,
		// the loop body never runs.
		for (Tag entry : tag.getList("Entities", Tag.TAG_COMPOUND)) {
			CompoundTag encoded = (CompoundTag) entry;
			CompoundTag data = encoded.getCompound("NeoForgeData");
			if (encoded.hasUUID("UUID") && scope.entity.equals(encoded.getUUID("UUID"))
					&& data.hasUUID("eden_power:containment_release_v2")
					&& scope.operation.equals(data.getUUID("eden_power:containment_release_v2"))) {
				if (scope.persisted != null) {
					throw new IllegalStateException("同一实体在区块保存中重复");
				}
				// The future completes only after both the region write and a flushing synchronize
				// of the same storage have finished.
				scope.persisted = write.thenCompose(unused -> storage.synchronize(true));
			}
		}
	}

	public CompletableFuture<Void> persisted() {
		if (persisted == null) {
			// If no save carried the matching entity, the caller gets a failed future rather than
			// null, so it cannot confirm a release that was never written.
			return CompletableFuture.failedFuture(new IllegalStateException("实际区块快照缺少放出凭据，禁止确认"));
		}
		return persisted;
	}

	@Override public void close() { CURRENT.remove(); }
}
