/*
 * Parses a free-format JSON dragon model into textured faces skinned to an 18-bone chain, and
 * later places those faces from per-bone poses. load checks the metadata, textures and bone
 * groups, collects one origin per bone, then walks the outliner tree through readNode. readNode
 * builds a transform for each node and turns each mesh face into vertices bound by bind. At render
 * time, frames turns named poses into one Frame per bone, and position places a vertex from its
 * one or two frames. Every failed check throws IllegalArgumentException through require, so load
 * either returns a fully checked mesh or nothing.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbenia.edenpower.impl.spellport.FrostMistDragonTrail.Point;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FrostDragonMesh {
    public static final String RESOURCE = "models/entity/frost_dragon.bbmodel";
    public static final List<String> TEXTURES = List.of("textures/spellport/entity/ice_dragon_atlas.png",
            "textures/spellport/entity/ice_dragon_crest_tail.png", "textures/spellport/entity/ice_dragon_mane.png");
    /**
     * Index order is the bone index used everywhere else: 0 is the head end, 17 the tail end, and
     * origins, Face.segment and Vertex.first and second all follow it.
     */
    public static final List<String> BONES = List.of("Head2", "NeckC2", "NeckC", "NeckB", "NeckA", "Neck", "TorsoMidA",
            "TorsoMidB", "TorsoMidB2", "TorsoMidB4", "TorsoMidB5", "TorsoMidC", "TorsoBack", "TailA", "TailB",
            "TailC", "TailD", "TailE");
    /**
     * first and second are bone indices. A vertex that follows one bone has first equal to second
     * and weight 0. Otherwise weight blends from first toward second. localFirst and localSecond
     * are offsets from each bone's origin, used by position.
     */
    public record Vertex(FrostMistDragonTrail.Point source, float u, float v, int first, int second, float weight,
            FrostMistDragonTrail.Point localFirst, FrostMistDragonTrail.Point localSecond) {}
    /**
     * segment is the bone index of the enclosing group, and texture indexes TEXTURES and the
     * loaded texture sizes.
     */
    public record Face(String element, String name, int segment, int texture, List<Vertex> vertices) {}
    /**
     * The pose rotation is applied to the local offset first, and center is then added as a
     * translation.
     */
    public record Frame(double[][] rotation, FrostMistDragonTrail.Point center) {
        public FrostMistDragonTrail.Point apply(
                FrostMistDragonTrail.Point local) {
            return FrostMistDragonPose.apply(rotation, local).add(
                    center);
        }
    }

    private final List<Face> faces;
    private final List<FrostMistDragonTrail.Point> origins;
    /**
     * Holds the number of entries in the model's elements array, not the number of faces.
     */
    private final int elementCount;

    private FrostDragonMesh(List<Face> faces, List<FrostMistDragonTrail.Point> origins, int elementCount) {
        this.faces = List.copyOf(faces);
        this.origins = List.copyOf(origins);
        this.elementCount = elementCount;
    }

    public List<Face> faces() {
        return faces;
    }

    public List<FrostMistDragonTrail.Point> origins() {
        return origins;
    }

    public int elementCount() {
        return elementCount;
    }

    public static FrostDragonMesh load(Reader reader) {
        JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
        require("free".equals(model.getAsJsonObject("meta").get("model_format").getAsString()),
                "冰龙必须保留自由网格格式");
        require(!model.has("animations") || model.getAsJsonArray("animations").isEmpty(), "冰龙外形不能覆盖技能原动画");

        JsonArray textures = model.getAsJsonArray("textures");
        require(textures != null && textures.size() == TEXTURES.size(), "冰龙需要三张原始贴图");
        // Per-texture width and height, used to turn pixel UVs into the 0..1 range.
        float[][] sizes = new float[textures.size()][2];
        for (int i = 0; i < sizes.length; i++) {
            JsonObject t = textures.get(i).getAsJsonObject();
            sizes[i] = new float[] {number(t.get("uv_width")), number(t.get("uv_height"))};
            require(sizes[i][0] > 0 && sizes[i][1] > 0, "贴图尺寸无效");
        }

        Map<String, JsonObject> elements = index(model.getAsJsonArray("elements"));
        Map<String, JsonObject> groups = index(model.getAsJsonArray("groups"));
        Map<String, Integer> bindings = new HashMap<>();
        // Only these 18 group names are accepted. Body groups use two-digit numbers, so index 5 is
        // the body prefix followed by 05, and indices 0 and 17 are the two ends.
        bindings.put("龙头", 0);
        bindings.put("龙尾", 17);
        for (int i = 1; i <= 16; i++) bindings.put("身体_%02d".formatted(i), i);

        Point[] origins = new Point[BONES.size()];
        // A group with an unknown name, or a second group for the same index, is rejected.
        // Together with the null check below, this means there are exactly 18 groups.
        for (JsonObject group : groups.values()) {
            Integer binding = bindings.get(group.get("name").getAsString());
            require(binding != null && origins[binding] == null, "冰龙骨骼缺少绑定或重复");
            origins[binding] = point(group.getAsJsonArray("origin"));
            // Groups may carry only translation, so bone frames can be placed by origin alone.
            require(point(group.getAsJsonArray("rotation")).length() < 1.0e-8,
                    "绑定骨骼不能包含额外静态旋转");
        }
        for (int i = 0; i < origins.length; i++) {
            require(origins[i] != null, "冰龙缺少分节骨骼");
            // Origins must strictly increase in z from head to tail. bind relies on this ordering
            // for its interval search and weight division.
            if (i > 0) require(origins[i].z() > origins[i - 1].z(), "龙身骨节顺序无效");
        }

        List<Face> faces = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for (JsonElement node : model.getAsJsonArray("outliner")) {
            // Each root starts from an identity matrix, a zero origin and segment -1. An element
            // placed directly at the root therefore fails the segment check in readNode.
            readNode(node, new Matrix4f(), new Point(0.0, 0.0, 0.0), -1, elements, groups, bindings, origins, sizes,
                    visited, faces);
        }
        // Every element and group must be reached exactly once from the outliner, so orphaned
        // parts are rejected.
        require(visited.size() == elements.size() + groups.size(), "冰龙有未接入的部件");
        require(!faces.isEmpty(), "冰龙没有可绘制的面");
        // List.sort is stable, so faces are grouped by texture and keep their reading order within
        // each texture.
        faces.sort(Comparator.comparingInt(Face::texture));
        return new FrostDragonMesh(faces, Arrays.asList(origins), elements.size());
    }

    /**
     * Recursive step. Groups arrive as objects with a uuid and children, and elements arrive as
     * bare uuid strings. Both add to the transform chain, but only elements produce faces.
     */
    private static void readNode(JsonElement ref, Matrix4f parent, Point parentOrigin, int segment,
                                 Map<String, JsonObject> elements, Map<String, JsonObject> groups,
                                 Map<String, Integer> bindings, Point[] origins, float[][] sizes,
                                 Set<String> visited,
                                 List<Face> faces) {
        boolean element = ref.isJsonPrimitive();
        String id = element ? ref.getAsString() : ref.getAsJsonObject().get("uuid").getAsString();
        // A repeated id returns false here, which rejects shared references and cycles before the
        // recursion could loop.
        require(visited.add(id), "冰龙骨骼存在重复引用或循环");
        JsonObject source = element ? elements.get(id) : groups.get(id);
        require(source != null, "冰龙引用不存在的部件");
        require(!source.has("visibility") || source.get("visibility").getAsBoolean(), "冰龙包含隐藏部件");
        require(!source.has("export") || source.get("export").getAsBoolean(), "冰龙包含禁用导出部件");

        Point origin = point(source.getAsJsonArray("origin"));
        Point rotation = point(source.getAsJsonArray("rotation"));
        // The node is translated by its offset from the parent origin, then rotated about its own
        // origin in Z, Y, X order, with degrees converted to radians.
        Point relative = origin.sub(parentOrigin);
        Matrix4f transform = new Matrix4f(parent)
                .translate((float) relative.x(), (float) relative.y(), (float) relative.z())
                .rotateZYX((float) Math.toRadians(rotation.z()), (float) Math.toRadians(rotation.y()),
                        (float) Math.toRadians(rotation.x()));
        String name = source.get("name").getAsString();
        if (!element) {
            // The unboxing cannot fail here, because load already required a binding for every
            // group. The group's index becomes the segment of all its descendants.
            int group = bindings.get(name);
            for (JsonElement child : ref.getAsJsonObject().getAsJsonArray("children")) {
                readNode(child, transform, origin, group, elements, groups, bindings, origins, sizes,
                        visited, faces);
            }
            return;
        }

        // Only mesh elements that sit under a bound group are accepted.
        require(segment >= 0 && "mesh".equals(source.get("type").getAsString()),
                "冰龙部件必须归属原始网格骨骼");
        // Connected vertices blend between neighbouring bones. Only elements named after their own
        // bone or carrying the ridge prefix qualify, and only in segments 1 to 16, so elements in
        // the end segments stay rigid.
        boolean connected = name.equals(BONES.get(segment)) || name.startsWith("连续冰脊_");
        connected &= segment > 0 && segment < 17;
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("faces").entrySet()) {
            JsonObject face = entry.getValue().getAsJsonObject();
            require(face.has("texture") && !face.get("texture").isJsonNull(), "冰龙面缺少贴图");
            int texture = face.get("texture").getAsInt();
            require(texture >= 0 && texture < sizes.length, "冰龙贴图编号无效");
            JsonArray keys = face.getAsJsonArray("vertices");
            require(keys.size() == 3 || keys.size() == 4, "冰龙面不是三角面或四边面");
            List<Vertex> vertices = new ArrayList<>();
            for (JsonElement key : keys) {
                String k = key.getAsString();
                // The same vertex key selects both the element-space position and the per-face UV.
                Point p = point(source.getAsJsonObject("vertices").getAsJsonArray(k));
                Vector3f v = transform.transformPosition(new Vector3f((float) p.x(), (float) p.y(), (float) p.z()));
                p = new Point(v.x, v.y, v.z);
                JsonArray uv = face.getAsJsonObject("uv").getAsJsonArray(k);
                require(uv != null && uv.size() == 2, "冰龙缺少逐顶点 UV");
                // Pixel UVs are divided by the texture size. For example, u = 64 on a width of 128
                // gives 0.5. Values outside 0..1 are rejected.
                float u = number(uv.get(0)) / sizes[texture][0];
                float w = number(uv.get(1)) / sizes[texture][1];
                require(u >= 0 && u <= 1 && w >= 0 && w <= 1, "冰龙 UV 越界");
                vertices.add(bind(p, u, w, segment, connected, origins));
            }
            // Only the first three vertices are tested. A cross-product length at or below 1e-10
            // means they are collinear or coincide.
            require(normal(vertices.get(0).source(), vertices.get(1).source(),
                            vertices.get(2).source()).length() > 1.0e-10,
                    "冰龙存在退化面");
            faces.add(new Face(name, entry.getKey(), segment, texture, List.copyOf(vertices)));
        }
    }

    /**
     * A connected vertex strictly between the head and tail origins in z is split between the two
     * bones that bracket it. Any other vertex is bound rigidly to one bone.
     */
    private static Vertex bind(Point p, float u, float v, int segment, boolean connected, Point[] origins) {
        if (connected && !(p.z() <= origins[0].z()) && !(p.z() >= origins[17].z())) {
            // The search stops at the first bone whose next origin is at or beyond p.z, so
            // origins[first].z < p.z <= origins[second].z.
            int first = 0;
            while (first < 16 && p.z() > origins[first + 1].z()) first++;
            int second = first + 1;
            // This is the fraction of the way from first to second. For example, origins at z 10
            // and 20 with p.z 14 give weight 0.4.
            float weight = (float) ((p.z() - origins[first].z())
                    / (origins[second].z() - origins[first].z()));
            // Only x and y are kept as offsets. The position along z comes from interpolating
            // between the two posed frames.
            Point a = new Point(p.x() - origins[first].x(), p.y() - origins[first].y(), 0.0);
            Point b = new Point(p.x() - origins[second].x(), p.y() - origins[second].y(), 0.0);
            return new Vertex(p, u, v, first, second, weight, a, b);
        }
        // Connected vertices beyond either end clamp to bone 0 or bone 17. Unconnected ones use
        // their group's segment, with weight 0.
        int i = connected ? (p.z() <= origins[0].z() ? 0 : 17) : segment;
        Point local = p.sub(origins[i]);
        return new Vertex(p, u, v, i, i, 0.0f, local, local);
    }

    /**
     * Both maps must contain every name in BONES, or requireNonNull throws. Each center is the
     * rotated pivot plus the pose translation, which matches how Frame.apply treats local offsets.
     */
    public static Frame[] frames(Map<String, FrostMistDragonPose.Pose> poses, Map<String, Point> pivots) {
        Frame[] result = new Frame[BONES.size()];
        for (int i = 0; i < result.length; i++) {
            FrostMistDragonPose.Pose pose = Objects.requireNonNull(poses.get(BONES.get(i)), "缺少原动画姿态");
            Point center = FrostMistDragonPose.apply(pose.rotation(), Objects.requireNonNull(pivots.get(BONES.get(i))))
                    .add(pose.translation());
            result[i] = new Frame(pose.rotation(), center);
        }
        return result;
    }

    /**
     * Expects frames indexed like BONES. When first differs from second, the two posed positions
     * are linearly interpolated by weight.
     */
    public static Point position(Vertex vertex, Frame[] frames) {
        Point p = frames[vertex.first()].apply(vertex.localFirst());
        return vertex.first() == vertex.second() ? p
                : p.lerp(frames[vertex.second()].apply(vertex.localSecond()), vertex.weight());
    }

    /**
     * Returns the unnormalized cross product (b - a) × (c - a). Its length is twice the triangle's
     * area.
     */
    public static Point normal(Point a, Point b, Point c) {
        Point u = b.sub(a);
        Point v = c.sub(a);
        return new Point(u.y() * v.z() - u.z() * v.y(),
                u.z() * v.x() - u.x() * v.z(), u.x() * v.y() - u.y() * v.x());
    }

    /**
     * LinkedHashMap keeps file order, and a non-null previous value from put signals a duplicate
     * uuid.
     */
    private static Map<String, JsonObject> index(JsonArray entries) {
        require(entries != null, "冰龙缺少部件列表");
        Map<String, JsonObject> result = new LinkedHashMap<>();
        for (JsonElement entry : entries) {
            JsonObject value = entry.getAsJsonObject();
            require(result.put(value.get("uuid").getAsString(), value) == null, "冰龙部件 UUID 重复");
        }
        return result;
    }

    private static Point point(JsonArray a) {
        require(a != null && a.size() == 3, "冰龙坐标必须有三个分量");
        return new Point(number(a.get(0)), number(a.get(1)), number(a.get(2)));
    }

    /**
     * Rejects missing values and any NaN or infinite float.
     */
    private static float number(JsonElement value) {
        require(value != null, "冰龙缺少数值");
        float n = value.getAsFloat();
        require(Float.isFinite(n), "冰龙包含无效坐标或 UV");
        return n;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
