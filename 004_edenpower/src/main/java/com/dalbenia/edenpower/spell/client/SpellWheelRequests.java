/*
 * Holds the one sink that receives spell wheel slot saves and sustained-cast interrupts; install
 * accepts a single non-null sink, and sink() throws until one is installed.
 */
package com.dalbenia.edenpower.spell.client;

import java.util.List;
import java.util.Objects;

/** 轮盘提案与打断出口。 */
public final class SpellWheelRequests {
	private static volatile Sink sink;

	private SpellWheelRequests() {}

	public interface Sink {
		void save(List<String> slots, String activeSkillId, int slot);

		void interruptIfSustained();
	}

	public static synchronized void install(Sink target) {
		Objects.requireNonNull(target);
		if (sink != null) {
			throw new IllegalStateException("轮盘请求出口已装配");
		}
		sink = target;
	}

	public static Sink sink() {
		Sink current = sink;
		if (current == null) {
			throw new IllegalStateException("轮盘请求出口尚未装配");
		}
		return current;
	}
}
