/*
 * Detects a double click on the same pet: a second click within 300 ms and less than 3 pixels
 * away.
 */
package com.dalbenia.edenpower.pet.client;

import java.util.UUID;

final class PetNameClick {
    static final long DOUBLE_CLICK_MILLIS = 300L;

    private UUID pet;
    private long time;
    private int x;
    private int y;

    boolean click(UUID id, int mx, int my, long now) {
        // The now >= time check rejects a clock that went backwards; a match clears state, so a
        // third click starts over.
        boolean twice = id.equals(pet) && now >= time && now - time <= DOUBLE_CLICK_MILLIS
                && Math.abs(mx - x) < 3 && Math.abs(my - y) < 3;
        if (twice) {
            clear();
        } else {
            pet = id;
            time = now;
            x = mx;
            y = my;
        }
        return twice;
    }

    void clear() {
        pet = null;
        time = 0L;
    }
}
