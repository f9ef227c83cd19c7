/*
 * Loads a free-format bbmodel from a Reader, validates it strictly and turns it into an immutable
 * tree of nodes holding faces and keyframe tracks, with UVs remapped into one shared atlas. load
 * walks the outliner recursively through readNode and readFace, sharing a visited-uuid set and a
 * two-slot counter array across the recursion. At draw time visit wraps the time into the loop,
 * then each Node samples its position, rotation and scale tracks, builds its pose on top of its
 * parent's, and hands faces plus pose to the Visitor. Any validation failure ends the load with
 * IllegalArgumentException.
 */
package com.dalbenia.edenpower.impl.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Immutable material-segmented mesh plus the full three-channel object animation
 * from the imported free-format bbmodel: position, XYZ Euler rotation and scale.
 */
public final class DeathCrystalMesh {
    public static final String RESOURCE = "models/entity/death_crystal.bbmodel";
    public static final String ATLAS = "textures/entity/death_crystal/atlas.png";
    /**
     * Atlas size in pixels; readFace divides atlas pixel coordinates by these to get normalised
     * UVs.
     */
    public static final int ATLAS_WIDTH = 512;
    public static final int ATLAS_HEIGHT = 256;
    public static final float CENTER_Y = 3.35F;
    public static final float UNITS_PER_BLOCK = 16F;

    /**
     * Degrees to radians (pi / 180), applied to authored and animated rotations in Node.visit.
     */
    private static final float DEG_TO_RAD = 0.017453292F;
    /**
     * Each row is x, y, width, height of one source texture inside the atlas, indexed by a face's
     * material; load requires the bbmodel's texture list to match this order and these widths and
     * heights.
     */
    private static final int[][] REGIONS = {{0, 0, 256, 128}, {256, 0, 256, 128}, {0, 128, 128, 64}};
    private static final String[] TEXTURE_NAMES = {"amber_translucent.png", "relic_matte_gold.png", "memory_rimlight.png"};

    /**
     * Top-level outliner nodes; each carries its own subtree, so this list is the whole hierarchy.
     */
    private final List<Node> roots;
    private final float animationLength;
    private final int meshCount;
    private final int faceCount;

    /**
     * Positions are in model units; u and v are already normalised to the whole atlas, not to the
     * source texture.
     */
    public record Vertex(float x, float y, float z, float u, float v) {}
    /**
     * material indexes REGIONS; the normal is unit length and comes from the first three vertices.
     */
    public record Face(int material, List<Vertex> vertices, float nx, float ny, float nz) {}

    /**
     * interpolation is one of linear, catmullrom or step, checked in Tracks.read.
     */
    private record Key(float time, Vector3f value, String interpolation) {}

    /**
     * Called once per node that has faces, with a pose that already includes every ancestor's
     * transform.
     */
    public interface Visitor {
        void mesh(String name, List<Face> faces, Matrix4f pose);
    }

    private DeathCrystalMesh(List<Node> roots, float animationLength, int meshCount, int faceCount) {
        this.roots = List.copyOf(roots);
        this.animationLength = animationLength;
        this.meshCount = meshCount;
        this.faceCount = faceCount;
    }

    public int meshCount() { return meshCount; }
    public int faceCount() { return faceCount; }
    public float animationLength() { return animationLength; }

    /**
     * The double modulo maps any time, negative included, into [0, length): with length 4 and
     * seconds -1, -1 % 4 is -1, plus 4 is 3, and 3 % 4 stays 3.
     */
    public void visit(float seconds, Visitor visitor) {
        float time = ((seconds % animationLength) + animationLength) % animationLength;
        Matrix4f identity = new Matrix4f();
        for (Node root : roots) root.visit(identity, time, visitor);
    }

