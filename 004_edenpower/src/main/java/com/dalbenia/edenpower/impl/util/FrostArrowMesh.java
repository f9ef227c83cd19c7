/*
 * Turns a free-format model JSON into a flat list of triangle and quad faces for the frost arrow.
 * load first checks the root: free format, no animations, and exactly one texture with a positive
 * UV size. It then indexes elements and groups by uuid and walks the outliner depth-first through
 * readNode. readNode composes each node's pivot translation and rotation onto its parent's matrix
 * and emits a Face for each element face. Cube faces come from cubeVertices and mesh faces from
 * meshVertices; both pass through vertex, which applies the matrix and checks UVs. Any broken rule
 * throws IllegalArgumentException through require.
 */
package com.dalbenia.edenpower.impl.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 从 bbmodel 自由网格读取寒冰箭的运行时网格，并校验层级、贴图与 UV。
 */
public final class FrostArrowMesh {
    public static final String RESOURCE = "models/entity/frost_arrow.bbmodel";
    public static final String TEXTURE = "textures/entity/frost_arrow.png";
    public static final float UNITS_PER_BLOCK = 16.0F;

    public static final float TIP_Z = -13.0F;

    /**
     * Degrees-to-radians factor, because the rotation arrays are stored in degrees.
     */
    private static final float RADIANS = (float) (Math.PI / 180.0);

    private final List<Face> faces;
    private final int elementCount;

    /**
     * faces is copied into an unmodifiable list. elementCount is the number of indexed elements,
     * all of which load has confirmed are reached.
     */
    private FrostArrowMesh(List<Face> faces, int elementCount) {
        this.faces = List.copyOf(faces);
        this.elementCount = elementCount;
    }

    public List<Face> faces() {
        return faces;
    }

    public int elementCount() {
        return elementCount;
    }

    public static FrostArrowMesh load(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        require("free".equals(root.getAsJsonObject("meta").get("model_format").getAsString()),
                "寒冰箭必须使用上传的自由网格 bbmodel");
        require(!root.has("animations") || root.getAsJsonArray("animations").isEmpty(),
                "寒冰箭应为静态模型");
        JsonArray textures = root.getAsJsonArray("textures");
        require(textures != null && textures.size() == 1, "寒冰箭必须保留原始单张贴图");
        JsonObject texture = textures.get(0).getAsJsonObject();
        // Texture size in pixels. Face UVs are divided by these, so u 8 on a width of 32 becomes
        // 0.25.
        float uvWidth = number(texture.get("uv_width"));
        float uvHeight = number(texture.get("uv_height"));
        require(uvWidth > 0.0F && uvHeight > 0.0F, "贴图 UV 尺寸无效");

        // A missing array is indexed as an empty map, so a model with no groups is accepted.
        Map<String, JsonObject> elements = index(root.getAsJsonArray("elements"));
        Map<String, JsonObject> groups = index(root.getAsJsonArray("groups"));
        Set<String> reached = new HashSet<>();
        List<Face> faces = new ArrayList<>();
        // Every top-level node starts from the identity matrix with a zero parent origin, so node
        // origins are read as absolute model coordinates.
        for (JsonElement outliner : root.getAsJsonArray("outliner")) {
            readNode(outliner, new Matrix4f(), new Vector3f(), elements, groups, reached, faces, uvWidth, uvHeight);
        }

        // reached only keeps ids that resolve in one of the maps, because any other id throws.
        // Equal sizes therefore mean every element and group was visited exactly once.
        require(reached.size() == elements.size() + groups.size(), "寒冰箭有未接入的部件或骨骼");
        require(!faces.isEmpty(), "寒冰箭没有可绘制的面");
        return new FrostArrowMesh(faces, elements.size());
    }

