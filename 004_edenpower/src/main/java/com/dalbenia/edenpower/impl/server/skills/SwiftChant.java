/*
 * Defines the cast-speed modifier: modifier() builds an additive Modifier on the cast-speed
 * attribute whose ten values run from 1 to 10, matching MAX_LEVEL, shown with the cast-speed unit
 * key.
 */
package com.dalbenia.edenpower.impl.server.skills;

import com.dalbenia.edenpower.impl.definition.Modifier;

import java.util.List;

public final class SwiftChant {

    public static final String ID = "swift_chant";
    public static final int MAX_LEVEL = 10;

    public static final String ATTRIBUTE = "eden_power:cast_speed";
    public static final String UNIT = "skill.eden_power.unit.cast_speed";

    public static final List<Float> CAST_SPEED = List.of(1.0F, 2.0F, 3.0F, 4.0F, 5.0F, 6.0F, 7.0F, 8.0F, 9.0F, 10.0F);

    public static Modifier modifier() {
        return new Modifier(ATTRIBUTE, Modifier.Operation.ADD_VALUE, CAST_SPEED, UNIT);
    }

    private SwiftChant() {
    }
}
