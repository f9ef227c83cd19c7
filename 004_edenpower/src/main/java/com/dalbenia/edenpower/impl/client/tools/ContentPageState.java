/*
 * Turns a scroll position into a "current/total" page label, where one page spans the visible rows
 * times the row pitch.
 */
package com.dalbenia.edenpower.impl.client.tools;

public record ContentPageState(int current, int total) {
    public static final ContentPageState SINGLE = new ContentPageState(1, 1);

    public static ContentPageState fromScroll(double target, double maxScroll, int visibleRows, double pitch) {
        double distance = Math.max(1, visibleRows) * pitch;
        if (maxScroll <= 0.0 || distance <= 0.0) {
            return SINGLE;
        }
        // Example: maxScroll 250 with 5 rows of pitch 20 gives a distance of 100 and a total of 1
        // + ceil(2.5) = 4. A target of 150 then gives current 1 + 2 = 3.
        int total = 1 + (int) Math.ceil(maxScroll / distance);
        double clamped = Math.max(0.0, Math.min(target, maxScroll));
        int current = Math.min(total, 1 + (int) Math.ceil(clamped / distance));
        return new ContentPageState(current, total);
    }

    public String label() {
        return this.current + "/" + this.total;
    }
}
