/*
 * Runs the enter, hold and exit phases that move the shoulder and elbow orientations onto the
 * generic chant pose and back. apply must run every frame. It records the final orientations in
 * last, which both the exit phase and restore read. It drops all state when the clock runs
 * backwards.
 */
package com.dalbenia.edenpower.impl.client.animation;

import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;

/** 通用姿势提供者共用的进入、保持和退出状态机 */
final class GenericChantPlayback {
    static final float EXIT_TICKS = 6.0F;

    /**
     * Per-joint snapshots, index 0 shoulder and 1 elbow: entry is captured when channeling starts
     * or restarts, last after every apply, and release from last when the exit begins.
     */
    private final Quaternion[] entry = {new Quaternion(), new Quaternion()};
    private final Quaternion[] last = {new Quaternion(), new Quaternion()};
    private final Quaternion[] release = {new Quaternion(), new Quaternion()};
    private final SmoothOrientation desired = new SmoothOrientation();
    private boolean active;
    private boolean exiting;
    private long revision = -1L;
    private double exitStart;
    private double lastClock;

    boolean active() {
        return active;
    }

    void clear() {
        active = false;
        exiting = false;
        revision = -1L;
        lastClock = 0.0D;
    }

    void apply(
        SmoothOrientation shoulder,
        SmoothOrientation elbow,
        boolean channeling,
        long currentRevision,
        double actualClock,
        float targetProgress
    ) {
        // 时钟回退时丢弃旧的播放状态。
        if (actualClock < lastClock) {
            clear();
        }
        SmoothOrientation[] orientations = {shoulder, elbow};
        if (channeling) {
            // A new revision, or a restart during the exit, captures the current smooth
            // orientation again so the blend starts where the arm actually is.
            if (!active || exiting || revision != currentRevision) {
                for (int i = 0; i < orientations.length; i++) {
                    entry[i].set(orientations[i].getSmooth());
                }
                revision = currentRevision;
            }
            active = true;
            exiting = false;
            JointPose target = GenericChantMotion.sample(targetProgress);
            for (int i = 0; i < orientations.length; i++) {
                // Playback index 1 reads pose joint 2.
                int joint = i == 0 ? 0 : 2;
                desired.orientInstantX(target.get(joint, 0))
                    .rotateInstantZ(target.get(joint, 2))
                    .localRotateY(target.get(joint, 1))
                    .finish();
                PoseOrientation.blend(
                    orientations[i], entry[i], desired.getSmooth(),
                    GenericChantMotion.entryWeight(targetProgress), -0.0001F
                );
            }
        } else if (active) {
            // The exit starts from the pose last produced, not the live orientation, and blends
            // toward PoseOrientation.target of each orientation.
            if (!exiting) {
                exiting = true;
                exitStart = actualClock;
                for (int i = 0; i < orientations.length; i++) {
                    release[i].set(last[i]);
                }
            }
            // The exit lasts EXIT_TICKS clock units, so 3 ticks after exitStart gives ease(0.5) =
            // 0.5.
            float progress = GenericChantMotion.ease(
                (float)((actualClock - exitStart) / EXIT_TICKS)
            );
            for (int i = 0; i < orientations.length; i++) {
                PoseOrientation.blend(
                    orientations[i], release[i], PoseOrientation.target(orientations[i]),
                    progress, -0.0001F
                );
            }
            if (progress >= 1.0F) {
                clear();
            }
        }
        // This is recorded even while inactive, so a later exit starts from the previous frame's
        // result.
        for (int i = 0; i < orientations.length; i++) {
            last[i].set(orientations[i].getSmooth());
        }
        lastClock = actualClock;
    }

    /**
     * Reapplies the last result onto the given orientations, only while a phase is running.
     */
    void restore(SmoothOrientation shoulder, SmoothOrientation elbow) {
        if (!active) {
            return;
        }
        SmoothOrientation[] orientations = {shoulder, elbow};
        for (int i = 0; i < orientations.length; i++) {
            orientations[i].set(
                last[i].x, last[i].y, last[i].z, last[i].w
            ).finish();
        }
    }
}
