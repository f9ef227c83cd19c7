/*
 * Lists the journey nodes in letter groups; `path` lowercases the name under "journey/", so E09
 * becomes "journey/e09". Declaration order sets the ordinals that JourneyRules uses as bit
 * positions.
 */
package com.dalbenia.edenpower.impl.journey;

import java.util.Locale;

public enum JourneyNode {
    A00,
    A01, A02, A03, A04, A05, A06, A07,
    B01, B02, B03, B04, B05,
    C01, C02, C03, C04, C05, C06, C07, C08,
    D01, D02, D03, D04, D05, D06, D07, D08,
    E01, E02, E03, E04, E05, E06, E07, E08, E09, E10,
    F01, F02, F03, F04, F05, F06, F07,
    G01, G02, G03, G04;

    public String path() {
        return "journey/" + name().toLowerCase(Locale.ROOT);
    }
}
