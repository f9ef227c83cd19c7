/*
 * Scans a 33-block cube around a center for ore, BUDGET reads per tick, then keeps the hits for
 * DURATION ticks while re-checking them. Callers supply a Reader that classifies each coordinate,
 * call tick each tick with the game time, and read positions, which stays empty until the whole
 * cube is scanned. After that, ticks walk the found list and drop positions that now read OTHER;
 * UNLOADED reads keep them. Once expired, the set is cleared.
 */
package com.dalbenia.edenpower.impl.benefits.mantle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MantleRevealScan {
	public enum State {
		UNLOADED, OTHER, ORE
	}

	@FunctionalInterface
	public interface Reader {
		State read(int x, int y, int z);
	}

	public static final int RADIUS = 16;
	public static final int BUDGET = 4096;
	public static final int DURATION = 6_000;
	private final int cx, cy, cz;
	private final List<Long> found = new ArrayList<>();
	private final Set<Long> positions = new LinkedHashSet<>();
	private final Set<Long> visible = Collections.unmodifiableSet(positions);
	private int cursor;
	private int verify;
	private boolean ready;
	private long deadline = Long.MAX_VALUE;

	public MantleRevealScan(int x, int y, int z) {
		cx = x;
		cy = y;
		cz = z;
	}

	public boolean ready() {
		return ready;
	}

	public boolean expired(long now) {
		return now >= deadline;
	}

	public Set<Long> positions() {
		return ready ? visible : Set.of();
	}

	/**
	 * The cursor walks x fastest, then y, then z, so the 35,937-cell cube takes nine ticks at
	 * 4,096 reads each. The verify pass stops after at most one full round per tick.
	 */
	public void tick(long now, Reader reader) {
		if (expired(now)) {
			positions.clear();
			return;
		}
		for (int budget = 0; budget < BUDGET; budget++) {
			if (!ready) {
				int side = RADIUS * 2 + 1;
				int x = cx - RADIUS + cursor % side;
				int y = cy - RADIUS + cursor / side % side;
				int z = cz - RADIUS + cursor / (side * side);
				if (reader.read(x, y, z) == State.ORE) {
					long packed = pack(x, y, z);
					found.add(packed);
					positions.add(packed);
				}
				if (++cursor == side * side * side) {
					ready = true;
					deadline = now + DURATION;
					return;
				}
			} else {
				if (found.isEmpty())
					return;
				if (verify >= found.size())
					verify = 0;
				long packed = found.get(verify++);
				// Unpacking sign-extends with shifts: y comes from the low 12 bits, z from bits 12
				// to 37, and x from the top 26.
				if (positions.contains(packed)
						&& reader.read((int) (packed >> 38), (int) (packed << 52 >> 52),
						(int) (packed << 26 >> 38)) == State.OTHER)
					positions.remove(packed);
				if (verify == found.size())
					return;
			}
		}
	}

	/**
	 * Example: pack(1, -1, 2) stores y as 0xFFF, which unpacks back to -1.
	 */
	private static long pack(int x, int y, int z) {
		return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | y & 0xFFF;
	}

}
