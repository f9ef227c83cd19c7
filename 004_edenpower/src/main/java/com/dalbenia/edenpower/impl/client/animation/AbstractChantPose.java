/*
 * Drives a per-player chant pose on MoBends biped data. isPosing decides, from the client chant
 * timeline, whether this provider still owns the player, and perform hands each frame to a
 * per-player Playback kept in a weak map. While chanting, Playback blends from the bones captured
 * at entry toward a sampled chant frame. After an interrupt it rewinds that frame toward the start
 * over REVERSE_TICKS, and otherwise it blends the release pose to the animated targets over
 * EXIT_TICKS, correcting the vertical and forward offset from leg support. Subclasses pick the
 * accepted skills and may swap the frame sampler.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;

import goblinbob.mobends.core.client.event.DataUpdateHandler;
import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.lib.math.vector.SmoothVector3f;
import goblinbob.mobends.standard.data.BipedEntityData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Reusable chant posing core. Subclasses choose the skills they serve; on exit or interruption the
 * owned bones are blended back to their animated targets.
 */
public abstract class AbstractChantPose implements IPlayerPoseProvider {

    /**
     * Durations are in animation-clock ticks: the exit blend takes 16 and the interrupt rewind
     * takes 12.
     */
    private static final float EXIT_TICKS = 16f;
    private static final float REVERSE_TICKS = 12f;
    /**
     * Bone slots follow the order built in perform: arms, forearms, body, head, thighs, knees,
     * render rotation, center rotation. Indexes 6 to 9 are the leg bones used for foot support.
     */
    private static final int BONE_COUNT = 12;

    /**
     * Weak keys let a player that is no longer referenced elsewhere drop its Playback without an
     * explicit remove.
     */
    private final Map<AbstractClientPlayer, Playback> playing = new WeakHashMap<>();

    protected abstract boolean accepts(String skillId);

    /** Concrete chant styles may override the frame sampled for a given progress. */
    protected FrostChantMotion.Frame sampleChantFrame(float progress, String skillId) {
        return FrostChantMotion.sampleFrame(progress);
    }

    public void clear() {
        playing.clear();
    }

    public void remove(AbstractClientPlayer player) {
        playing.remove(player);
    }

    @Override
    public boolean isPosing(AbstractClientPlayer player) {
        ChantTimeline.View channel = ClientChantStates.view(player);
        // Drop the state when there is no timeline or the channel belongs to a skill this provider
        // does not serve, so a later accepted chant starts with a fresh Playback.
        if (channel == null || (channel.channeling() && !accepts(channel.skillId()))) {
            remove(player);
            return false;
        }
        if (channel.channeling()) return true;

        // Not channeling: keep posing only while this Playback was chanting last frame or is still
        // rewinding or exiting for the same cast revision. A new revision or an idle Playback
        // releases the player.
        Playback playback = playing.get(player);
        if (playback == null) return false;
        if (playback.revision != channel.revision()
                || (!playback.wasChanting && !playback.exiting && !playback.reversing)) {
            remove(player);
            return false;
        }
        return true;
    }

    @Override
    public void perform(BipedEntityData<?> data, AbstractClientPlayer player, float ticksPerFrame) {
        ChantTimeline.View channel = ClientChantStates.view(player);
        if (channel == null) return;
        // Playback is created lazily on the first posed frame. With no timeline, the frame is
        // skipped and the bones are left untouched.
        playing.computeIfAbsent(player, ignored -> new Playback()).perform(data, channel);
    }

