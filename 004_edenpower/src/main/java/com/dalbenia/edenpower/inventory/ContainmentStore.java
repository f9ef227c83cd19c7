/*
 * Persists the ledger as one encoded entry under INDEX_ID in indexStorage, and each record's
 * entity snapshot under its record id in blobStorage. Mutations derive a candidate ledger, encode
 * it and stash it as pending. flush then writes it at revision + 1 before adopting it. If that
 * write throws, pending remains, writable() is false and guardIndex exposes the candidate until a
 * later flush succeeds. A store opened from a recovered index stays read-only. Snapshot reads are
 * validated and kept in an access-ordered cache bounded by total bytes.
 */
package com.dalbenia.edenpower.inventory;

import com.dalbenia.edenpower.persistence.SnapshotRepository;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

/** 收容索引与实体快照 blob 的持久化存储，并带按字节上限淘汰的 LRU 缓存。 */
public final class ContainmentStore {
	/**
	 * Fixed key of the index entry; snapshots use record ids as keys instead.
	 */
	public static final UUID INDEX_ID = new UUID(4850181447480856114L, 5282234477575155762L);
	/**
	 * A 1 MiB bound applied both when writing and when reading snapshots.
	 */
	public static final int MAX_BLOB_BYTES = 1 << 20;
	/**
	 * An 8 MiB total cache budget, so any single valid snapshot fits.
	 */
	public static final long CACHE_BYTES = 8L * 1024 * 1024;
	private final SnapshotRepository.Storage indexStorage;
	private final SnapshotRepository.Storage blobStorage;
	/**
	 * Last ledger whose index write succeeded.
	 */
	private ContainmentLedger ledger;
	private long revision;
	private final boolean recovered;
	private Pending pending;

	private record Pending(ContainmentLedger ledger, byte[] bytes) {
	}

	/**
	 * Access order is on, so each get moves an entry to the end and iteration starts at the least
	 * recently used one.
	 */
	private final LinkedHashMap<UUID, byte[]> cache = new LinkedHashMap<>(16, .75F, true);
	private long cachedBytes;

	public ContainmentStore(SnapshotRepository.Storage indexStorage, SnapshotRepository.Storage blobStorage)
			throws IOException {
		this.indexStorage = Objects.requireNonNull(indexStorage);
		this.blobStorage = Objects.requireNonNull(blobStorage);
		SnapshotRepository.Loaded index = indexStorage.read(INDEX_ID);
		ledger = ContainmentCodec.decode(index.bytes());
		revision = index.revision();
		recovered = index.recovered();
	}

	public ContainmentLedger index() {
		return ledger;
	}

	/** 有未确认的写入时返回待写入的账本，否则返回已提交账本。 */
	public ContainmentLedger guardIndex() {
		return pending == null ? ledger : pending.ledger();
	}

	public ContainmentLedger.EntityDecision entityDecision(UUID entity, UUID token) {
		// 恢复态或写入未确认时，任一索引中登记的实体都一律冻结。
		if ((recovered || pending != null) && (ledger.entity(entity) != null || guardIndex().entity(entity) != null))
			return ContainmentLedger.EntityDecision.FREEZE;
		return ledger.entityDecision(entity, token);
	}

	public long revision() {
		return revision;
	}

	/** 只读恢复或存在未确认写入时不可写。 */
	public boolean writable() {
		return !recovered && pending == null;
	}

	public void prepare(ContainmentLedger.Summary entry, byte[] blob) throws IOException {
		// Retries any unconfirmed write first. If it fails again, the exception stops this call
		// before anything else is written.
		flush();
		requireWritable();
		if (blob.length == 0 || blob.length > MAX_BLOB_BYTES)
			throw new IOException("实体快照超出预算");
		ContainmentLedger candidate = ledger.prepare(entry);
		byte[] bytes = ContainmentCodec.encode(candidate);
		// blob 固定以修订号 1 写入，读取时只认该修订。
		blobStorage.write(entry.record(), 1L, blob.clone());
		publish(candidate, bytes);
	}

	public void change(UnaryOperator<ContainmentLedger> operation) throws IOException {
		flush();
		requireWritable();
		// The operation sees the committed ledger. Returning the same instance, as idempotent
		// steps do, writes nothing.
		ContainmentLedger next = Objects.requireNonNull(operation.apply(ledger));
		if (next != ledger)
			publish(next, ContainmentCodec.encode(next));
	}

	private void publish(ContainmentLedger next, byte[] bytes) throws IOException {
		if (revision == Long.MAX_VALUE)
			throw new IOException("收容修订耗尽");
		// Set before writing, so a throwing write leaves the candidate pending and the store
		// unwritable.
		pending = new Pending(next, bytes);
		flush();
	}

	public void flush() throws IOException {
		if (pending == null)
			return;
		// The index is adopted and the revision advanced only after the write returns.
		indexStorage.write(INDEX_ID, revision + 1L, pending.bytes());
		ledger = pending.ledger();
		++revision;
		pending = null;
	}

	private void requireWritable() throws IOException {
		if (!writable())
			throw new IOException("收容仓库为只读恢复或写入未确认，禁止资产操作");
	}

	public Callable<byte[]> blobRead(UUID record) throws IOException {
		if (ledger.record(record) == null)
			throw new IOException("收容记录不存在");
		// 返回的读取任务直接读存储，不经过缓存。
		SnapshotRepository.Storage storage = blobStorage;
		// The captured storage lets the task run later on any caller's thread.
		return () -> loadBlob(storage, record);
	}

	private static byte[] loadBlob(SnapshotRepository.Storage storage, UUID record) throws IOException {
		SnapshotRepository.Loaded loaded = storage.read(record);
		byte[] bytes = loaded.bytes();
		// Only a non-recovered revision-1 entry of 1..MAX_BLOB_BYTES bytes is accepted, matching
		// how prepare writes it.
		if (loaded.recovered() || loaded.revision() != 1 || bytes == null || bytes.length == 0
				|| bytes.length > MAX_BLOB_BYTES)
			throw new IOException("实体快照缺失、只读恢复或超预算");
		return bytes;
	}

	public byte[] blob(UUID record) throws IOException {
		if (ledger.record(record) == null)
			throw new IOException("收容记录不存在");
		byte[] bytes = cache.get(record);
		if (bytes == null) {
			bytes = loadBlob(blobStorage, record);
			// Evicts least recently used entries until the new snapshot fits. For example, 7.5 MiB
			// cached plus a 1 MiB snapshot evicts the oldest entries until at most 7 MiB remain.
			while (cachedBytes + bytes.length > CACHE_BYTES && !cache.isEmpty()) {
				Iterator<Map.Entry<UUID, byte[]>> oldest = cache.entrySet().iterator();
				cachedBytes -= oldest.next().getValue().length;
				oldest.remove();
			}
			cache.put(record, bytes);
			cachedBytes += bytes.length;
		}
		// Returns a copy so callers cannot alter the cached array.
		return bytes.clone();
	}

	public void evictOwner(UUID owner) {
		// Uses the committed ledger's records for this owner.
		for (ContainmentLedger.Summary entry : ledger.owned(owner)) {
			byte[] removed = cache.remove(entry.record());
			if (removed != null)
				cachedBytes -= removed.length;
		}
	}

	public void clearCache() {
		cache.clear();
		cachedBytes = 0;
	}

	public long cachedBytes() {
		return cachedBytes;
	}
}
