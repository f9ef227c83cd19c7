/*
 * Adds a single extra-tick hook, taking a lit flag, for a furnace to implement.
 */
package com.dalbenia.edenpower.impl.journey;

/** Mixin提供给教学规则的熔炉内部入口。 */
public interface JourneyFurnaceAccess {
    void edenpower$extraTick(boolean lit);
}
