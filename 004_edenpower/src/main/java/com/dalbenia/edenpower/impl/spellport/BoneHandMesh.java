/*
 * Loads the bone-hand model for each hand from JSON through the client resource manager. The model
 * is kept as bones (named pivots with a parent index and an RGB tint) and triangle parts, each
 * attached to one bone. left() and right() load lazily and cache the result, including a null,
 * until clearCache() resets both. parse builds the arrays from JSON, and the constructor
 * precomputes per-bone lists of attached parts and child bones, so walking the hierarchy needs no
 * rescans.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public final class BoneHandMesh {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation DATA_LEFT = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "spellport/bonehand/bone_hand_left.json");
    public static final ResourceLocation DATA_RIGHT = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "spellport/bonehand/bone_hand_right.json");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/spellport/entity/bone_hand.png");

    public final float height;
    public final float width;
    public final int texWidth;
    public final int texHeight;
    public final float wristRestDeg;
    public final Bone[] bones;
    public final Part[] parts;

    /**
     * Both arrays are indexed by bone index. They hold the parts attached to each bone and the
     * indices of bones whose parent is that bone.
     */
    final Part[][] partsByBone;
    final int[][] childrenByBone;

    private static BoneHandMesh cachedLeft;
    private static BoneHandMesh cachedRight;
    /**
     * Kept apart from the cached meshes so that a failed load, which caches null, is not attempted
     * again until clearCache.
     */
    private static boolean leftLoaded;
    private static boolean rightLoaded;

    public static final class Bone {
        public final String name;
        /**
         * Index of the parent bone. A value that matches no bone index leaves this bone out of
         * every children list, making it a root.
         */
        public final int parent;
        public final float pivotX, pivotY, pivotZ;
        public final float tintR, tintG, tintB;

        Bone(String name, int parent, float px, float py, float pz, float tr, float tg, float tb) {
            this.name = name;
            this.parent = parent;
            this.pivotX = px;
            this.pivotY = py;
            this.pivotZ = pz;
            this.tintR = tr;
            this.tintG = tg;
            this.tintB = tb;
        }
    }

    public static final class Part {
        public final int bone;
        /**
         * Flat vertex data read in strides of five floats, with each vertex's position in the
         * first three. The constructor only reads the first triangle.
         */
        public final float[] tris;

        public final boolean drawable;
        public final float normalX;
        public final float normalY;
        public final float normalZ;

        /**
         * The face normal is the cross product of the first triangle's two edges. For (0,0,0),
         * (1,0,0), (0,1,0) the edges are (1,0,0) and (0,1,0), giving (0,0,1) with length 1.
         */
        Part(int bone, float[] tris) {
            this.bone = bone;
            this.tris = tris;
            float nx = 0.0F;
            float ny = 0.0F;
            float nz = 0.0F;
            float length = 0.0F;
            if (tris.length >= 15) {
                float ax = tris[5] - tris[0], ay = tris[6] - tris[1], az = tris[7] - tris[2];
                float bx = tris[10] - tris[0], by = tris[11] - tris[1], bz = tris[12] - tris[2];
                nx = ay * bz - az * by;
                ny = az * bx - ax * bz;
                nz = ax * by - ay * bx;
                length = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            }
            // A part needs at least one full triangle (15 floats) and a normal longer than 1e-6.
            // Otherwise it is marked not drawable and its normal is zero.
            this.drawable = tris.length >= 15 && !(length < 1.0E-6F);
            this.normalX = drawable ? nx / length : 0.0F;
            this.normalY = drawable ? ny / length : 0.0F;
            this.normalZ = drawable ? nz / length : 0.0F;
        }
    }

    private BoneHandMesh(float height, float width, int texWidth, int texHeight,
                         float wristRestDeg, Bone[] bones, Part[] parts) {
        this.height = height;
        this.width = width;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
        this.wristRestDeg = wristRestDeg;
        this.bones = bones;
        this.parts = parts;

        this.partsByBone = new Part[bones.length][];
        this.childrenByBone = new int[bones.length][];
        // For every bone this scans all parts and all bones. The work is O(bones × (parts +
        // bones)), done once per loaded mesh.
        for (int index = 0; index < bones.length; index++) {
            List<Part> attached = new ArrayList<>();
            List<Integer> children = new ArrayList<>();
            for (Part part : parts) {
                if (part.bone == index) {
                    attached.add(part);
                }
            }
            for (int child = 0; child < bones.length; child++) {
                if (bones[child].parent == index) {
                    children.add(child);
                }
            }
            partsByBone[index] = attached.toArray(Part[]::new);
            childrenByBone[index] = children.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /**
     * The flag is set before load runs, so a missing or broken resource is read only once and then
     * returns null.
     */
    public static BoneHandMesh left() {
        if (!leftLoaded) {
            leftLoaded = true;
            cachedLeft = load(DATA_LEFT);
        }
        return cachedLeft;
    }

    public static BoneHandMesh right() {
        if (!rightLoaded) {
            rightLoaded = true;
            cachedRight = load(DATA_RIGHT);
        }
        return cachedRight;
    }

    /**
     * Drops both meshes and flags, so the next left() or right() call reads the JSON again.
     */
    public static void clearCache() {
        cachedRight = null;
        cachedLeft = null;
        rightLoaded = false;
        leftLoaded = false;
    }

    /**
     * Returns null and logs a warning when the resource is missing or when reading or parsing
     * throws. Callers must handle a null mesh.
     */
    private static BoneHandMesh load(ResourceLocation path) {
        try {
            Resource resource = Minecraft.getInstance().getResourceManager()
                    .getResource(path).orElse(null);
            if (resource == null) {
                LOGGER.warn("骨手网格 {} 没找到，白骨之握将只显示粒子", path);
                return null;
            }
            try (InputStream in = resource.open();
                 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception e) {
            LOGGER.warn("骨手网格 {} 读取失败", path, e);
            return null;
        }
    }

    /**
     * bones, meshes, height, width, and each entry's name, parent, pivot, tint, tris and bone are
     * required. A missing key throws, which load catches and turns into null.
     */
    private static BoneHandMesh parse(JsonObject root) {
        JsonArray boneArray = root.getAsJsonArray("bones");
        Bone[] bones = new Bone[boneArray.size()];
        for (int i = 0; i < bones.length; i++) {
            JsonObject o = boneArray.get(i).getAsJsonObject();
            JsonArray pivot = o.getAsJsonArray("pivot");
            JsonArray tint = o.getAsJsonArray("tint");
            bones[i] = new Bone(o.get("name").getAsString(), o.get("parent").getAsInt(),
                    pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat(),
                    tint.get(0).getAsFloat(), tint.get(1).getAsFloat(), tint.get(2).getAsFloat());
        }

        JsonArray meshArray = root.getAsJsonArray("meshes");
        Part[] parts = new Part[meshArray.size()];
        for (int i = 0; i < parts.length; i++) {
            JsonObject o = meshArray.get(i).getAsJsonObject();
            JsonArray tris = o.getAsJsonArray("tris");
            float[] data = new float[tris.size()];
            for (int k = 0; k < data.length; k++) {
                data[k] = tris.get(k).getAsFloat();
            }
            // A part whose bone value matches no bone index stays in parts but lands in no
            // partsByBone list.
            parts[i] = new Part(o.get("bone").getAsInt(), data);
        }

        // tex_size defaults to 16 by 16 and wrist_rest_deg to 0 when absent.
        JsonArray texSize = root.getAsJsonArray("tex_size");
        JsonElement wrist = root.get("wrist_rest_deg");
        return new BoneHandMesh(
                root.get("height").getAsFloat(), root.get("width").getAsFloat(),
                texSize == null ? 16 : texSize.get(0).getAsInt(),
                texSize == null ? 16 : texSize.get(1).getAsInt(),
                wrist == null ? 0.0F : wrist.getAsFloat(),
                bones, parts);
    }
}
