/*
 * Keeps per-owner queues of pending messages, keyed by receipt so the same skill from the same
 * source is held only once per owner. add, pending and remove work on a map of owners to
 * insertion-ordered maps and keep a running size. encode writes size as the record count before
 * the records, and decode replays each record through add, so a repeated receipt or a short file
 * fails the whole read.
 */
package com.dalbenia.edenpower.world;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** 离线试炼收件箱：按持有者保存待投递的试炼事实，凭据相同的事实只记一次。 */
public final class TrialInbox {
	/**
	 * Written first by encode; decode refuses any other value.
	 */
	private static final int FORMAT = 1;

	/**
	 * Only owner and source are checked for null; skill is taken as given.
	 */
	public record Message(UUID owner, String skill, UUID source) {
		public Message {
			Objects.requireNonNull(owner);
			Objects.requireNonNull(source);
		}

		/** Derived from the content alone, so it is the same after every reload. */
		public String receipt() {
			// For example, skill "fire" and source U give "fire|U". The duplicate check is per
			// owner, so two owners may each hold this receipt.
			return skill + "|" + source;
		}
	}

	/**
	 * size is the total across all owners and must equal the number of records encode writes,
	 * because decode reads exactly that many.
	 */
	private final Map<UUID, LinkedHashMap<String, Message>> byOwner = new HashMap<>();
	private int size;

	/** Returns false when the same receipt is already waiting for that owner. */
	public boolean add(Message message) {
		LinkedHashMap<String, Message> messages = byOwner.computeIfAbsent(message.owner(), ignored -> new LinkedHashMap<>());
		if (messages.containsKey(message.receipt())) return false;
		messages.put(message.receipt(), message);
		size++;
		return true;
	}

	public List<Message> pending(UUID owner) {
		LinkedHashMap<String, Message> messages = byOwner.get(owner);
		return messages == null ? List.of() : List.copyOf(messages.values());
	}

	/** Returns the removed messages, in arrival order, so a failed write can put them back. */
	public List<Message> remove(UUID owner, Set<String> receipts) {
		LinkedHashMap<String, Message> messages = byOwner.get(owner);
		List<Message> removed = new ArrayList<>();
		if (messages == null) return removed;
		// Receipts that are not waiting are skipped, so size drops only by the number actually
		// found.
		for (String receipt : receipts) {
			Message message = messages.remove(receipt);
			if (message != null) removed.add(message);
		}
		size -= removed.size();
		// An owner left with no messages is dropped from the map; pending then returns an empty
		// list for it.
		if (messages.isEmpty()) byOwner.remove(owner);
		return removed;
	}

	public byte[] encode() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before toByteArray reads the buffer.
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(FORMAT);
			out.writeInt(size);
			// Each record is owner (16 bytes), skill (modified UTF-8) and source (16 bytes).
			// Owners come in map order; each owner's messages come in arrival order.
			for (Map<String, Message> messages : byOwner.values()) {
				for (Message message : messages.values()) {
					write(out, message.owner());
					out.writeUTF(message.skill());
					write(out, message.source());
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Any trailing byte, repeated receipt or negative count rejects the whole file. */
	public static TrialInbox decode(byte[] bytes) throws IOException {
		TrialInbox inbox = new TrialInbox();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			int count;
			// The count is read only once the format matches; a negative count is refused.
			if (in.readInt() != FORMAT || (count = in.readInt()) < 0)
				throw new IOException("离线试炼收件箱格式不正确");
			for (int i = 0; i < count; i++) {
				// Arguments are evaluated left to right, matching the write order of owner, skill
				// and source; data that ends early fails with an EOFException.
				if (!inbox.add(new Message(read(in), in.readUTF(), read(in)))) throw new IOException("离线试炼凭据重复");
			}
			if (in.read() != -1) throw new IOException("离线试炼收件箱末尾有多余数据");
		}
		return inbox;
	}

	private static void write(DataOutputStream out, UUID id) throws IOException {
		// Most significant half first; read rebuilds the UUID in the same order.
		out.writeLong(id.getMostSignificantBits());
		out.writeLong(id.getLeastSignificantBits());
	}

	private static UUID read(DataInputStream in) throws IOException {
		return new UUID(in.readLong(), in.readLong());
	}
}