    private final class Playback {
        /**
         * Scratch orientations, rebuilt each frame from the sampled chant frame.
         */
        private final SmoothOrientation[] desired = new SmoothOrientation[BONE_COUNT];
        /**
         * Pose written on the previous frame, which becomes the rewind's start pose when an
         * interrupt arrives.
         */
        private final Quaternion[] last = new Quaternion[BONE_COUNT];
        /**
         * Pose captured when a cast, or a new revision of it, begins. Chant frames blend from
         * here.
         */
        private final Quaternion[] entry = new Quaternion[BONE_COUNT];
        /**
         * Start pose of whichever rewind or exit blend is running.
         */
        private final Quaternion[] release = new Quaternion[BONE_COUNT];
        /**
         * Offset arrays hold x, y, z of globalOffset followed by x, y, z of localOffset, the
         * layout captureOffsets writes.
         */
        private final float[] entryOffset = new float[6];
        private final float[] lastOffset = new float[6];
        private final float[] releaseOffset = new float[6];
        /**
         * -1 means no cast has been captured yet.
         */
        private long revision = -1;
        private String chantSkillId = "";
        private boolean wasChanting;
        private boolean exiting;
        private boolean reversing;
        private double exitStart;
        private double reverseStart;
        private float reverseFrom;
        /**
         * Clock of the previous frame. It is reused while the game is paused and compared against
         * to detect a backwards clock.
         */
        private double lastClock;

        private Playback() {
            for (int i = 0; i < BONE_COUNT; i++) {
                desired[i] = new SmoothOrientation();
                last[i] = new Quaternion();
                entry[i] = new Quaternion();
                release[i] = new Quaternion();
            }
        }

        /**
         * Forgets the current cast, so the next chanting frame recaptures the entry pose.
         */
        private void reset() {
            wasChanting = exiting = reversing = false;
            revision = -1;
            chantSkillId = "";
        }