    /**
     * Validates format, textures, hierarchy and animation in turn, then builds the node tree; all
     * failures surface as IllegalArgumentException.
     */
    public static DeathCrystalMesh load(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        require("free".equals(root.getAsJsonObject("meta").get("model_format").getAsString()),
                "遗念水晶必须使用上传的自由网格 bbmodel");
        JsonArray textures = root.getAsJsonArray("textures");
        // Texture order and size must match REGIONS so that a face's texture index can pick its
        // atlas region directly.
        require(textures.size() == REGIONS.length, "原模型的三张贴图不完整");
        for (int i = 0; i < REGIONS.length; i++) {
            JsonObject texture = textures.get(i).getAsJsonObject();
            require(TEXTURE_NAMES[i].equals(texture.get("name").getAsString()), "贴图顺序与图集不一致");
            require(texture.get("uv_width").getAsInt() == REGIONS[i][2]
                            && texture.get("uv_height").getAsInt() == REGIONS[i][3],
                    "贴图 UV 尺寸与图集不一致");
        }

        Map<String, JsonObject> elements = index(root.getAsJsonArray("elements"));
        Map<String, JsonObject> groups = index(root.getAsJsonArray("groups"));
        JsonArray animationsJson = root.getAsJsonArray("animations");
        // Exactly one animation, flagged as a loop with positive length, is accepted; its length
        // becomes the wrap period in visit.
        require(animationsJson.size() == 1, "遗念水晶应保留原文件的一段循环动画");
        JsonObject animation = animationsJson.get(0).getAsJsonObject();
        float length = number(animation.get("length"));
        require(length > 0F && "loop".equals(animation.get("loop").getAsString()), "无效的循环动画长度");

        Map<String, Tracks> tracks = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : animation.getAsJsonObject("animators").entrySet()) {
            // Animator keys must be group uuids, so only groups get tracks; other nodes fall back
            // to Tracks.EMPTY.
            require(groups.containsKey(entry.getKey()), "动画引用了不存在的骨骼");
            tracks.put(entry.getKey(), Tracks.read(entry.getValue().getAsJsonObject()));
        }

