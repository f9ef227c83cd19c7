/*
 * Loads a joint hierarchy, bind transforms, per-joint key tracks and an entry pose from a JSON
 * resource when the class initializes. The static block walks the hierarchy depth-first so each
 * parent is stored before its children, turns keys and the entry pose into offsets from each
 * joint's bind, and precomputes inverse rest matrices. A Playback samples every joint at one time
 * and blends in the entry pose while age is below 1. It then chains parent matrices into world
 * matrices and multiplies the listed body bones by their inverse rest matrices, giving the
 * skinning matrices PhantomScytheBody reads plus the Tool_R and weapon matrices.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Skeletal animation loaded from a JSON resource and sampled at 20 samples per second of age.
 */
public final class PhantomScytheMotion {
    /**
     * Read through the class loader, so the path carries no leading slash.
     */
    public static final String RESOURCE = "assets/eden_power/skill_animations/phantom_scythe.json";
    // Body bones in the order the player mesh expects.
    private static final String[] BODY = {
            "Torso", "Head", "Arm_R", "Hand_R", "Arm_L", "Hand_L", "Thigh_R", "Leg_R", "Thigh_L",
            "Leg_L", "Chest", "Elbow_R", "Elbow_L", "Knee_R", "Knee_L"
    };
    /**
     * The values are columns in JOML's column-major order, so this maps (x, y, z) to (-x, z, y);
     * it sits above the root joint.
     */
    private static final Matrix4f BASIS =
            new Matrix4f(-1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1);
    public static final float WEAPON_UNIT = 0.105f;
    // Weapon offset relative to the Tool_R joint.
    private static final Matrix4f WEAPON_LOCAL = new Matrix4f(
            0, -WEAPON_UNIT, 0, 0,
            0, 0, -WEAPON_UNIT, 0,
            WEAPON_UNIT, 0, 0, 0,
            -0.00625f, 0.0055829957f, 2.027f, 1);

    private record Key(float time, Vector3f position, Quaternionf rotation, Vector3f scale) {
    }

    /**
     * parent is the parent's index in JOINTS, or -1 for the root, and bind is the transform
     * relative to that parent.
     */
    private record Joint(String name, int parent, Matrix4f bind, PhantomScytheTrack track) {
    }

    private static final List<Joint> JOINTS = new ArrayList<>();
    private static final Map<String, Integer> INDEX = new HashMap<>();
    private static final Map<String, Key> ENTRY = new HashMap<>();
    /**
     * Inverse of each joint's rest world matrix with BASIS included, indexed like JOINTS.
     */
    private static final Matrix4f[] INVERSE_BIND;

