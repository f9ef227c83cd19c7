package com.dalbenia.edenpower.world;

import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.SnapshotRepository;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 收件箱持久层：每次变更同步写入一个快照。写入失败时变更留在内存并记为未确认；之后的读取、
 * 变更与 flush 会先重写，仍失败就抛出。
 */
public final class TrialMailboxStore {
	private static final UUID ID = new UUID(0x547269616c496e62L, 0x6f78000000000001L);
	private final AtomicSnapshotFiles files;
	private final TrialInbox inbox;
	private long revision;
	private boolean unconfirmed;

	public TrialMailboxStore(AtomicSnapshotFiles files) throws IOException {
		this.files = files;
		SnapshotRepository.Loaded loaded = files.read(ID);
		// A recovered backup may be older than what was confirmed, so it is never used.
		if (loaded.recovered()) throw new IOException("离线试炼主文件校验失败，保留原文件等待检查");
		revision = loaded.revision();
		inbox = loaded.bytes() == null ? new TrialInbox() : TrialInbox.decode(loaded.bytes());
	}

	/** Durable once it returns; a message already waiting is not written again. */
	public void append(TrialInbox.Message message) throws IOException {
		flush();
		if (inbox.add(message)) commit();
	}

	public List<TrialInbox.Message> pending(UUID owner) throws IOException {
		flush();
		return inbox.pending(owner);
	}

	/** If the write fails the messages come back, so they are delivered again. */
	public void acknowledge(UUID owner, Set<String> receipts) throws IOException {
		flush();
		List<TrialInbox.Message> removed = inbox.remove(owner, receipts);
		if (removed.isEmpty()) return;
		try {
			commit();
		} catch (IOException failure) {
			removed.forEach(inbox::add);
			unconfirmed = false;
			throw failure;
		}
	}

	public void flush() throws IOException {
		if (unconfirmed) commit();
	}

	private void commit() throws IOException {
		unconfirmed = true;
		long next = Math.incrementExact(revision);
		files.write(ID, next, inbox.encode());
		revision = next;
		unconfirmed = false;
	}
}
