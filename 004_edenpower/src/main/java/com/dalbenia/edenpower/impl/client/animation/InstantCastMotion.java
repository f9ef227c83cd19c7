/*
 * Holds the keyframed instant cast pose, loaded once from a bundled JSON resource, and samples it
 * by elapsed ticks over a 10 tick cast. Ticks 0..2 are the entry ramp, ticks 2..8 sweep the whole
 * keyframe range, and ticks 8..10 are the release ramp. entryWeight and releaseWeight give the
 * eased blend weights for the two ends.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * 瞬发技能的施法动作，关键帧从资源文件读取。
 */
public final class InstantCastMotion {
    public static final float DURATION_TICKS = 10.0F;
    public static final float ENTRY_TICKS = 2.0F;
    public static final float RELEASE_START = 8.0F;
    public static final int[] POSED_JOINTS = {1, 3};

    /**
     * Built in the static initializer with no fallback, so a missing, unparsable or single-frame
     * resource makes class initialization fail.
     */
    private static final JointPose[] FRAMES = loadFrames();

    private InstantCastMotion() {}

    private static JointPose[] loadFrames() {
        try (InputStream stream = InstantCastMotion.class.getResourceAsStream(
            "/assets/eden_power/skill_animations/instant_cast_pose.json"
        )) {
            if (stream == null) {
                throw new IllegalStateException("缺少瞬发动作参数");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8
            )).getAsJsonObject();
            // Files without durationSeconds are read as 11 seconds long.
            float duration = root.has("durationSeconds")
                ? root.get("durationSeconds").getAsFloat() : 11.0F;
            ArrayList<JointPose> frames = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("slots")) {
                if (element.isJsonNull()) {
                    continue;
                }
                JointPose pose = JointPose.fromJson(element.getAsJsonObject(), duration);
                frames.add(pose);
            }
            frames.sort(Comparator.comparingDouble(pose -> pose.seconds));
            if (frames.size() < 2) {
                throw new IllegalStateException("瞬发动作至少需要两个槽位");
            }
            return frames.toArray(JointPose[]::new);
        } catch (IOException exception) {
            throw new IllegalStateException("无法读取瞬发动作参数", exception);
        }
    }

    public static JointPose sample(float elapsedTicks) {
        // Maps elapsed ticks 2..8 onto the first-to-last keyframe times. At 5 ticks, progress is
        // (5 - 2) / 6 = 0.5, halfway between them.
        float progress = Math.max(
            0.0F,
            Math.min(1.0F, (elapsedTicks - ENTRY_TICKS) / (RELEASE_START - ENTRY_TICKS))
        );
        float seconds = lerp(
            FRAMES[0].seconds, FRAMES[FRAMES.length - 1].seconds, progress
        );
        // Finds the first frame at or after seconds; a zero span from duplicate times takes the
        // next frame fully.
        int nextIndex = 1;
        while (
            nextIndex < FRAMES.length - 1 && seconds > FRAMES[nextIndex].seconds
        ) {
            nextIndex++;
        }
        JointPose previous = FRAMES[nextIndex - 1];
        JointPose next = FRAMES[nextIndex];
        float span = next.seconds - previous.seconds;
        float t = ease(
            span <= 0.0F
                ? 1.0F : (seconds - previous.seconds) / span
        );
        JointPose result = new JointPose();
        result.heightOffset = lerp(previous.heightOffset, next.heightOffset, t);
        // Every joint and heightOffset are interpolated.
        for (int i = 0; i < JointPose.IDS.length; i++) {
            for (int j = 0; j < 3; j++) {
                result.set(i, j, lerp(previous.get(i, j), next.get(i, j), t));
            }
        }
        return result;
    }

    public static float entryWeight(float ticks) {
        return ease(ticks / ENTRY_TICKS);
    }

    /**
     * Stays zero until tick 8, then rises to 1 at tick 10; tick 9 gives ease(0.5) = 0.5.
     */
    public static float releaseWeight(float ticks) {
        return ease((ticks - RELEASE_START) / (DURATION_TICKS - RELEASE_START));
    }

    /**
     * The same smoothstep as the generic chant easing.
     */
    private static float ease(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }
}