    static {
        try (InputStream stream = PhantomScytheMotion.class.getClassLoader()
                .getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("缺少影镰动作资源");
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> tracks = new HashMap<>();
            // Tracks are keyed by name, so a later track with the same name replaces an earlier
            // one; a joint without a track makes load fail.
            for (JsonElement entry : root.getAsJsonArray("animation")) {
                JsonObject track = entry.getAsJsonObject();
                tracks.put(track.get("name").getAsString(), track);
            }
            load(root.getAsJsonObject("armature").getAsJsonArray("hierarchy").get(0).getAsJsonObject(),
                    -1, tracks);
            for (Joint joint : JOINTS) {
                // Multiplying by the inverse bind on the left leaves the offset that Playback
                // later multiplies back onto the bind, the same form the track keys take.
                Matrix4f m = new Matrix4f(joint.bind).invert()
                        .mul(matrix(root.getAsJsonObject("entryPose").getAsJsonArray(joint.name)));
                ENTRY.put(joint.name, new Key(0, m.getTranslation(new Vector3f()),
                        m.getUnnormalizedRotation(new Quaternionf()).normalize(),
                        m.getScale(new Vector3f())));
            }
            INVERSE_BIND = new Matrix4f[JOINTS.size()];
            Matrix4f[] rest = new Matrix4f[JOINTS.size()];
            // One forward pass works because load stores parents before children, so
            // rest[j.parent] is already filled.
            for (int i = 0; i < JOINTS.size(); i++) {
                Joint j = JOINTS.get(i);
                rest[i] = j.parent < 0 ? new Matrix4f(BASIS).mul(j.bind) :
                        new Matrix4f(rest[j.parent]).mul(j.bind);
                INVERSE_BIND[i] = new Matrix4f(rest[i]).invert();
            }
        } catch (Exception e) {
            // Any failure, such as a missing track or entry matrix, makes the class unusable, and
            // later uses fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Matrix4f matrix(JsonArray values) {
        float[] f = new float[16];
        for (int i = 0; i < 16; i++) {
            f[i] = values.get(i).getAsFloat();
        }
        // Matrix4f.set(float[]) reads column-major, so the transpose means the JSON lists the 16
        // values row by row.
        return new Matrix4f().set(f).transpose();
    }

    /**
     * A recursive pre-order walk: each joint is appended before its children, so every parent
     * index is smaller than its children's. Each key matrix becomes an offset from the bind, split
     * into translation, rotation and scale.
     */
    private static void load(JsonObject node, int parent, Map<String, JsonObject> tracks) {
        String name = node.get("name").getAsString();
        JsonObject track = tracks.get(name);
        JsonArray times = track.getAsJsonArray("time");
        JsonArray transforms = track.getAsJsonArray("transform");
        Matrix4f bind = matrix(node.getAsJsonArray("transform"));
        Matrix4f inverse = new Matrix4f(bind).invert();
        Key[] keys = new Key[times.size()];
        for (int i = 0; i < keys.length; i++) {
            Matrix4f m = new Matrix4f(inverse).mul(matrix(transforms.get(i).getAsJsonArray()));
            keys[i] = new Key(times.get(i).getAsFloat(), m.getTranslation(new Vector3f()),
                    m.getUnnormalizedRotation(new Quaternionf()).normalize(),
                    m.getScale(new Vector3f()));
        }
        float[] sampleTimes = new float[keys.length];
        float[][] values = new float[keys.length][10];
        for (int i = 0; i < keys.length; i++) {
            Key key = keys[i];
            // q and -q are the same rotation, so flipping a key whose dot product with the
            // previous one is negative keeps neighbours in one hemisphere and interpolation takes
            // the short way round.
            if (i > 0 && keys[i - 1].rotation.dot(key.rotation) < 0f) {
                key.rotation.set(-key.rotation.x, -key.rotation.y, -key.rotation.z, -key.rotation.w);
            }
            sampleTimes[i] = key.time;
            // Packed as three position, four quaternion (x, y, z, w) and three scale floats;
            // Playback reads them back at the same offsets.
            values[i] = new float[] {
                    key.position.x, key.position.y, key.position.z,
                    key.rotation.x, key.rotation.y, key.rotation.z, key.rotation.w,
                    key.scale.x, key.scale.y, key.scale.z
            };
        }
        int index = JOINTS.size();
        INDEX.put(name, index);
        JOINTS.add(new Joint(name, parent, bind, new PhantomScytheTrack(sampleTimes, values)));
        for (JsonElement child : node.getAsJsonArray("children")) {
            load(child.getAsJsonObject(), index, tracks);
        }
    }

    public static float sourceTime(float age) {
        // Maps age to track time at 20 per unit and clamps it so sampling stops at age 19: age 10
        // gives 0.5 and age 25 gives 0.95.
        return Math.clamp(age, 0f, 19f) / 20f;
    }

    public record Frame(Matrix4f[] bones, Matrix4f weapon, Matrix4f tool) {
    }

    /**
     * sample returns the same Frame every time and overwrites its matrices, so callers must copy
     * what they keep before sampling again.
     */
    public static final class Playback {
        private final Matrix4f[] world = new Matrix4f[JOINTS.size()];
        private final Matrix4f[] bones = new Matrix4f[BODY.length];
        private final Matrix4f local = new Matrix4f();
        private final Matrix4f relative = new Matrix4f();
        private final Vector3f position = new Vector3f();
        private final Vector3f scale = new Vector3f();
        private final Quaternionf rotation = new Quaternionf();
        private final Quaternionf entryRotation = new Quaternionf();
        private final float[] values = new float[10];
        private final Frame frame = new Frame(bones, new Matrix4f(), new Matrix4f());

        public Playback() {
            for (int i = 0; i < world.length; i++) {
                world[i] = new Matrix4f();
            }
            for (int i = 0; i < bones.length; i++) {
                bones[i] = new Matrix4f();
            }
        }

        public Frame sample(float age) {
            return sampleAt(age, sourceTime(age), true, true);
        }

        Frame sample(float age, boolean smooth) {
            // Clamps age to 36 rather than 19 and always passes false for dashSmooth.
            return sampleAt(age, Math.clamp(age, 0f, 36f) / 20f, smooth, false);
        }

        private Frame sampleAt(float age, float time, boolean smooth, boolean dashSmooth) {
            for (int i = 0; i < world.length; i++) {
                Joint j = JOINTS.get(i);
                j.track.sample(time, smooth, dashSmooth, values);
                position.set(values[0], values[1], values[2]);
                scale.set(values[7], values[8], values[9]);
                rotation.set(values[3], values[4], values[5], values[6]).normalize();
                // While age is below 1 the pose is blended from the entry pose. With smooth the
                // blend follows smoothstep, so age 0.25 gives 0.15625 rather than 0.25.
                if (age < 1f) {
                    Key entry = ENTRY.get(j.name);
                    float blend = Math.clamp(age, 0f, 1f);
                    if (smooth) {
                        blend = blend * blend * (3f - 2f * blend);
                    }
                    position.mul(blend)
                            .add((1f - blend) * entry.position.x,
                                    (1f - blend) * entry.position.y,
                                    (1f - blend) * entry.position.z);
                    scale.mul(blend)
                            .add((1f - blend) * entry.scale.x,
                                    (1f - blend) * entry.scale.y,
                                    (1f - blend) * entry.scale.z);
                    // entryRotation is a copy, so nlerp does not alter the stored entry key.
                    rotation.set(entryRotation.set(entry.rotation).nlerp(rotation, blend));
                }
                // The local transform is the bind times the sampled offset, reversing how load
                // built the keys.
                local.set(j.bind).mul(relative.translationRotateScale(
                        position, rotation, scale));
                if (j.parent < 0) {
                    // The root keeps the bind's x and y translation, so sampled motion along those
                    // two axes does not move the skeleton.
                    local.m30(j.bind.m30()).m31(j.bind.m31());
                    world[i].set(BASIS).mul(local);
                } else {
                    // Parents come earlier in JOINTS, so their world matrix for this sample is
                    // already computed.
                    world[i].set(world[j.parent]).mul(local);
                }
            }
            for (int i = 0; i < BODY.length; i++) {
                int n = INDEX.get(BODY[i]);
                // Posed world times inverse rest is identity for a joint at rest;
                // PhantomScytheBody multiplies mesh points by these.
                bones[i].set(world[n]).mul(INVERSE_BIND[n]);
            }
            frame.tool.set(world[INDEX.get("Tool_R")]);
            // The weapon matrix is the Tool_R world matrix with WEAPON_LOCAL applied in the tool's
            // own space.
            frame.weapon.set(frame.tool).mul(WEAPON_LOCAL);
            return frame;
        }
    }

    /**
     * Each of these helpers builds a new Playback, so it allocates on every call but returns a
     * Frame no other sample overwrites.
     */
    public static Frame frame(float age) {
        return new Playback().sample(age);
    }

    static Frame legacyFrame(float age) {
        return new Playback().sample(age, false);
    }

    static Frame previousFrame(float age) {
        return new Playback().sample(age, true);
    }

    static Frame beforeDashFrame(float age) {
        return new Playback().sampleAt(age, sourceTime(age), true, false);
    }

    /**
     * Calling this empty method still runs the static initializer, so the resource loads, and any
     * load error appears, at the caller's chosen moment.
     */
    public static void prepare() {
    }

    private PhantomScytheMotion() {
    }
}
