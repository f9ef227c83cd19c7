/*
 * Holds the charge count, recharge progress and a ring of recent charge-change events for the
 * dodge HUD; receive feeds it, and the renderer reads it with a caller-supplied time in ticks.
 * receive clamps its input, ignores stale non-reset updates, records a spend or restore event when
 * the count changes, and either eases or snaps the recharge bar. The fade, flash and sweep getters
 * find the newest event covering a slot and turn its age into an alpha.
 */
package com.dalbenia.edenpower.impl.client;

import java.util.Arrays;

/** Small bounded animation state machine for dodge charge rings. */
public final class DodgeHudState {
    /**
     * Ring of 16 events; the oldest entries are overwritten once the cursor wraps.
     */
    private static final int EVENTS = 16;
    private final int[] fromSlot = new int[EVENTS];
    private final int[] toSlot = new int[EVENTS];
    private final boolean[] spent = new boolean[EVENTS];
    private final double[] eventAt = new double[EVENTS];
    private int cursor, charges, maximum, duration;
    private long deadline, serverTick = Long.MIN_VALUE;
    private boolean initialized, enabled;
    private float progressFrom, progressTo;
    private double progressAt, progressDuration, animationsUntil;

    public DodgeHudState(){ clear(); }

    public void receive(int count, int max, int ticks, long serverNow, long at, boolean active,
                        boolean reset, double time, boolean animate){
        // Out-of-order packets with an older server tick are dropped unless they are resets.
        if(!reset && initialized && serverNow < serverTick) return;
        max = Math.max(0, max); count = Math.max(0, Math.min(max, count)); ticks = Math.max(1, ticks);
        boolean fresh = reset || !initialized || max != maximum || active != enabled;
        boolean sameCycle = !fresh && count == charges && at == deadline && ticks == duration;
        // Target fill is the elapsed fraction of the recharge: with ticks 100 and the deadline 25
        // ticks away it is 0.75, and with all charges held it is 0.
        float target = count < max ? clamp(1F - (float) Math.max(0L, at - serverNow) / ticks) : 0F;
        float current = progress(time);
        if(fresh || !animate) clearAnimations();
        if(!fresh && animate && count != charges){
            int i = cursor; cursor = (cursor + 1) % EVENTS; animationsUntil = time + 6D;
            // An event covers slots from..to-1: going from 3 charges to 1 marks slots 1 and 2 as
            // spent.
            fromSlot[i] = Math.min(count, charges); toSlot[i] = Math.max(count, charges);
            spent[i] = count < charges; eventAt[i] = time;
        }
        // Within one cycle the bar never moves backwards and eases from its drawn value over the
        // server tick gap, clamped to 1..5; any other change snaps it with zero duration.
        if(sameCycle){
            target = Math.max(progressTo, target);
            if(target != progressTo){ progressFrom = current; progressTo = target; progressAt = time;
                progressDuration = Math.max(1L, Math.min(5L, serverNow - serverTick)); }
        } else { progressTo = progressFrom = target; progressAt = time; progressDuration = 0D; }
        charges = count; maximum = max; duration = ticks; deadline = at; serverTick = serverNow; enabled = active; initialized = true;
    }

    public int charges(){ return charges; }
    public int maximum(){ return maximum; }
    public boolean visible(){ return initialized && enabled && maximum > 0; }
    public float progress(double time){
        if(progressDuration <= 0D) return progressTo;
        float t = clamp((float) ((time - progressAt) / progressDuration));
        return progressFrom + (progressTo - progressFrom) * t;
    }

    public float spendFade(int slot, double time){ double age = eventAge(slot, true, time); return age < 3D ? 0.34F * (1F - (float) age / 3F) : 0F; }
    public float restoreFlash(int slot, double time){ double age = eventAge(slot, false, time); return age < 6D ? 0.22F * (1F - (float) age / 6F) : 0F; }
    public float spendSweep(int slot, float along, double time){
        double age = eventAge(slot, true, time); if(age >= 4D) return 0F;
        // The sweep's centre travels from 0.68 to 1.0 along the ring over 4 ticks, with a 0.14
        // half-width and a 0.28 peak that fades to zero.
        float center = 0.68F + 0.32F * (float) age / 4F;
        return 0.28F * clamp(1F - Math.abs(along - center) / 0.14F) * (1F - (float) age / 4F);
    }

    private double eventAge(int slot, boolean consumption, double time){
        if(time >= animationsUntil) return Double.POSITIVE_INFINITY;
        for(int offset = 1; offset <= EVENTS; offset++){
            // Scans newest first; the first event whose range contains the slot decides, and if
            // that event is of the other kind the slot gets no animation.
            int i = Math.floorMod(cursor - offset, EVENTS);
            if(slot < fromSlot[i] || slot >= toSlot[i]) continue;
            return spent[i] == consumption ? Math.max(0D, time - eventAt[i]) : Double.POSITIVE_INFINITY;
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Zeroing every toSlot leaves each range empty, so eventAge matches nothing.
     */
    public void clearAnimations(){ Arrays.fill(toSlot, 0); cursor = 0; animationsUntil = 0D; }
    /**
     * serverTick restarts at Long.MIN_VALUE, so the first update after a clear is never treated as
     * stale.
     */
    public void clear(){ charges = maximum = duration = 0; deadline = 0L; enabled = initialized = false; progressTo = progressFrom = 0F; progressDuration = progressAt = 0D; serverTick = Long.MIN_VALUE; clearAnimations(); }
    private static float clamp(float value){ return Math.max(0F, Math.min(1F, value)); }
}