        Set<String> recursion = new HashSet<>();
        List<Node> roots = new ArrayList<>();
        // Slot 0 counts mesh elements and slot 1 counts faces; an array lets the recursion in
        // readNode increment them in place.
        int[] counts = {0, 0};
        for (JsonElement item : root.getAsJsonArray("outliner")) {
            roots.add(readNode(item, new Vector3f(), elements, groups, tracks, recursion, counts));
        }
        // Every uuid reached is added once to recursion, so equal sizes prove that each element
        // and group is hung in the outliner exactly once.
        require(recursion.size() == elements.size() + groups.size(), "原模型有未接入的网格或骨骼");
        require(counts[0] > 0 && counts[1] > 0, "原模型没有可绘制的面");
        return new DeathCrystalMesh(roots, length, counts[0], counts[1]);
    }

    /**
     * A plain string reference is a mesh element; an object reference is a group whose children
     * recurse with this node's origin as the parent origin.
     */
    private static Node readNode(JsonElement reference, Vector3f parentOrigin, Map<String, JsonObject> elements,
                                 Map<String, JsonObject> groups, Map<String, Tracks> tracks,
                                 Set<String> recursion, int[] counts) {
        boolean leaf = reference.isJsonPrimitive();
        String uuid = leaf ? reference.getAsString() : reference.getAsJsonObject().get("uuid").getAsString();
        // A failed add means the uuid was seen before, which catches both repeated references and
        // cycles before recursing into them.
        require(recursion.add(uuid), "原模型层级重复引用或形成循环：" + uuid);
        JsonObject source = (leaf ? elements : groups).get(uuid);
        require(source != null, "原模型层级引用不存在：" + uuid);
        require(!source.has("visibility") || source.get("visibility").getAsBoolean(), "不支持隐藏元素");
        require(!source.has("export") || source.get("export").getAsBoolean(), "不支持禁用导出的元素");
        Vector3f origin = vector(source.getAsJsonArray("origin"));
        Vector3f authoredRotation = vector(source.getAsJsonArray("rotation"));

        List<Face> faces = new ArrayList<>();
        List<Node> children = new ArrayList<>();
        if (leaf) {
            require("mesh".equals(source.get("type").getAsString()), "水晶原模型包含非网格元素");
            JsonObject vertices = source.getAsJsonObject("vertices");
            for (JsonElement elementFace : source.getAsJsonObject("faces").asMap().values()) {
                faces.add(readFace(elementFace.getAsJsonObject(), vertices));
            }
            counts[0]++;
            counts[1] += faces.size();
        } else {
            for (JsonElement child : reference.getAsJsonObject().getAsJsonArray("children")) {
                children.add(readNode(child, origin, elements, groups, tracks, recursion, counts));
            }
        }

        // Origins are stored relative to the parent; roots are read with a zero parent origin, so
        // they keep their absolute origin.
        return new Node(source.get("name").getAsString(), new Vector3f(origin).sub(parentOrigin),
                authoredRotation, List.copyOf(faces), List.copyOf(children),
                tracks.getOrDefault(uuid, Tracks.EMPTY));
    }

    /**
     * Reads one triangle or quad, remapping each vertex's UV into the face's atlas region and
     * deriving the face normal.
     */
    private static Face readFace(JsonObject source, JsonObject vertices) {
        int material = source.get("texture").getAsInt();
        require(material >= 0 && material < REGIONS.length, "模型面引用了不存在的贴图");
        int[] region = REGIONS[material];
        JsonArray keys = source.getAsJsonArray("vertices");
        require(keys.size() == 3 || keys.size() == 4, "仅支持原文件中的三角面及四边面");
        List<Vertex> result = new ArrayList<>();
        for (JsonElement keyElement : keys) {
            String key = keyElement.getAsString();
            require(vertices.has(key) && source.getAsJsonObject("uv").has(key), "模型面缺少顶点或 UV");
            Vector3f position = vector(vertices.getAsJsonArray(key));
            JsonArray uv = source.getAsJsonObject("uv").getAsJsonArray(key);
            float u = number(uv.get(0));
            float v = number(uv.get(1));
            // UVs are in source-texture pixels and must lie inside that texture's width and
            // height.
            require(u >= 0F && u <= region[2] && v >= 0F && v <= region[3], "模型 UV 超出原贴图");
            // Offsets by the region corner and normalises: material 1 with u 64 and v 32 gives
            // (256 + 64) / 512 = 0.625 and 32 / 256 = 0.125.
            result.add(new Vertex(position.x(), position.y(), position.z(),
                    (region[0] + u) / ATLAS_WIDTH, (region[1] + v) / ATLAS_HEIGHT));
        }

        Vertex a = result.get(0);
        Vertex b = result.get(1);
        Vertex c = result.get(2);
        // (b - a) x (c - a), so the vertex winding decides which side the normal faces.
        Vector3f normal = new Vector3f(b.x() - a.x(), b.y() - a.y(), b.z() - a.z())
                .cross(c.x() - a.x(), c.y() - a.y(), c.z() - a.z());
        // A near-zero cross product means the first three vertices are collinear or repeated and
        // give no direction.
        require(normal.lengthSquared() > 1.0E-16F, "模型面退化，无法计算法线");
        normal.normalize();
        return new Face(material, List.copyOf(result), normal.x(), normal.y(), normal.z());
    }

    private record Node(String name, Vector3f relativeOrigin, Vector3f rotation,
                        List<Face> faces, List<Node> children, Tracks tracks) {
        /**
         * The pose is parent, then translation by relative origin plus animated position, then
         * Z-Y-X rotation, then scale, so children inherit all three channels.
         */
        void visit(Matrix4f parent, float time, Visitor visitor) {
            Vector3f position = tracks.sample("position", time, new Vector3f());
            // Animated rotation is added to the authored rotation in degrees before converting;
            // with no rotation track the sample is zero and the authored value stands alone.
            Vector3f animatedRotation = tracks.sample("rotation", time, new Vector3f()).add(rotation).mul(DEG_TO_RAD);
            Vector3f scale = tracks.sample("scale", time, new Vector3f(1F));
            Matrix4f pose = new Matrix4f(parent)
                    .translate(relativeOrigin.x + position.x(), relativeOrigin.y + position.y(), relativeOrigin.z + position.z())
                    .rotateZYX(animatedRotation.z(), animatedRotation.y(), animatedRotation.x())
                    .scale(scale);
            // Groups carry no faces, so only mesh elements reach the visitor, while children are
            // still walked.
            if (!faces.isEmpty()) visitor.mesh(name, faces, pose);
            for (Node child : children) child.visit(pose, time, visitor);
        }
    }

    /**
     * Per-channel keyframe lists sorted by time; a missing channel leaves that channel at its rest
     * value.
     */
    private record Tracks(Map<String, List<Key>> channels) {
        static final Tracks EMPTY = new Tracks(Map.of());

        /**
         * Rejects global rotation and quaternion interpolation, accepting only local Euler keys
         * with one data point each.
         */
        static Tracks read(JsonObject animator) {
            require(!animator.has("rotation_global") || !animator.get("rotation_global").getAsBoolean(),
                    "不支持全局骨骼旋转");
            require(!animator.has("quaternion_interpolation") || !animator.get("quaternion_interpolation").getAsBoolean(),
                    "此模型使用连续欧拉角动画");
            Map<String, List<Key>> result = new HashMap<>();
            if (animator.has("keyframes")) {
                for (JsonElement raw : animator.getAsJsonArray("keyframes")) {
                    JsonObject frame = raw.getAsJsonObject();
                    String channel = frame.get("channel").getAsString();
                    require(Set.of("position", "rotation", "scale").contains(channel), "未知动画通道");
                    String mode = frame.get("interpolation").getAsString();
                    require(Set.of("linear", "catmullrom", "step").contains(mode), "未知动画插值方式");
                    JsonArray points = frame.getAsJsonArray("data_points");
                    require(points.size() == 1, "原模型应使用单值关键帧");
                    JsonObject data = points.get(0).getAsJsonObject();
                    result.computeIfAbsent(channel, unused -> new ArrayList<>()).add(new Key(
                            number(frame.get("time")), new Vector3f(number(data.get("x")), number(data.get("y")),
                            number(data.get("z"))), mode));
                }
            }
            // Sorting lets sample scan segments in time order whatever order the file lists them
            // in.
            for (List<Key> keys : result.values()) keys.sort(Comparator.comparingDouble(Key::time));
            return new Tracks(result);
        }

        /**
         * Clamps outside the keyed range and otherwise interpolates within the segment holding
         * time: keys at 0 (0) and 2 (10), linear, time 0.5 give t = 0.25 and 2.5.
         */
        Vector3f sample(String channel, float time, Vector3f fallback) {
            List<Key> keys = channels.get(channel);
            if (keys == null || keys.isEmpty()) return fallback;
            if (time <= keys.getFirst().time()) return new Vector3f(keys.getFirst().value());
            if (time >= keys.getLast().time()) return new Vector3f(keys.getLast().value());
            for (int i = 0; i < keys.size() - 1; i++) {
                Key prev = keys.get(i);
                Key next = keys.get(i + 1);
                if (time > next.time()) continue;
                // A step key holds its value until the next key's time.
                if ("step".equals(prev.interpolation())) return new Vector3f(prev.value());
                float t = (time - prev.time()) / (next.time() - prev.time());
                // Catmull-Rom applies when either end of the segment asks for it; otherwise the
                // segment is linear.
                if ("catmullrom".equals(prev.interpolation()) || "catmullrom".equals(next.interpolation())) {
                    // Neighbours wrap as a loop: the first segment borrows the second-to-last key
                    // as p0, and the last segment borrows key 1 as p3.
                    Vector3f p0 = keys.get(i > 0 ? i - 1 : Math.max(0, keys.size() - 2)).value();
                    Vector3f p3 = keys.get(i + 2 < keys.size() ? i + 2 : Math.min(1, keys.size() - 1)).value();
                    return new Vector3f(catmull(p0.x(), prev.value().x(), next.value().x(), p3.x(), t),
                            catmull(p0.y(), prev.value().y(), next.value().y(), p3.y(), t),
                            catmull(p0.z(), prev.value().z(), next.value().z(), p3.z(), t));
                }
                return new Vector3f(prev.value()).lerp(next.value(), t);
            }
            return fallback;
        }
    }

    /**
     * Uniform Catmull-Rom for one component; it returns p1 at t = 0 and p2 at t = 1, so segments
     * join at the keys.
     */
    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        return 0.5F * ((2F * p1) + (-p0 + p2) * t + (2F * p0 - 5F * p1 + 4F * p2 - p3) * t * t
                + (-p0 + 3F * p1 - 3F * p2 + p3) * t * t * t);
    }

    /**
     * Maps uuid to object, throwing on a repeated uuid instead of letting the later entry replace
     * the earlier one.
     */
    private static Map<String, JsonObject> index(JsonArray source) {
        Map<String, JsonObject> result = new HashMap<>();
        for (JsonElement item : source) {
            JsonObject object = item.getAsJsonObject();
            require(result.put(object.get("uuid").getAsString(), object) == null, "重复的模型 UUID");
        }
        return result;
    }

    /**
     * A missing array or one without exactly three entries is rejected rather than defaulted.
     */
    private static Vector3f vector(JsonArray source) {
        require(source != null && source.size() == 3, "模型坐标必须包含三个分量");
        return new Vector3f(number(source.get(0)), number(source.get(1)), number(source.get(2)));
    }

    /**
     * Gson's getAsFloat throws on non-numeric input; the finite check also rejects NaN and
     * infinities.
     */
    private static float number(JsonElement element) {
        float value = element.getAsFloat();
        require(Float.isFinite(value), "模型或动画包含无效数值");
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
