/*
 * Loads the shared chant pose for the right shoulder and right elbow once from a bundled JSON
 * resource, or uses built-in frames when reading fails, then samples it by chant progress.
 * Keyframe times live on a fixed 0..5 scale: readFrames maps each frame's seconds through the
 * file's duration, and sample maps progress 0..1 onto the same scale before easing between
 * neighbouring frames. entryWeight gives the weight for blending into the pose, which reaches 1 at
 * the first keyframe.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbenia.edenpower.Edenpower;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * 通用吟唱参数只记录右肩和右肘。
 */
public final class GenericChantMotion {
    private static final String RESOURCE =
        "/assets/eden_power/skill_animations/generic_chant_pose.json";

    /**
     * Built in the static initializer, so all callers share one sorted array holding at least one
     * frame; sample and entryWeight index it without checking.
     */
    private static final JointPose[] FRAMES = loadFrames();

    private GenericChantMotion() {}

    private static JointPose[] loadFrames() {
        try (InputStream input = GenericChantMotion.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("缺少通用吟唱参数");
            }
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(input, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            return readFrames(root);
        } catch (IOException | RuntimeException exception) {
            Edenpower.LOGGER.warn("读取通用吟唱参数失败，改用内置右臂动作", exception);
            return fallbackFrames();
        }
    }

    /**
     * Header strings must match exactly, and the duration must be finite and positive.
     */
    static JointPose[] readFrames(JsonObject root) {
        if (!"eden_power_joint_pose_v1".equals(root.get("format").getAsString())
            || !"degrees".equals(root.get("angleUnit").getAsString())
            || !"worldZ * localX * localY".equals(root.get("rotationOrder").getAsString())) {
            throw new IllegalArgumentException("通用吟唱参数的格式、角度单位或旋转顺序不正确");
        }
        float duration = root.get("durationSeconds").getAsFloat();
        if (!Float.isFinite(duration) || duration <= 0.0F) {
            throw new IllegalArgumentException("动作时长必须大于零");
        }
        ArrayList<JointPose> frames = new ArrayList<>();
        // Null slots are skipped, and the single current pose is used only when no slot yields a
        // frame.
        if (root.has("slots")) {
            for (JsonElement element : root.getAsJsonArray("slots")) {
                if (!element.isJsonNull()) {
                    frames.add(readRightArm(element.getAsJsonObject(), duration));
                }
            }
        }
        if (frames.isEmpty() && root.has("current")) {
            frames.add(readRightArm(root.getAsJsonObject("current"), duration));
        }
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("通用吟唱参数没有可用姿势");
        }
        // Sorting lets sample scan forward; frames with equal times are kept.
        frames.sort(Comparator.comparingDouble(pose -> pose.seconds));
        return frames.toArray(JointPose[]::new);
    }

    private static JointPose readRightArm(JsonObject frame, float duration) {
        JointPose pose = new JointPose();
        float seconds = frame.get("seconds").getAsFloat();
        if (!Float.isFinite(seconds)) {
            throw new IllegalArgumentException("动作时间必须是有限数值");
        }
        // A frame at 1 second in a 2 second file becomes 0.5 * 5 = 2.5, and times past the
        // duration clamp to 5.
        pose.seconds = Math.clamp(seconds / duration, 0.0F, 1.0F) * 5.0F;
        JsonObject joints = frame.getAsJsonObject("joints");
        // Only joints 0 and 2 are set, which are the indexes the playback maps to shoulder and
        // elbow.
        int[] rightArmJoints = {0, 2};
        for (int joint : rightArmJoints) {
            JsonArray angles = joints.getAsJsonArray(JointPose.IDS[joint]);
            if (angles == null || angles.size() != 3) {
                throw new IllegalArgumentException("右肩和右肘必须各有三个角度");
            }
            for (int axis = 0; axis < 3; axis++) {
                pose.set(joint, axis, angles.get(axis).getAsFloat());
            }
        }
        return pose;
    }

    /**
     * Both fallback poses are identical, so the arm holds still. The first time of 0.5 also makes
     * entryWeight's ramp 0.1 of progress.
     */
    static JointPose[] fallbackFrames() {
        return new JointPose[] {
            fallback(0.5F),
            fallback(5.0F)
        };
    }

    private static JointPose fallback(float seconds) {
        JointPose pose = new JointPose();
        pose.seconds = seconds;
        pose.set(0, 0, -85.0F);
        pose.set(0, 2, -9.0F);
        pose.set(2, 0, -10.0F);
        return pose;
    }

    public static JointPose sample(float progress) {
        float loopSeconds = Math.clamp(progress, 0.0F, 1.0F) * 5.0F;
        if (loopSeconds <= FRAMES[0].seconds) {
            return FRAMES[0].copy();
        }
        if (loopSeconds >= FRAMES[FRAMES.length - 1].seconds) {
            return FRAMES[FRAMES.length - 1].copy();
        }
        // Finds the first frame at or after loopSeconds; duplicate times give a zero span, and the
        // pose then jumps straight to the next frame.
        int nextIndex = 1;
        while (nextIndex < FRAMES.length - 1 && loopSeconds > FRAMES[nextIndex].seconds) {
            nextIndex++;
        }
        JointPose previous = FRAMES[nextIndex - 1];
        JointPose next = FRAMES[nextIndex];
        float span = next.seconds - previous.seconds;
        float t = span <= 0.0F ? 1.0F : (loopSeconds - previous.seconds) / span;
        t = ease(t);
        JointPose result = new JointPose();
        result.seconds = loopSeconds;
        int[] rightArmJoints = {0, 2};
        for (int joint : rightArmJoints) {
            for (int axis = 0; axis < 3; axis++) {
                float start = previous.get(joint, axis);
                result.set(joint, axis, start + (next.get(joint, axis) - start) * t);
            }
        }
        return result;
    }

    /**
     * Divides progress by the first keyframe's share of the loop, or by 0.08 when that frame sits
     * at 0. With the fallback frames, progress 0.05 / 0.1 gives ease(0.5) = 0.5.
     */
    public static float entryWeight(float progress) {
        float duration = FRAMES[0].seconds / 5.0F;
        return ease(progress / (duration > 0.0F ? duration : 0.08F));
    }

    /**
     * Smoothstep on the clamped value: 0 and 1 map to themselves with zero slope, and 0.5 stays
     * 0.5.
     */
    static float ease(float value) {
        float t = Math.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
