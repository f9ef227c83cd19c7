/*
 * Converts between a death-kept item's original slot and a prefixed string address. The three
 * forms are "inv:" plus a backpack index, "box:" plus a key checked by KeepsakeBoxSlotKey, and
 * "curio:" plus a CurioSlotKey encoding. The encoders return null for an out-of-range slot or an
 * invalid box address. parse returns a Parsed record naming one of the three kinds, or null for an
 * unknown prefix or a malformed tail.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey;

import org.jetbrains.annotations.Nullable;

/**
 * 死亡保留物与原槽位之间的外部地址转换。
 *
 * <p>格式按前缀互斥，严格拒绝未知槽位和任何显式正负号；原样重新编码往返结果不变。
 */
public final class DeathSlotOrigin {
	private static final String INVENTORY_PREFIX = "inv:";
	private static final String BOX_PREFIX = "box:";
	private static final String CURIO_PREFIX = "curio:";

	/** 玩家背包固定槽；39 是护甲栏，40 是副手栏。 */
	public static final int MAX_INVENTORY_SLOT = 40;

	private DeathSlotOrigin() {
	}

	/** 编码背包槽 0..40；越界返回 {@code null}。 */
	@Nullable
	public static String inv(int slot) {
		return slot < 0 || slot > MAX_INVENTORY_SLOT ? null : INVENTORY_PREFIX + slot;
	}

	/** 编码念珠盒槽；非法盒地址返回 {@code null}。 */
	@Nullable
	public static String box(String box, int slot) {
		String key = KeepsakeBoxSlotKey.of(box, slot);
		return key == null ? null : BOX_PREFIX + key;
	}

	/** 编码 Curios 槽。 */
	public static String curio(String identifier, int index, boolean cosmetic) {
		return CURIO_PREFIX + new CurioSlotKey(identifier, index, cosmetic).encode();
	}

	/** 只接受上面三种规范地址，不把纯数字猜测成背包槽。 */
	@Nullable
	public static Parsed parse(@Nullable String value) {
		if (value == null)
			return null;
		if (value.startsWith(INVENTORY_PREFIX)) {
			// parseInt signals every rejection with -1, so the range check below covers malformed
			// text too; "inv:41" parses to 41 and fails the range check, while "inv:07" and
			// "inv:+7" already give -1.
			int slot = parseInt(value.substring(INVENTORY_PREFIX.length()));
			return slot < 0 || slot > MAX_INVENTORY_SLOT ? null : Parsed.inventory(slot);
		}
		if (value.startsWith(BOX_PREFIX)) {
			String key = value.substring(BOX_PREFIX.length());
			return !KeepsakeBoxSlotKey.isValid(key) ? null : Parsed.box(key);
		}
		if (value.startsWith(CURIO_PREFIX)) {
			CurioSlotKey key = CurioSlotKey.parse(value.substring(CURIO_PREFIX.length()));
			return key == null ? null : Parsed.curio(key);
		}
		return null;
	}

	/** 仅接受无空格、无加号、无多余前导零、三位以内的十进制整数。 */
	private static int parseInt(String value) {
		// At most three digits are allowed and only digits pass the loop, so the value never
		// exceeds 999 and Integer.parseInt at the end cannot throw.
		if (value.isEmpty() || value.length() > 3)
			return -1;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9')
				return -1;
		}
		// Without leading zeros each slot has one spelling, so parsing and re-encoding with inv
		// gives back the same string.
		if (value.length() > 1 && value.charAt(0) == '0')
			return -1;
		return Integer.parseInt(value);
	}

	/** 已验证的三类外部地址之一。 */
	public record Parsed(int inventorySlot, String boxKey, CurioSlotKey curio) {
		public static Parsed inventory(int slot) {
			return new Parsed(slot, null, null);
		}

		public static Parsed box(String key) {
			return new Parsed(-1, key, null);
		}

		public static Parsed curio(CurioSlotKey key) {
			return new Parsed(-1, null, key);
		}

		public boolean isInventory() {
			return inventorySlot >= 0;
		}

		public boolean isBox() {
			return boxKey != null;
		}
	}
}
