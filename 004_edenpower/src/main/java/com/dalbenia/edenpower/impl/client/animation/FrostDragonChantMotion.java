/*
 * Plays a chant timeline whose keyframes are read once from a JSON resource, using the same
 * loading rules as the cast motion. sample stretches clamped progress across the span from the
 * first to the last keyframe time, then smoothstep-eases the blend within each segment.
 * sampleFrame copies the resulting joint angles into the Frame layout that FrostChantMotion uses,
 * so callers can treat both sources the same way.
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

/** 沧江龙吟的专属吟唱时间轴，关键姿态从资源文件读取。 */
public final class FrostDragonChantMotion {
    private static final String RESOURCE =
            "/assets/eden_power/skill_animations/frost_dragon_mist_chant.json";
    private static final JointPose[] FRAMES = loadFrames();

    private FrostDragonChantMotion() {
    }

    public static boolean available() {
        return FRAMES != null;
    }

    private static JointPose[] loadFrames() {
        try (InputStream stream = FrostDragonChantMotion.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                Edenpower.LOGGER.warn("缺少沧江龙吟吟唱参数，改用内置吟唱动作");
                return null;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // durationSeconds defaults to 5 only when it is absent; any value that is present is
            // passed on to JointPose.fromJson unchanged.
            float duration = root.has("durationSeconds")
                    ? root.get("durationSeconds").getAsFloat() : 5.0F;
            ArrayList<JointPose> frames = new ArrayList<>();
            JsonArray slots = root.has("slots") ? root.getAsJsonArray("slots") : new JsonArray();
            for (JsonElement slot : slots) {
                if (!slot.isJsonNull()) {
                    frames.add(JointPose.fromJson(slot.getAsJsonObject(), duration));
                }
            }
            if (frames.isEmpty() && root.has("current")) {
                frames.add(JointPose.fromJson(root.getAsJsonObject("current"), duration));
            }
            if (frames.isEmpty()) {
                Edenpower.LOGGER.warn("沧江龙吟吟唱参数没有可用槽位，改用内置吟唱动作");
                return null;
            }
            // The sort makes FRAMES[0] and the last entry the ends of the timeline that sample
            // spans.
            frames.sort(Comparator.comparingDouble(pose -> pose.seconds));
            return frames.toArray(JointPose[]::new);
        } catch (IOException | RuntimeException e) {
            Edenpower.LOGGER.warn("读取沧江龙吟吟唱参数失败，改用内置吟唱动作", e);
            return null;
        }
    }

    public static FrostChantMotion.Frame sampleFrame(float progress) {
        JointPose pose = sample(progress);
        // Joints 0 and 1 fill the right and left arm angles, and the X of joints 2 and 3 becomes
        // their foreX. Joints 4 and 5 fill the body and head, joints 6 and 8 fill the right hip
        // and knee, and joints 7 and 9 fill the left hip and knee.
        return new FrostChantMotion.Frame(
                new FrostChantMotion.Pose(pose.get(0, 0),
                        pose.get(0, 1), pose.get(0, 2),
                        pose.get(2, 0)),
                new FrostChantMotion.Pose(pose.get(1, 0),
                        pose.get(1, 1), pose.get(1, 2),
                        pose.get(3, 0)),
                pose.get(4, 0), pose.get(4, 1), pose.get(4, 2),
                pose.get(5, 0), pose.get(5, 1), pose.get(5, 2),
                pose.get(6, 0), pose.get(6, 1),
                pose.get(6, 2),
                pose.get(8, 0), pose.get(8, 1),
                pose.get(8, 2),
                pose.get(7, 0), pose.get(7, 1),
                pose.get(7, 2),
                pose.get(9, 0), pose.get(9, 1),
                pose.get(9, 2),
                pose.heightOffset);
    }

    public static JointPose sample(float progress) {
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        // FRAMES is read without a null check, so callers must check available() first, as
        // FrostChantPose does.
        if (FRAMES.length == 1) {
            return FRAMES[0].copy();
        }
        float first = FRAMES[0].seconds;
        float last = FRAMES[FRAMES.length - 1].seconds;
        // Progress maps linearly onto keyframe time. For example, with keyframes at 0 s and 2 s,
        // progress 0.25 gives 0.5 s.
        float seconds = first + (last - first) * clamped;
        int next = 1;
        while (next < FRAMES.length - 1 && seconds > FRAMES[next].seconds) {
            ++next;
        }
        JointPose from = FRAMES[next - 1];
        JointPose to = FRAMES[next];
        float span = to.seconds - from.seconds;
        // Each segment is eased, so the motion slows into every keyframe. Continuing the example,
        // a raw weight of 0.25 becomes 0.15625. A zero span gives weight 1, which selects the
        // later keyframe.
        float weight = ease(span <= 0.0F ? 1.0F : (seconds - from.seconds) / span);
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

    private static float ease(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float lerp(float from, float to, float weight) {
        return from + (to - from) * weight;
    }
}
