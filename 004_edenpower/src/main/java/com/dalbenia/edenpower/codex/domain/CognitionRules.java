/*
 * Holds constants read by the observation classes: OBSERVATION_TICKS is both the streak length and
 * the progress upper bound, and OBSERVATION_GAP_TICKS is the allowed gap between streak ticks.
 */
package com.dalbenia.edenpower.codex.domain;

/** 认知与观察的常量。 */
public final class CognitionRules {
    public static final String DEFAULT_FORMULA = "10 * L + 0.4 * L ^ 2";
    public static final int PER_KILL = 5;
    public static final int OBSERVATION_GAIN = 20;
    public static final int OBSERVATION_COOLDOWN_TICKS = 36_000;
    public static final int OBSERVATION_TICKS = 40;
    public static final int OBSERVATION_GAP_TICKS = 2;

    private CognitionRules() {
    }
}
