/*
 * Holds the one spell wheel key-state source, installed once under the class lock; keys() throws
 * until then, and implementations report whether the key is held or blocked by another disk.
 */
package com.dalbenia.edenpower.spell.client;

import java.util.Objects;

/** 法术轮盘的键状态。 */
public final class SpellWheelInput {
	private static volatile Keys keys;

	private SpellWheelInput() {}

	public interface Keys {
		boolean held();

		boolean blockedByOtherDisk();

		default String displayName() {
			return "?";
		}
	}

	public static synchronized void install(Keys target) {
		Objects.requireNonNull(target);
		if (keys != null) {
			throw new IllegalStateException("法术轮盘输入已装配");
		}
		keys = target;
	}

	public static Keys keys() {
		Keys current = keys;
		if (current == null) {
			throw new IllegalStateException("法术轮盘输入尚未装配");
		}
		return current;
	}
}
