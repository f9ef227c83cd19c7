/*
 * An interface with a readiness query plus rebuild, prepare-from-snapshot and cancel operations
 * over sets of observed section keys.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.Set;

public interface AerialSlamSodiumTerrainBridge {
    boolean edenpower$terrainReady();

    void edenpower$rebuildTerrain(Set<Long> observedSections);

    void edenpower$prepareTerrain(
            AerialSlamTerrainSnapshot state, Set<Long> observedSections);

    void edenpower$cancelPreparation();
}
