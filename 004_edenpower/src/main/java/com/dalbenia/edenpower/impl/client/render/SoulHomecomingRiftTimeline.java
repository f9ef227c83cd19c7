/*
 * A per-rift state machine driven by tick once per game tick and read by frame once per render
 * frame. A departing rift moves from CHANNEL to WAITING (awaitTeleport), then to OPEN (open), then
 * to SUCCESS or CANCEL (close), or is cancelled by timeout. An arrival rift ignores every
 * transition and simply plays ARRIVAL_TICKS. On closing, the tick count is frozen in exitSource,
 * and the aperture rewinds from that point before the outline fades.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftTiming;

public final class SoulHomecomingRiftTimeline {
    public static final float RAISE_TICKS = 5F;
    public static final float CUT_TICKS = 20F;
    public static final float OPEN_START = 43.666664F;
    public static final float OPEN_DURATION = 8F;
    public static final int LINE_FADE_TICKS = 4;
    public static final int CANCEL_TICKS = 12;
    public static final int CLOSE_TICKS = 13;
    public static final int TAIL_TICKS = 33;
    public static final int ARRIVAL_HOLD = 4;
    /**
     * 8 + 4 + 4 = 16 ticks: the held-open span, the closing rewind and the line fade.
     */
    public static final int ARRIVAL_TICKS = (int) OPEN_DURATION + ARRIVAL_HOLD + LINE_FADE_TICKS;

    private enum Phase { CHANNEL, WAITING, OPEN, SUCCESS, CANCEL }

    private final boolean arrival;
    private final int deadline;
    private Phase phase = Phase.CHANNEL;
    private int ticks;
    private int exitTicks;
    private int waitTicks;
    private int openTicksLeft;
    private float exitSource;
    private boolean drawSoundTaken;
    private boolean openSoundTaken;

    /**
     * Uses partial 0. DRAW fires at most once while time is in [5, 25) and OPEN at most once in
     * [OPEN_START, OPEN_START+8).
     */
    public SoundCue takeSoundCue() {
        if (arrival || closing() || phase == Phase.OPEN) return SoundCue.NONE;
        float time = interpolate(ticks, 0F);
        if (!drawSoundTaken && time >= RAISE_TICKS && time < RAISE_TICKS + CUT_TICKS) {
            drawSoundTaken = true;
            return SoundCue.DRAW;
        }
        if (!openSoundTaken && time >= OPEN_START && time < OPEN_START + OPEN_DURATION) {
            openSoundTaken = true;
            return SoundCue.OPEN;
        }
        return SoundCue.NONE;
    }

    public SoulHomecomingRiftTimeline(int total, boolean arrival) {
        this.arrival = arrival;
        // Overall timeout: 40 ticks past the larger of the total and READY_TICKS.
        deadline = Math.max(total, SoulHomecomingRiftTiming.READY_TICKS) + 40;
    }

    public void tick() {
        ticks++;
        if (closing()) {
            exitTicks++;
        } else if (phase == Phase.OPEN) {
            if (--openTicksLeft <= 0) close(false);
        } else if (!arrival) {
            int openingWait = SoulHomecomingRiftTiming.READY_TICKS - 25;
            // In WAITING, a separate counter cancels after READY_TICKS-25+40 waiting ticks.
            // Otherwise the rift cancels once ticks pass the deadline.
            boolean timeout = phase == Phase.WAITING ? ++waitTicks > openingWait + 40 : ticks > deadline;
            if (timeout) close(false);
        }
    }

    public void awaitTeleport() {
        if (!arrival && phase == Phase.CHANNEL) phase = Phase.WAITING;
    }

    public void open(int remainingTicks) {
        if (arrival || closing()) return;
        // On first entry, the clock jumps forward to at least READY_TICKS so the visuals catch up.
        if (phase != Phase.OPEN) ticks = Math.max(ticks, SoulHomecomingRiftTiming.READY_TICKS);
        // The remaining time is clamped to 1 to 600 ticks.
        openTicksLeft = Math.clamp(remainingTicks, 1, 600);
        phase = Phase.OPEN;
    }

    public boolean open() { return phase == Phase.OPEN; }

    public void close(boolean successful) {
        if (arrival || closing()) return;
        exitSource = ticks;
        exitTicks = 0;
        phase = successful ? Phase.SUCCESS : Phase.CANCEL;
    }

    public boolean closing() { return phase == Phase.SUCCESS || phase == Phase.CANCEL; }
    public boolean successful() { return phase == Phase.SUCCESS; }
    public boolean waiting() { return phase == Phase.WAITING; }

    public boolean expired() {
        if (arrival) return ticks > ARRIVAL_TICKS;
        // For example, a rift closed at source 47.67 rewinds for 4 ticks and fades for 4, so it
        // expires when exitTicks exceeds 8.
        return closing() && exitTicks > closingDuration(exitSource) + LINE_FADE_TICKS;
    }

    public boolean drawing(float partial) {
        return !arrival && !closing() && phase != Phase.OPEN && motionProgress(partial) < 1F;
    }

    public float motionProgress(float partial) {
        return Math.clamp(interpolate(ticks, Math.clamp(partial, 0F, 1F)) / (RAISE_TICKS + CUT_TICKS), 0F, 1F);
    }

    public boolean laserActive(float partial) {
        float time = interpolate(ticks, Math.clamp(partial, 0F, 1F));
        return drawing(partial) && time >= RAISE_TICKS;
    }

    public Frame frame(float partial) {
        float fraction = Math.clamp(partial, 0F, 1F);
        float time = interpolate(ticks, fraction);
        float source = closing() ? exitSource : time;
        float vertical = arrival ? 1F : cutProgress(source, true);
        float aperture = arrival ? 1F : openingAt(source);
        float opacity = 1F;
        if (arrival || closing()) {
            // Aperture continues from where it was at close. With source 47.67, closingDuration is
            // 4 and aperture starts at smooth(4/8) = 0.5, matching openingAt(47.67). Opacity then
            // fades over LINE_FADE_TICKS once the rewind ends. An arrival rift holds open for 4
            // ticks before rewinding from a full 8.
            float elapsed = arrival ? Math.max(0F, time - ARRIVAL_HOLD) : interpolate(exitTicks, fraction);
            float rewind = arrival ? OPEN_DURATION : closingDuration(source);
            aperture = smooth((rewind - elapsed) / OPEN_DURATION);
            opacity = 1F - smooth((elapsed - rewind) / LINE_FADE_TICKS);
        }
        float opening = arrival ? 1F : openingPhase(source);
        return new Frame(time / 20F, aperture, opening, 0F, vertical, 0F, opacity);
    }

    private static float closingDuration(float source) {
        return Math.clamp(source - OPEN_START, 0F, OPEN_DURATION);
    }

    private static float interpolate(int tick, float partial) {
        // Render time lags the counter by one tick: tick 0 stays at 0, and between ticks 1 and 2
        // time goes from 0 to 1.
        return tick == 0 ? 0F : tick - 1 + partial;
    }

    public static float cutProgress(float ticks, boolean vertical) {
        return vertical ? Math.clamp((ticks - RAISE_TICKS) / CUT_TICKS, 0F, 1F) : 0F;
    }

    public static float openingPhase(float ticks) {
        return Math.clamp(ticks / (OPEN_START + OPEN_DURATION), 0F, 1F);
    }

    public static float openingAt(float ticks) {
        return smooth((ticks - OPEN_START) / OPEN_DURATION);
    }

    public static float smooth(float t) {
        float x = Math.clamp(t, 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    public enum SoundCue { NONE, DRAW, OPEN }

    public record Frame(float time, float aperture, float opening, float closing, float vertical, float horizontal, float opacity) {}
}
