/*
 * Plays a short pose override on a player after an instant skill cast, tracked per player. start
 * chooses a Motion and joint list from the skill id and records the start time. isPosing drops the
 * entry once elapsed reaches 10, or on death, removal or channeling. perform blends each posed
 * bone from its captured entry orientation toward the motion's sampled orientation, then toward
 * the captured target by the release weight. The single desired orientation is reused as scratch
 * across all players.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;

import goblinbob.mobends.core.client.event.DataUpdateHandler;
import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.standard.data.BipedEntityData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class InstantCastPose implements IPlayerPoseProvider {
    public static final InstantCastPose INSTANCE = new InstantCastPose();

    public interface Motion {
        JointPose sample(float seconds);
    }

    /**
     * Weak keys let a discarded player object drop out without an explicit remove.
     */
    private final Map<AbstractClientPlayer, Playback> playing =
            new WeakHashMap<>();

    /**
     * Entry and target are captured once on the first perform. Posed holds each bone after the
     * motion blend but before the release blend, and clock only moves forward.
     */
    private static final class Playback {
        final double start;
        final Motion motion;
        final int[] joints;
        final Quaternion[] entry;
        final Quaternion[] posed;
        final Quaternion[] target;
        double clock;
        boolean captured;

        Playback(double start, Motion motion, int[] joints) {
            this.start = start;
            this.clock = start;
            this.motion = motion;
            this.joints = joints;
            entry = quaternions(joints.length);
            posed = quaternions(joints.length);
            target = quaternions(joints.length);
        }

        private static Quaternion[] quaternions(int size) {
            Quaternion[] result = new Quaternion[size];
            for (int i = 0; i < size; i++) result[i] = new Quaternion();
            return result;
        }
    }
    private final SmoothOrientation desired = new SmoothOrientation();

    public void start(int playerId, String skillId) {
        // Phantom scythe casts never start a playback.
        if ("phantom_scythe".equals(skillId)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (!(mc.level.getEntity(playerId) instanceof AbstractClientPlayer player) || !player.isAlive())
            return;
        // Earth shock and mountain stomp use their own motions only when EarthShockCastMotion is
        // available; otherwise they fall back to the generic motion and joints.
        boolean earthShock = "earth_shock".equals(skillId) && EarthShockCastMotion.available();
        boolean stomp = "mountain_stomp".equals(skillId) && EarthShockCastMotion.available();
        Motion motion = stomp ? MountainStompCastMotion::sample : earthShock ? EarthShockCastMotion::sample : InstantCastMotion::sample;
        int[] joints = earthShock || stomp
                ? EarthShockCastMotion.POSED_JOINTS
                : InstantCastMotion.POSED_JOINTS;
        // A new cast replaces any running playback for that player, restarting with nothing
        // captured.
        playing.put(player, new Playback(
                ActiveSkillClient.animationTicks() + DataUpdateHandler.partialTicks, motion, joints));
    }

    public void clear() {
        playing.clear();
    }

    public void remove(AbstractClientPlayer player) {
        playing.remove(player);
    }

    /**
     * While paused the clock is frozen, and Math.max keeps it from moving backward. Example: start
     * 100.5 and a reading of 103.25 gives 2.75.
     */
    private float elapsed(Playback playback) {
        if (!Minecraft.getInstance().isPaused()) {
            double now = ActiveSkillClient.animationTicks() + DataUpdateHandler.partialTicks;
            playback.clock = Math.max(playback.clock, now);
        }
        return (float) (playback.clock - playback.start);
    }

    @Override
    public boolean isPosing(AbstractClientPlayer player) {
        Playback playback = playing.get(player);
        if (playback == null) return false;
        if (!player.isAlive() || player.isRemoved()
                || elapsed(playback) >= 10.0F
                || ClientChantStates.isChanneling(player)) {
            playing.remove(player);
            return false;
        }
        return true;
    }

    @Override
    public void perform(BipedEntityData<?> data, AbstractClientPlayer player, float delta) {
        Playback playback = playing.get(player);
        if (playback == null) return;
        float ticks = elapsed(playback);
        // This order matches JointPose.IDS, so one joint index addresses both the pose row and the
        // bone.
        SmoothOrientation[] bones = {
                data.rightArm.rotation, data.leftArm.rotation,
                data.rightForeArm.rotation, data.leftForeArm.rotation,
                data.body.rotation, data.head.rotation,
                data.rightLeg.rotation, data.leftLeg.rotation,
                data.rightForeLeg.rotation, data.leftForeLeg.rotation};
        // The capture happens once because the blends below overwrite the bones' orientations on
        // every frame.
        if (!playback.captured) {
            for (int i = 0; i < playback.joints.length; i++) {
                playback.entry[i].set(bones[playback.joints[i]].getSmooth());
                playback.target[i].set(PoseOrientation.target(bones[playback.joints[i]]));
            }
            playback.captured = true;
        }
        JointPose sourcePose = playback.motion.sample(ticks);
        float entry = InstantCastMotion.entryWeight(ticks);
        float exit = InstantCastMotion.releaseWeight(ticks);
        for (int i = 0; i < playback.joints.length; i++) {
            SmoothOrientation bone = bones[playback.joints[i]];
            int joint = playback.joints[i];
            // The Euler order is X, then Z, then local Y, the same order applyArm uses.
            desired.orientInstantX(sourcePose.get(joint, 0)).rotateInstantZ(sourcePose.get(joint, 2)).localRotateY(sourcePose.get(joint, 1)).finish();
            PoseOrientation.blend(bone, playback.entry[i], desired.getSmooth(), entry);
            // Stored after the entry blend so the release blend starts from the motion pose rather
            // than compounding.
            playback.posed[i].set(bone.getSmooth());
            if (exit > 0.0F) {
                PoseOrientation.blend(bone, playback.posed[i], playback.target[i], exit);
            }
        }
    }
}
