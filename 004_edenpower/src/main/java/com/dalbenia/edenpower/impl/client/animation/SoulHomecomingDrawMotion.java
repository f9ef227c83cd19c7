/*
 * Blends the right shoulder and elbow toward a drawing pose, easing in from wherever the arm
 * already was. When drawing stops, it eases them back toward the bones' regular target over
 * EXIT_TICKS. apply must be called every frame. It ends by recording the bones' smoothed result in
 * last, which seeds entry when a cast (re)starts and release when the exit begins. restore writes
 * last back onto the bones, but only while the motion is still active.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.render.SoulHomecomingRiftTimeline;

import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;

/** Smoothed right-arm pose while drawing, with a timed blend back to the regular pose. */
final class SoulHomecomingDrawMotion {
    /**
     * Progress split: before 0.20 the shoulder raises, and after it the shoulder lowers linearly
     * until progress 1.
     */
    static final float RAISE_END = 0.20F;
    /**
     * Length of the exit blend in clock ticks; the pose provider also uses it, plus one tick, as
     * the grace window after drawing ends.
     */
    static final float EXIT_TICKS = 6.0F;

    /**
     * Index 0 is the shoulder and index 1 is the elbow in these arrays, matching the bones array
     * built in apply.
     */
    private final Quaternion[] entry = {new Quaternion(), new Quaternion()};
    private final Quaternion[] last = {new Quaternion(), new Quaternion()};
    private final Quaternion[] release = {new Quaternion(), new Quaternion()};
    /**
     * Scratch orientation that is rebuilt for each bone on every drawing frame.
     */
    private final SmoothOrientation desired = new SmoothOrientation();
    private boolean active;
    private boolean exiting;
    /**
     * Lets a new cast that starts without a gap still re-capture the entry pose.
     */
    private long castId;
    private double exitStart;

    boolean active() {
        return active;
    }

    static float shoulder(float progress) {
        if (progress < RAISE_END) {
            // The raise spans progress 0.10 to 0.20, so at 0.15 the argument is 0.5 and the angle
            // sits part way from -80 to -165.
            float t = SoulHomecomingRiftTimeline.smooth((progress - 0.10F) / 0.10F);
            return -80F - 85F * t;
        }
        // Linear lowering, for example progress 0.6 gives t = 0.5 and an angle of -165 + 75 = -90.
        float t = Math.clamp((progress - RAISE_END) / (1F - RAISE_END), 0F, 1F);
        return -165F + 150F * t;
    }

    static float entryWeight(float progress) {
        // The blend from the entry pose reaches full weight over the first tenth of progress, for
        // example 0.05 gives smooth(0.5).
        return SoulHomecomingRiftTimeline.smooth(progress / 0.10F);
    }

    void apply(SmoothOrientation shoulder, SmoothOrientation elbow, boolean drawing, long id, float progress, double clock) {
        SmoothOrientation[] bones = {shoulder, elbow};
        if (drawing) {
            // Capture the entry pose on a fresh start, on a return during an exit, or on a new
            // cast id. If still active, the last blended output is used so the arm does not snap.
            if (!active || exiting || castId != id) {
                for (int i = 0; i < bones.length; i++) {
                    entry[i].set(active ? last[i] : bones[i].getSmooth());
                }
                castId = id;
            }
            active = true;
            exiting = false;
            for (int i = 0; i < bones.length; i++) {
                // The shoulder gets the progress-driven X angle and -8 on Z, and the elbow gets a
                // fixed -8 on X.
                desired.orientInstantX(i == 0 ? shoulder(progress) : -8F)
                    .rotateInstantZ(i == 0 ? -8F : 0F)
                    .finish();
                PoseOrientation.blend(bones[i], entry[i], desired.getSmooth(), entryWeight(progress));
            }
        } else if (active) {
            // On the first non-drawing frame, start the exit timer and freeze the last drawn pose
            // as the blend start.
            if (!exiting) {
                exiting = true;
                exitStart = clock;
                for (int i = 0; i < bones.length; i++) {
                    release[i].set(last[i]);
                }
            }
            // For example, 3 of 6 ticks elapsed gives smooth(0.5); a paused clock keeps the weight
            // unchanged.
            float weight = SoulHomecomingRiftTimeline.smooth((float) ((clock - exitStart) / EXIT_TICKS));
            for (int i = 0; i < bones.length; i++) {
                PoseOrientation.blend(bones[i], release[i], PoseOrientation.target(bones[i]), weight);
            }
            // After the exit completes, restore stops writing and the next drawing frame captures
            // entry from the bones.
            if (weight >= 1F) active = false;
        }
        // Runs on every call, so last always reflects this frame's output for restore, entry and
        // release.
        for (int i = 0; i < bones.length; i++) {
            last[i].set(bones[i].getSmooth());
        }
    }

    void restore(SmoothOrientation shoulder, SmoothOrientation elbow) {
        if (!active) return;
        shoulder.set(last[0].x, last[0].y, last[0].z, last[0].w).finish();
        elbow.set(last[1].x, last[1].y, last[1].z, last[1].w).finish();
    }
}
