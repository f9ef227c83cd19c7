/*
 * Builds and checks box slot keys of the form container:digit, where the container is amber or
 * sleeve and the digit is 0 to 8. of builds keys and boxOf and slotOf split them. order maps valid
 * keys to 0..17 and anything else to Integer.MAX_VALUE, and isValid builds on order.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * 念珠盒格子的稳定身份。
 *
 * <p>编码固定为 {@code amber:<0-8>}、{@code sleeve:<0-8>}；解析为恒定复杂度。</p>
 */
public final class KeepsakeBoxSlotKey {
	public static final String AMBER = "amber";
	public static final String SLEEVE = "sleeve";
	public static final int SIZE = 9;

	private KeepsakeBoxSlotKey() {
	}

	/** amber 0..8，sleeve 9..17；未知 key 永远排在后面并由校验拒绝。 */
	public static final Comparator<String> ORDER = Comparator.comparingInt(KeepsakeBoxSlotKey::order)
			.thenComparing(Comparator.naturalOrder());

	@Nullable
	public static String of(String container, int slot) {
		if (slot < 0 || slot >= SIZE || !(AMBER.equals(container) || SLEEVE.equals(container)))
			return null;
		return container + ":" + slot;
	}

	public static boolean isValid(String key) {
		return order(key) != Integer.MAX_VALUE;
	}

	@Nullable
	public static String boxOf(String key) {
		// A null key or one starting with a colon (index 0) gives no box.
		int colon = key == null ? -1 : key.indexOf(':');
		if (colon <= 0)
			return null;
		String box = key.substring(0, colon);
		return AMBER.equals(box) || SLEEVE.equals(box) ? box : null;
	}

	/** 读取冒号后的单位数槽位 0..8；其它字符一律非法。 */
	public static int slotOf(String key) {
		String box = boxOf(key);
		if (box == null)
			return -1;
		// boxOf returned the text before the first colon, so its length is the colon index;
		// requiring length colon+2 allows one character, rejecting "amber:10" and "amber:".
		int colon = box.length();
		if (key.length() != colon + 2)
			return -1;
		char value = key.charAt(colon + 1);
		return value < '0' || value > '8' ? -1 : value - '0';
	}

	/** 稳定排序码；非法 key 返回 {@link Integer#MAX_VALUE}。 */
	public static int order(String key) {
		String box = boxOf(key);
		int slot = slotOf(key);
		// Example: "sleeve:3" gives 9 + 3 = 12, and "amber:3" gives 3.
		return box == null || slot < 0 ? Integer.MAX_VALUE : (AMBER.equals(box) ? 0 : SIZE) + slot;
	}
}