        private void perform(BipedEntityData<?> data, ChantTimeline.View channel) {
            String channelId = channel.skillId();
            boolean chanting = channel.channeling() && accepts(channelId);
            // Fractional clock is whole animation ticks plus the render partial tick. A paused
            // game freezes it at the last value, so no blend advances.
            double clock = ActiveSkillClient.animationTicks() + DataUpdateHandler.partialTicks;
            if (Minecraft.getInstance().isPaused()) clock = lastClock;
            // The partial tick is recovered from the clock and clamped to 0..1. For example, a
            // frozen clock of 100.4 against 101 whole ticks gives -0.6, which clamps to 0.
            float partial = (float) Math.max(0.0, Math.min(1.0, clock - ActiveSkillClient.animationTicks()));

            SmoothOrientation[] bones = {
                    data.rightArm.rotation, data.leftArm.rotation,
                    data.rightForeArm.rotation, data.leftForeArm.rotation,
                    data.body.rotation, data.head.rotation,
                    data.rightLeg.rotation, data.leftLeg.rotation,
                    data.rightForeLeg.rotation, data.leftForeLeg.rotation,
                    data.renderRotation, data.centerRotation
            };
            SmoothVector3f[] offsets = { data.globalOffset, data.localOffset };
            // A clock earlier than last frame would make phase progress negative, so the cast
            // state is dropped.
            if (clock < lastClock) reset();

            if (chanting) {
                chantSkillId = channelId;
                float progress = channel.progress(ActiveSkillClient.animationTicks(), partial);
                // Capture the entry pose once per cast: on the first chanting frame, or when the
                // revision changes mid-chant so a recast blends from the current pose.
                if (!wasChanting || revision != channel.revision()) {
                    for (int i = 0; i < BONE_COUNT; i++) entry[i].set(bones[i].getSmooth());
                    captureOffsets(offsets, entryOffset);
                    revision = channel.revision();
                }
                exiting = false;
                reversing = false;
                applyFrame(bones, offsets, entry, entryOffset,
                        sampleChantFrame(progress, chantSkillId), FrostChantMotion.ease(progress / 0.09090909f));
            } else if (wasChanting && channel.interrupted() && !reversing && !exiting) {
                reversing = true;
                reverseStart = clock;
                reverseFrom = Math.max(0.0f, Math.min(1.0f,
                        (float) channel.elapsed() / Math.max(1, channel.total())));
                for (int i = 0; i < BONE_COUNT; i++) release[i].set(last[i]);
                System.arraycopy(lastOffset, 0, releaseOffset, 0, lastOffset.length);
            }

            if (reversing) {
                // reverseProgress runs from 0 to 1 over REVERSE_TICKS, so 6 ticks in is 0.5 before
                // easing. The sampled frame slides from reverseFrom back toward 0 while the blend
                // weight toward it rises.
                float reverseProgress = (float) ((clock - reverseStart) / REVERSE_TICKS);
                float actionProgress = reverseFrom * (1.0f - FrostChantMotion.ease(reverseProgress));
                applyFrame(bones, offsets, release, releaseOffset,
                        sampleChantFrame(actionProgress, chantSkillId),
                        FrostChantMotion.ease(reverseProgress));
                // When the rewind completes, the exit starts from the bones as just written this
                // frame.
                if (reverseProgress >= 1.0f) {
                    reversing = false;
                    beginExit(clock, bones);
                }
            } else if (!chanting) {
                // The exit starts on the first non-chanting frame that is not already exiting. Its
                // progress is ticks since exitStart over EXIT_TICKS.
                if (!exiting) beginExit(clock, bones);
                float progress = (float) ((clock - exitStart) / EXIT_TICKS);
                float weight = FrostChantMotion.ease(progress);
                // Animated offset targets are read before the offsets are rewritten below.
                float targetY = data.globalOffset.end.y;
                float targetZ = data.globalOffset.end.z;
                // Foot support of the target leg pose is the endpoint of the offset correction.
                float[] targetSupport = support(
                        PoseOrientation.target(bones[6]), PoseOrientation.target(bones[8]),
                        PoseOrientation.target(bones[7]), PoseOrientation.target(bones[9]));

                for (int i = 0; i < BONE_COUNT; i++) {
                    PoseOrientation.blend(bones[i], release[i],
                            PoseOrientation.target(bones[i]), weight);
                }
                for (int i = 0; i < offsets.length; i++) {
                    SmoothVector3f offset = offsets[i];
                    offset.set(lerp(releaseOffset[i * 3], offset.end.x, weight),
                            lerp(releaseOffset[i * 3 + 1], offset.end.y, weight),
                            lerp(releaseOffset[i * 3 + 2], offset.end.z, weight));
                }
                // During the blend, Y and Z are rebuilt as the current legs' support plus a lerp
                // of residuals, replacing the plain lerp above. At weight 0 with current legs
                // equal to the start legs, Y comes out as releaseOffset[1]. At weight 1 with
                // current legs equal to the targets, it comes out as targetY.
                if (progress < 1.0f) {
                    float[] currentSupport = support(bones[6].getSmooth(), bones[8].getSmooth(),
                            bones[7].getSmooth(), bones[9].getSmooth());
                    float[] startSupport = support(release[6], release[8], release[7], release[9]);
                    data.globalOffset.setY(currentSupport[0] - 12.0f + lerp(
                            releaseOffset[1] - (startSupport[0] - 12.0f),
                            targetY - (targetSupport[0] - 12.0f), weight));
                    data.globalOffset.setZ(currentSupport[1] + 2.0f + lerp(
                            releaseOffset[2] - (startSupport[1] + 2.0f),
                            targetZ - (targetSupport[1] + 2.0f), weight));
                }
                // With the exit done and wasChanting false, the next isPosing sees an idle
                // Playback and releases the player.
                if (progress >= 1.0f) exiting = false;
            }

            // This frame's result is recorded as the start pose for a later rewind and as the
            // offset source for beginExit.
            for (int i = 0; i < BONE_COUNT; i++) last[i].set(bones[i].getSmooth());
            captureOffsets(offsets, lastOffset);
            wasChanting = chanting;
            lastClock = clock;
        }

