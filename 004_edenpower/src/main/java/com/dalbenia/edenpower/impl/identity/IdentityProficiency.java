/*
 * Answers proficiency level questions from one process-wide curve. The curve is DEFAULT until
 * install replaces it, and install may succeed only once.
 */
package com.dalbenia.edenpower.impl.identity;

import com.dalbenia.edenpower.identity.ProficiencyCurve;

import java.util.Objects;
import java.util.function.Supplier;

public final class IdentityProficiency {
	private static volatile Supplier<ProficiencyCurve> source = () -> ProficiencyCurve.DEFAULT;
	private static boolean installed;

	private IdentityProficiency() {
	}

	/**
	 * Synchronized, so two concurrent installs cannot both pass the installed check.
	 */
	public static synchronized void install(Supplier<ProficiencyCurve> rules) {
		Objects.requireNonNull(rules);
		if (installed)
			throw new IllegalStateException("身份曲线不能重复装配");
		source = rules;
		installed = true;
	}

	public static int maxLevel() {
		return source.get().maximumLevel();
	}

	public static int costToReach(int level) {
		return source.get().costToReach(level);
	}

	public static long totalForLevel(int level) {
		return source.get().totalForLevel(level);
	}

	public static int levelFor(int totalPoints) {
		return source.get().levelFor(totalPoints);
	}

	public static Progress describe(int totalPoints) {
		// Reads the source once, so every value comes from the same curve. For example, if
		// totalPoints 150 maps to level 2 and that level totals 100, then into is 50 and goal is
		// costToReach(3). At maximum level, goal is 0.
		ProficiencyCurve curve = source.get();
		int level = curve.levelFor(totalPoints);
		long into = totalPoints - curve.totalForLevel(level);
		boolean maxed = level >= curve.maximumLevel();
		return new Progress(level, (int) Math.clamp(into, 0, Integer.MAX_VALUE),
				maxed ? 0 : curve.costToReach(level + 1), maxed);
	}


	public record Progress(int level, int into, int goal, boolean maxed) {
	}
}