    private static void readNode(JsonElement reference, Matrix4f parent, Vector3f parentOrigin,
                                 Map<String, JsonObject> elements, Map<String, JsonObject> groups,
                                 Set<String> reached, List<Face> faces, float uvWidth, float uvHeight) {
        // An outliner entry is either a bare uuid string naming an element, or an object naming a
        // group that has children.
        boolean element = reference.isJsonPrimitive();
        String id = element
                ? reference.getAsString()
                : reference.getAsJsonObject().get("uuid").getAsString();
        // add returns false on a second visit, which rejects an id listed twice or a group that
        // contains itself.
        require(reached.add(id), "寒冰箭层级存在重复引用或循环");
        JsonObject source = (element ? elements : groups).get(id);
        require(source != null, "寒冰箭引用不存在的部件或骨骼");
        // An absent visibility or export flag counts as true.
        require(!source.has("visibility") || source.get("visibility").getAsBoolean(), "寒冰箭包含隐藏部件");
        require(!source.has("export") || source.get("export").getAsBoolean(), "寒冰箭包含禁用导出的部件");

        Vector3f origin = vector(source.getAsJsonArray("origin"));
        Vector3f rotation = source.has("rotation")
                ? vector(source.getAsJsonArray("rotation"))
                : new Vector3f();
        // Translating by origin minus parentOrigin moves from the parent's pivot to this node's
        // pivot. Rotation is then about that pivot, applied about X first, then Y, then Z. A group
        // at (0,8,0) under the root gets a translation of (0,8,0).
        Matrix4f transform = new Matrix4f(parent)
                .translate(new Vector3f(origin).sub(parentOrigin))
                .rotateZYX(rotation.z * RADIANS, rotation.y * RADIANS, rotation.x * RADIANS);

        // Groups emit no faces. Their children inherit this matrix and take this origin as their
        // parent pivot.
        if (!element) {
            for (JsonElement child : reference.getAsJsonObject().getAsJsonArray("children")) {
                readNode(child, transform, origin, elements, groups, reached, faces, uvWidth, uvHeight);
            }
            return;
        }

        String type = source.get("type").getAsString();
        require("mesh".equals(type) || "cube".equals(type), "不支持的寒冰箭部件类型：" + type);
        // Cube corners are absolute, so they are shifted back by the pivot. Mesh vertices are used
        // as given in the pivot's frame.
        if ("cube".equals(type)) {
            transform.translate(-origin.x, -origin.y, -origin.z);
        }
        JsonObject faceObjects = source.getAsJsonObject("faces");
        for (Map.Entry<String, JsonElement> entry : faceObjects.entrySet()) {
            JsonObject faceObject = entry.getValue().getAsJsonObject();
            // Every face must use texture index 0, the single texture checked in load.
            require(faceObject.has("texture") && !faceObject.get("texture").isJsonNull()
                            && faceObject.get("texture").getAsInt() == 0,
                    "寒冰箭面缺少原始贴图");
            List<Vertex> vertices = "mesh".equals(type)
                    ? meshVertices(source, faceObject, transform, uvWidth, uvHeight)
                    : cubeVertices(source, entry.getKey(), faceObject, transform, uvWidth, uvHeight);
            Vertex a = vertices.get(0);
            Vertex b = vertices.get(1);
            Vertex c = vertices.get(2);
            // The normal is (b−a)×(c−a) from the first three vertices, so their winding fixes its
            // direction. Collinear or coincident vertices give a near-zero length and are
            // rejected.
            Vector3f normal = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z)
                    .cross(c.x - a.x, c.y - a.y, c.z - a.z);
            require(normal.lengthSquared() > 1.0E-12F, "寒冰箭包含退化面");
            normal.normalize();
            // The face keeps the element's name and the face key, which is the direction for cubes
            // and the face id for meshes.
            faces.add(new Face(source.get("name").getAsString(), entry.getKey(), List.copyOf(vertices),
                    normal.x, normal.y, normal.z));
        }
    }

    private static List<Vertex> meshVertices(JsonObject element, JsonObject faceObject, Matrix4f transform,
                                             float uvWidth, float uvHeight) {
        JsonArray keys = faceObject.getAsJsonArray("vertices");
        // Only triangles and quads are accepted. Each key is a vertex id shared by the element's
        // position map and the face's uv map.
        require(keys != null && (keys.size() == 3 || keys.size() == 4), "寒冰箭仅支持原始三角面及四边面");
        List<Vertex> vertices = new ArrayList<>();
        for (JsonElement keyElement : keys) {
            String key = keyElement.getAsString();
            JsonArray position = element.getAsJsonObject("vertices").getAsJsonArray(key);
            JsonArray uv = faceObject.getAsJsonObject("uv").getAsJsonArray(key);
            require(position != null && uv != null && uv.size() == 2, "寒冰箭缺少顶点或 UV");
            vertices.add(vertex(transform, vector(position), number(uv.get(0)) / uvWidth,
                    number(uv.get(1)) / uvHeight));
        }
        return vertices;
    }

    private static List<Vertex> cubeVertices(JsonObject element, String direction, JsonObject faceObject,
                                             Matrix4f transform, float uvWidth, float uvHeight) {
        Vector3f from = vector(element.getAsJsonArray("from"));
        Vector3f to = vector(element.getAsJsonArray("to"));
        // from must be strictly below to on every axis, so zero-thickness cubes are rejected.
        require(to.x > from.x && to.y > from.y && to.z > from.z, "寒冰箭方盒尺寸无效");
        float minX = from.x;
        float minY = from.y;
        float minZ = from.z;
        float maxX = to.x;
        float maxY = to.y;
        float maxZ = to.z;
        // Corners are ordered so the first three give an outward normal: north gives −Z, up gives
        // +Y, down gives −Y and east gives +X. Before rotation, corner i pairs with atlas entry i.
        Vector3f[] outward = switch (direction) {
            case "north" -> new Vector3f[]{
                    new Vector3f(maxX, maxY, minZ), new Vector3f(maxX, minY, minZ),
                    new Vector3f(minX, minY, minZ), new Vector3f(minX, maxY, minZ)
            };
            case "south" -> new Vector3f[]{
                    new Vector3f(minX, maxY, maxZ), new Vector3f(minX, minY, maxZ),
                    new Vector3f(maxX, minY, maxZ), new Vector3f(maxX, maxY, maxZ)
            };
            case "east" -> new Vector3f[]{
                    new Vector3f(maxX, maxY, maxZ), new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, minY, minZ), new Vector3f(maxX, maxY, minZ)
            };
            case "west" -> new Vector3f[]{
                    new Vector3f(minX, maxY, minZ), new Vector3f(minX, minY, minZ),
                    new Vector3f(minX, minY, maxZ), new Vector3f(minX, maxY, maxZ)
            };
            case "up" -> new Vector3f[]{
                    new Vector3f(minX, maxY, minZ), new Vector3f(minX, maxY, maxZ),
                    new Vector3f(maxX, maxY, maxZ), new Vector3f(maxX, maxY, minZ)
            };
            case "down" -> new Vector3f[]{
                    new Vector3f(minX, minY, maxZ), new Vector3f(minX, minY, minZ),
                    new Vector3f(maxX, minY, minZ), new Vector3f(maxX, minY, maxZ)
            };
            default -> throw new IllegalArgumentException("未知的寒冰箭方盒面：" + direction);
        };

        JsonArray uv = faceObject.getAsJsonArray("uv");
        require(uv != null && uv.size() == 4, "寒冰箭方盒缺少 UV");
        float startU = number(uv.get(0)) / uvWidth;
        float startV = number(uv.get(1)) / uvHeight;
        float endU = number(uv.get(2)) / uvWidth;
        float endV = number(uv.get(3)) / uvHeight;
        // The four UV rectangle corners, listed in the same order as the face positions.
        float[][] atlas = {
                {startU, startV}, {startU, endV}, {endU, endV}, {endU, startV}
        };
        float rotation = faceObject.has("rotation") ? number(faceObject.get("rotation")) : 0.0F;
        // Only quarter turns pass; 45 leaves a remainder and is rejected.
        require(rotation % 90.0F == 0.0F, "寒冰箭方盒 UV 旋转必须为直角");
        // floorMod wraps negative turns, so −90 gives −1 → 3 steps, and 450 gives 5 → 1.
        int steps = Math.floorMod((int) (rotation / 90.0F), 4);

        List<Vertex> result = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each step shifts which UV corner a position takes. With 90°, corner 0 takes (startU,
            // endV).
            float[] texture = atlas[(i + steps) % 4];
            result.add(vertex(transform, outward[i], texture[0], texture[1]));
        }
        return result;
    }

    private static Vertex vertex(Matrix4f transform, Vector3f local, float u, float v) {
        // Normalised UVs must lie within 0..1, so pixel UVs outside the texture fail here.
        require(Float.isFinite(u) && Float.isFinite(v) && u >= 0.0F && u <= 1.0F && v >= 0.0F && v <= 1.0F,
                "寒冰箭 UV 越界");
        // JOML transforms the passed vector in place; both callers pass freshly built vectors.
        Vector3f position = transform.transformPosition(local);
        require(position.isFinite(), "寒冰箭坐标无效");
        return new Vertex(position.x, position.y, position.z, u, v);
    }

    private static Map<String, JsonObject> index(JsonArray array) {
        Map<String, JsonObject> result = new HashMap<>();
        if (array == null) {
            return result;
        }
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            // put returns the previous mapping, so a uuid repeated within one array is rejected.
            require(result.put(object.get("uuid").getAsString(), object) == null, "寒冰箭包含重复 UUID");
        }
        return result;
    }

    private static Vector3f vector(JsonArray array) {
        require(array != null && array.size() == 3, "寒冰箭坐标必须有三个分量");
        return new Vector3f(number(array.get(0)), number(array.get(1)), number(array.get(2)));
    }

    private static float number(JsonElement element) {
        require(element != null, "寒冰箭缺少必要数值");
        // getAsFloat throws on a non-numeric value, and NaN or infinity is rejected after it.
        float value = element.getAsFloat();
        require(Float.isFinite(value), "寒冰箭包含无效数值");
        return value;
    }

    /**
     * Every check funnels through here, so every failure surfaces as IllegalArgumentException with
     * a message.
     */
    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Position in model units after the node transforms, with UV normalised to 0..1.
     */
    public record Vertex(float x, float y, float z, float u, float v) {
    }

    /**
     * nx, ny, nz is the unit normal from the first three vertices. vertices holds 3 or 4 entries.
     */
    public record Face(String element, String name, List<Vertex> vertices,
                       float nx, float ny, float nz) {
    }
}