        /**
         * Rotations are taken from the bones as they stand now, while offsets come from the
         * previous frame's record.
         */
        private void beginExit(double clock, SmoothOrientation[] bones) {
            exiting = true;
            exitStart = clock;
            for (int i = 0; i < BONE_COUNT; i++) release[i].set(bones[i].getSmooth());
            System.arraycopy(lastOffset, 0, releaseOffset, 0, lastOffset.length);
        }

        /**
         * Builds the desired orientations from the frame, then blends each bone from the start
         * pose by weight. The global offset moves toward (0, -drop, -shiftZ) and the local offset
         * fades to zero, so weight 0.25 keeps 75% of the start local offset.
         */
        private void applyFrame(SmoothOrientation[] bones, SmoothVector3f[] offsets, Quaternion[] from,
                                float[] fromOffset, FrostChantMotion.Frame frame, float weight) {
            orientArm(desired[0], frame.right());
            orientArm(desired[1], frame.left());
            desired[2].orientInstantX(frame.right().foreX());
            desired[3].orientInstantX(frame.left().foreX());
            desired[4].orientInstantX(frame.bodyX()).rotateInstantZ(frame.bodyZ())
                    .localRotateY(frame.bodyY()).finish();
            desired[5].orientInstantX(frame.headX()).rotateInstantZ(frame.headZ())
                    .localRotateY(frame.headY()).finish();
            desired[6].orientInstantX(frame.rightThighX()).rotateInstantZ(frame.rightThighZ())
                    .localRotateY(frame.rightThighY()).finish();
            desired[7].orientInstantX(frame.leftThighX()).rotateInstantZ(frame.leftThighZ())
                    .localRotateY(frame.leftThighY()).finish();
            desired[8].orientInstantX(frame.rightKneeX()).rotateInstantZ(frame.rightKneeZ())
                    .localRotateY(frame.rightKneeY()).finish();
            desired[9].orientInstantX(frame.leftKneeX()).rotateInstantZ(frame.leftKneeZ())
                    .localRotateY(frame.leftKneeY()).finish();
            // Render and center rotations are blended toward identity.
            desired[10].identity();
            desired[11].identity();

            for (int i = 0; i < BONE_COUNT; i++) {
                PoseOrientation.blend(bones[i], from[i], desired[i].getSmooth(), weight);
            }
            offsets[0].set(lerp(fromOffset[0], 0.0f, weight), lerp(fromOffset[1], -frame.drop(), weight),
                    lerp(fromOffset[2], -frame.shiftZ(), weight));
            offsets[1].set(fromOffset[3] * (1.0f - weight), fromOffset[4] * (1.0f - weight),
                    fromOffset[5] * (1.0f - weight));
        }
    }

    private static void orientArm(SmoothOrientation bone, FrostChantMotion.Pose pose) {
        bone.orientInstantX(pose.armX()).rotateInstantZ(pose.armZ()).localRotateY(pose.armY()).finish();
    }

    /**
     * Writes three floats per offset, so out must hold three times offsets.length values.
     */
    private static void captureOffsets(SmoothVector3f[] offsets, float[] out) {
        for (int i = 0; i < offsets.length; i++) {
            out[i * 3] = offsets[i].getX();
            out[i * 3 + 1] = offsets[i].getY();
            out[i * 3 + 2] = offsets[i].getZ();
        }
    }

    /**
     * Y support takes the higher of the two legs, while Z support comes from the right leg alone.
     */
    static float[] support(Quaternion rightThigh, Quaternion rightKnee,
                                   Quaternion leftThigh, Quaternion leftKnee) {
        float[] right = FrostChantMotion.footSupport(rightThigh, rightKnee);
        float[] left = FrostChantMotion.footSupport(leftThigh, leftKnee);
        return new float[] { Math.max(right[0], left[0]), right[1] };
    }

    private static float lerp(float from, float to, float weight) {
        return from + (to - from) * weight;
    }
}
