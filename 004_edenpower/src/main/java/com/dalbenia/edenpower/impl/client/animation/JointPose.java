/*
 * Holds a ten-joint pose as x/y/z angles in degrees, plus a height offset and a time in seconds.
 * Joint indices follow IDS, and min and max give the per-axis limits that set clamps to. sample
 * builds a pose from a FrostChantMotion frame. toJson, toPoseJson, fromJson and fromPoseJson
 * convert to and from JSON, and every non-finite value they meet throws IllegalArgumentException.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

/** 可序列化为 JSON 的关节姿态编辑数据。 */
public final class JointPose {
    /**
     * The upper bound for seconds and the denominator used to normalise time.
     */
    public static final float DURATION_SECONDS = 5.0F;
    /** 每个关节按 x/y/z 三轴存角度；前臂 2/3 的 X 限制在 -150..0，膝 8/9 的 X 限制在 0..150，其余轴固定为 0。 */
    private final float[][] angles = new float[10][3];
    /** 整体高度偏移，限制在 -12..12。 */
    public float heightOffset;
    public float seconds;

    public static final String[] IDS = {"rightArm", "leftArm", "rightForeArm",
            "leftForeArm", "body", "head", "rightLeg", "leftLeg", "rightForeLeg", "leftForeLeg"};
    /**
     * floorMod wraps any index; for example, −1 maps to leftForeLeg and 10 to rightArm.
     */
    public static String nameKey(int joint) {
        return "gui.eden_power.pose_editor.joint." + IDS[Math.floorMod(joint, IDS.length)];
    }

    /**
     * Forearms and fore-legs, which bend on X only.
     */
    public static boolean hinge(int joint) {
        return joint == 2 || joint == 3 || joint == 8 || joint == 9;
    }
    /** 肩关节 Z 轴的角度限制。 */
    public static final float SHOULDER_SWING_LIMIT = 200.0F;

    private static boolean shoulderSwing(int joint, int axis) {
        return (joint == 0 || joint == 1) && axis == 2;
    }

    /**
     * Examples: min(2,0) = −150, min(8,0) = 0, min(2,1) = 0, min(0,2) = −200, and −180 elsewhere.
     */
    public static float min(int j, int a) {
        if (hinge(j)) return a == 0 && j < 8 ? -150.0F : 0.0F;
        if (shoulderSwing(j, a)) return -SHOULDER_SWING_LIMIT;
        return -180.0F;
    }

    /**
     * Examples: max(8,0) = 150, max(2,0) = 0, max(1,2) = 200, and 180 elsewhere.
     */
    public static float max(int j, int a) {
        if (hinge(j)) return a == 0 && j >= 8 ? 150.0F : 0.0F;
        if (shoulderSwing(j, a)) return SHOULDER_SWING_LIMIT;
        return 180.0F;
    }

    public float get(int j, int a) {
        return angles[j][a];
    }

    /**
     * Stores the value clamped to its limits; for example, set(3,0,−170) stores −150 and
     * set(8,1,30) stores 0.
     */
    public void set(int j, int a, float v) {
        if (!Float.isFinite(v)) throw new IllegalArgumentException("角度必须是有限数值");
        angles[j][a] = Math.max(min(j, a), Math.min(max(j, a), v));
    }

    public void resetJoint(int j) {
        Arrays.fill(angles[j], 0.0F);
    }

    /**
     * Copying re-clamps every value, so a non-finite heightOffset or seconds makes the copy throw.
     */
    public JointPose copy() {
        JointPose c = new JointPose();
        c.heightOffset = finite(heightOffset, -12.0F, 12.0F);
        for (int j = 0; j < IDS.length; j++)
            for (int a = 0; a < 3; a++)
                c.set(j, a, angles[j][a]);
        c.seconds = finite(seconds, 0.0F, DURATION_SECONDS);
        return c;
    }

