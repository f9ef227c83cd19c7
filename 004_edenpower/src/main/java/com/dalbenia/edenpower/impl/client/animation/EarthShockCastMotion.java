/*
 * Samples a cast pose over a fixed 10-tick window from keyframes that are read once, at class
 * load, from a JSON resource. loadFrames either fills the sorted FRAMES array or leaves it null,
 * and available() reports which. sample turns elapsed ticks into a keyframe time that moves from
 * the last keyframe toward the first and back again. It then interpolates joint angles and height
 * linearly between the two keyframes that surround that time.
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
 * 炼狱雷劫施法期间的自定义骨架采样。按施法进度先抬起再落下，在读取到的关键姿态之间线性插值。
 */
public final class EarthShockCastMotion {
    public static final float DURATION_TICKS = 10.0F;
    public static final int[] POSED_JOINTS = {6, 8};
    /** 抬起阶段占整个施法进度的比例，之后回落到站立姿态。 */
    public static final float LIFT_THROUGH = 0.70F;
    private static final String RESOURCE =
            "/assets/eden_power/skill_animations/earth_shock_pose.json";
    /**
     * This is set during class initialization, so the resource is read only once. It stays null if
     * the resource is missing, unreadable or has no usable pose.
     */
    private static final JointPose[] FRAMES = loadFrames();

    private EarthShockCastMotion() {
    }

    public static boolean available() {
        return FRAMES != null;
    }

    private static JointPose[] loadFrames() {
        try (InputStream stream = EarthShockCastMotion.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                Edenpower.LOGGER.warn("缺少炼狱雷劫施法参数，改用通用瞬发动作");
                return null;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing, zero, negative or NaN durationSeconds falls back to 5. The test is
            // written as !(duration > 0) so that NaN is also caught.
            float duration = root.has("durationSeconds")
                    ? root.get("durationSeconds").getAsFloat() : 5.0F;
            if (!(duration > 0.0F)) {
                duration = 5.0F;
            }
            ArrayList<JointPose> frames = new ArrayList<>();
            JsonArray slots = root.has("slots") ? root.getAsJsonArray("slots") : new JsonArray();
            for (JsonElement slot : slots) {
                if (!slot.isJsonNull()) {
                    frames.add(JointPose.fromJson(slot.getAsJsonObject(), duration));
                }
            }
            // The top-level current pose is used only when slots is absent or holds nothing but
            // nulls.
            if (frames.isEmpty() && root.has("current")) {
                frames.add(JointPose.fromJson(root.getAsJsonObject("current"), duration));
            }
            if (frames.isEmpty()) {
                Edenpower.LOGGER.warn("炼狱雷劫施法参数没有可用槽位，改用通用瞬发动作");
                return null;
            }
            // Sorting lets sample walk the segments forward. After the sort, FRAMES[0] is the
            // earliest keyframe and is treated as the raised pose, while the last entry is the
            // standing pose.
            frames.sort(Comparator.comparingDouble(pose -> pose.seconds));
            return frames.toArray(JointPose[]::new);
        } catch (IOException | RuntimeException e) {
            Edenpower.LOGGER.warn("读取炼狱雷劫施法参数失败，改用通用瞬发动作", e);
            return null;
        }
    }

    public static JointPose sample(float elapsedTicks) {
        if (FRAMES == null) {
            return new JointPose();
        }
        if (FRAMES.length == 1) {
            return FRAMES[0].copy();
        }
        float progress = Math.max(0.0F,
                Math.min(1.0F, elapsedTicks / DURATION_TICKS));
        float lift = liftWeight(progress);
        JointPose raised = FRAMES[0];
        JointPose standing = FRAMES[FRAMES.length - 1];
        // A lift of 0 gives the last keyframe's time and a lift of 1 gives the first's. For
        // example, 5 ticks gives progress 0.5, and ease(0.5/0.7) is about 0.80, so the time lands
        // about 80% of the way from standing to raised.
        float seconds = standing.seconds + (raised.seconds - standing.seconds) * lift;

        int next = 1;
        while (next < FRAMES.length - 1 && seconds > FRAMES[next].seconds) {
            ++next;
        }
        JointPose from = FRAMES[next - 1];
        JointPose to = FRAMES[next];
        float span = to.seconds - from.seconds;
        // Keyframes that share a time give a zero span. A weight of 1 then picks the later
        // keyframe instead of dividing by zero.
        float weight = span <= 0.0F ? 1.0F : (seconds - from.seconds) / span;
        JointPose result = new JointPose();
        result.seconds = seconds;
        result.heightOffset = lerp(from.heightOffset, to.heightOffset, weight);
        for (int joint = 0; joint < JointPose.IDS.length; ++joint) {
            for (int axis = 0; axis < 3; ++axis) {
                result.set(joint, axis,
                        lerp(from.get(joint, axis), to.get(joint, axis), weight));
            }
        }
        return result;
    }

    private static float liftWeight(float progress) {
        if (progress < LIFT_THROUGH) {
            return ease(progress / LIFT_THROUGH);
        }
        // At progress 0.7 this starts at 1, so the curve joins the eased rise without a jump. For
        // example, progress 0.85 gives down 0.5 and lift 0.75, and progress 1 gives lift 0, which
        // is the standing time.
        float down = (progress - LIFT_THROUGH) / (1.0F - LIFT_THROUGH);
        return 1.0F - down * down;
    }

    private static float ease(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float lerp(float from, float to, float weight) {
        return from + (to - from) * weight;
    }
}
