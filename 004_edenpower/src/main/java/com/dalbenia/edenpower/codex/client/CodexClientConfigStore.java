/*
 * Holds codex tuning values on the client as public fields of one swappable INSTANCE. sync swaps
 * the instance first, then reinitializes the perk registry and cognition curve, then bumps the
 * version, so anything those steps read from INSTANCE is already the new store. Callers can detect
 * a change by comparing configurationVersion with a value they saved.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.util.CognitionCurve;

public class CodexClientConfigStore {
    public int maxLevel;
    public String cognitionFormula;
    public String killsFormula;
    public double damageFormulaMaxBonus;
    public int damageFormulaMaxLevel;
    public double resistanceFormulaMaxReduction;
    public int resistanceFormulaMaxLevel;
    public int levelsPerSpecialBuffPoint;
    public int maxSpecialBuffPoints;
    public int rerollMaxLevel;
    public int rerollLevelsPerPoint;
    public int executeMaxLevel;
    public int executeLevelsPerPoint;
    public int lifestealMaxLevel;
    public int lifestealLevelsPerPoint;
    public int reflexMaxLevel;
    public double executeBuffPerLevel;
    public double lifestealBuffPerLevel;
    public double reflexBuffPerLevel;

    public static CodexClientConfigStore INSTANCE = new CodexClientConfigStore();
    /**
     * Starts at 0 and rises by one on each sync; it changes only after the reinitialization steps
     * in sync have run.
     */
    private static int configurationVersion;

    public static int configurationVersion() {
        return configurationVersion;
    }

    public static void sync(CodexClientConfigStore newStore) {
        INSTANCE = newStore;
        PerkRegistry.reinitializeForClient();
        CognitionCurve.reinitializeForClient();
        configurationVersion++;
    }
}
