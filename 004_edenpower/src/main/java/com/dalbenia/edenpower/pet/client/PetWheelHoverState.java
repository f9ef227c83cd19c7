/*
 * Tracks which wheel sector the pointer is over and animates each sector's outward growth.
 * PetWheelClient calls update() every frame with the pointer and centre in wheel units, and the
 * overlay reads slot, inside and grow to draw.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;

final class PetWheelHoverState {
    private static final long FRAME_MILLIS = 25L;
    private int slot = -1;
    private boolean inside;
    private int[] grows = new int[0];
    private long lastUpdate;

    int slot() {
        return slot;
    }

    boolean inside() {
        return inside;
    }

    int grow(int index) {
        return index >= 0 && index < grows.length ? grows[index] : 0;
    }

    void clear() {
        slot = -1;
        inside = false;
        grows = new int[0];
        lastUpdate = 0L;
    }

    void update(
            boolean active,
            int count,
            double mx,
            double my,
            float cx,
            float cy
    ) {
        // A change in slot count resets every growth to zero.
        if (grows.length != count) grows = new int[Math.max(0, count)];
        int candidate = -1;
        boolean candidateInside = false;
        if (active && count > 0) {
            double dx = mx - cx;
            double dy = my - cy;
            double distance = Math.sqrt(dx * dx + dy * dy);
            // The hit ring runs from 40 to 110 units; the outer 110 is the base radius of 100 plus
            // the full growth of 10.
            if (distance >= 40.0
                    && distance <= 110.0) {
                // Angle measured clockwise from the top of the wheel
                float angle = RadialMenuLayout.wrapDegrees(
                        (float) Math.toDegrees(Math.atan2(dy, dx)) + 90F
                );
                // Rounding centres each sector on its angle: with 4 slots, 100° gives 1.11, which
                // is slot 1, and 340° gives 3.78, which rounds to 4 and wraps to slot 0.
                candidate = Math.floorMod(Math.round(
                        angle * count / 360F
                ), count);
                candidateInside = distance <= 100.0F + grow(candidate);
            }
        }
        slot = candidateInside ? candidate : -1;
        inside = candidateInside;
        long now = System.currentTimeMillis();
        // Growth moves by one per 25 ms, toward 10 for the hovered sector and 0 for the rest, so
        // full growth takes about 250 ms at any frame rate.
        if (lastUpdate == 0L || now - lastUpdate >= FRAME_MILLIS) {
            for (int i = 0; i < grows.length; i++) {
                int target = inside && i == slot ? 10 : 0;
                if (grows[i] < target) grows[i]++;
                else if (grows[i] > target) grows[i]--;
            }
            lastUpdate = now;
        }
    }
}