    /** 从冷霜吟唱动作的采样帧构造姿态。 */
    public static JointPose sample(float seconds) {
        // Seconds is clamped, then mapped to a 0..1 fraction of DURATION_SECONDS. Only the forearm
        // X angles go through set; the other rows are assigned as fresh arrays without limits, and
        // forearm Y/Z stay 0.
        JointPose pose = new JointPose();
        pose.seconds = finite(seconds, 0.0F, DURATION_SECONDS);
        FrostChantMotion.Frame f = FrostChantMotion.sampleFrame(pose.seconds / DURATION_SECONDS);
        pose.angles[0] = new float[]{f.right().armX(), f.right().armY(), f.right().armZ()};
        pose.angles[1] = new float[]{f.left().armX(), f.left().armY(), f.left().armZ()};
        pose.set(2, 0, f.right().foreX());
        pose.set(3, 0, f.left().foreX());
        pose.angles[4] = new float[]{f.bodyX(), f.bodyY(), f.bodyZ()};
        pose.angles[5] = new float[]{f.headX(), f.headY(), f.headZ()};
        pose.angles[6] = new float[]{f.rightThighX(), f.rightThighY(), f.rightThighZ()};
        pose.angles[7] = new float[]{f.leftThighX(), f.leftThighY(), f.leftThighZ()};
        pose.angles[8] = new float[]{f.rightKneeX(), f.rightKneeY(), f.rightKneeZ()};
        pose.angles[9] = new float[]{f.leftKneeX(), f.leftKneeY(), f.leftKneeZ()};
        return pose;
    }

    public JsonObject toJson() {
        JsonObject o = toPoseJson();
        o.addProperty("seconds", seconds);
        return o;
    }

    /**
     * Writes joints keyed by IDS, each as an x/y/z array; seconds is left to toJson.
     */
    public JsonObject toPoseJson() {
        JsonObject o = new JsonObject();
        o.addProperty("heightOffset", heightOffset);
        JsonObject joints = new JsonObject();
        for (int j = 0; j < IDS.length; j++) {
            JsonArray a = new JsonArray();
            for (float v : angles[j]) a.add(v);
            joints.add(IDS[j], a);
        }
        o.add("joints", joints);
        return o;
    }

    public static JointPose fromJson(JsonObject o) {
        // 未给出时长时按 5 秒处理。
        return fromJson(o, DURATION_SECONDS);
    }

    /**
     * Reads the required "seconds" value, clamps it to 0..sourceSeconds, and rescales it onto the
     * 5-second range. Example: sourceSeconds 2 and seconds 1 give 2.5.
     */
    public static JointPose fromJson(JsonObject o, float sourceSeconds) {
        if (!Float.isFinite(sourceSeconds) || sourceSeconds <= 0.0F)
            throw new IllegalArgumentException("动作时长必须大于零");
        JointPose pose = fromPoseJson(o, 0.0F);
        float legacySeconds = o.get("seconds").getAsFloat();
        pose.seconds = finite(legacySeconds, 0.0F, sourceSeconds);
        if (sourceSeconds != DURATION_SECONDS) pose.seconds = pose.seconds / sourceSeconds * DURATION_SECONDS;
        return pose;
    }

    /**
     * Needs "heightOffset" plus a "joints" object holding every IDS key with exactly three
     * numbers. A missing member fails with an exception, because Gson returns null for absent
     * keys.
     */
    public static JointPose fromPoseJson(JsonObject o, float requestedSeconds) {
        JointPose pose = new JointPose();
        pose.seconds = finite(requestedSeconds, 0.0F, DURATION_SECONDS);
        pose.heightOffset = finite(o.get("heightOffset").getAsFloat(), -12.0F, 12.0F);
        JsonObject joints = o.getAsJsonObject("joints");
        for (int j = 0; j < IDS.length; j++) {
            JsonArray a = joints.getAsJsonArray(IDS[j]);
            if (a.size() != 3) throw new IllegalArgumentException("每个关节必须有三个角度");
            for (int i = 0; i < 3; i++) pose.set(j, i, a.get(i).getAsFloat());
        }
        return pose;
    }

    /**
     * Throws on NaN or infinity, and otherwise clamps to min..max.
     */
    private static float finite(float v, float min, float max) {
        if (!Float.isFinite(v)) throw new IllegalArgumentException("参数必须是有限数值");
        return Math.max(min, Math.min(max, v));
    }
}
