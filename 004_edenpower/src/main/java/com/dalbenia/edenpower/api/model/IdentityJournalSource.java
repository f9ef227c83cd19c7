/*
 * Categories of activity that an identity passive's journal can track.
 */
package com.dalbenia.edenpower.api.model;

public enum IdentityJournalSource {
    BIOME,
    MONSTER_KILL,
    ORE_MINE,
    CRAFT,
    HARVEST,
    BREED,
    FISH,
    TRADE,
    COOK,
    SPELL
}
