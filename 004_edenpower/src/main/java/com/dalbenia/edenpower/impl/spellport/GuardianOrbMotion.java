/*
 * Gives a point circling a centre at horizontal radius 1.6, one lap every 60 ticks starting on the
 * negative Z side, with height bobbing 0.12 around 1.55.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.world.phys.Vec3;

public final class GuardianOrbMotion {
	public static final double RADIUS = 1.6D;
	public static final double HEIGHT = 1.55D;

	private GuardianOrbMotion() {
	}

	public static Vec3 position(Vec3 center, double ticks) {
		double angle = Math.toRadians(ticks * 6.0D - 90.0D);
		return center.add(Math.cos(angle) * RADIUS,
				HEIGHT + Math.sin(ticks * 0.12D) * 0.12D,
				Math.sin(angle) * RADIUS);
	}
}
