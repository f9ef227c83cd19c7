/*
 * Parses a JSON box model into an immutable list of textured quads and rejects anything it cannot
 * reproduce exactly: animations, any non-zero rotation, non-cube elements, texture slots other
 * than 0, rotated face UVs, out-of-range UVs and zero-size boxes. Each textured face of each
 * exported, visible box becomes four vertices in a fixed winding order. Positions are shifted by
 * PIVOT and scaled to block units. UVs are divided by the atlas resolution, and the normal comes
 * from a cross product of the corners. Every rejection throws IllegalArgumentException; malformed
 * JSON fails inside Gson.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** 界域塌缩静态镜子模型；不接收、不解释旋转或动画关键帧。 */
public final class DomainCollapseMirrorModel {
    /**
     * The paths have no namespace; DomainCollapseMirrorResources pairs them with "eden_power".
     */
    public static final String RESOURCE = "models/effect/domain_collapse_mirror.bbmodel";
    public static final String ATLAS = "textures/effect/domain_collapse_mirror.png";
    /**
     * Subtracted from every corner before scaling, so model point (8, 26, 0) becomes (0.5, 1, 0)
     * in block units.
     */
    public static final Vec3 PIVOT = new Vec3(0, 10, 0);

    /**
     * The position is already pivot-relative and in blocks, and u and v are normalised to the
     * range 0 to 1.
     */
    public record Vertex(Vec3 position, float u, float v) {}
    /**
     * The element is the source box's name and the direction is the face key. The vertices list
     * always has four entries.
     */
    public record Face(String element, String direction, List<Vertex> vertices, Vec3 normal) {}

    @FunctionalInterface
    public interface Sink { void vertex(Vec3 position, float u, float v, Vec3 normal, float alpha); }

    private final List<Face> faces;

    private DomainCollapseMirrorModel(List<Face> faces) {
        // The copy is immutable, so faces() can return it directly.
        this.faces = List.copyOf(faces);
    }

    public List<Face> faces() { return faces; }

    /**
     * Does not close the reader; the caller owns it. The root must contain resolution and
     * elements.
     */
    public static DomainCollapseMirrorModel load(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        JsonObject resolution = root.getAsJsonObject("resolution");
        float width = resolution.get("width").getAsFloat();
        float height = resolution.get("height").getAsFloat();
        // Both sizes divide every UV, so zero or non-finite values would produce infinite or NaN
        // coordinates.
        require(Float.isFinite(width) && Float.isFinite(height) && width > 0 && height > 0, "贴图尺寸无效");
        require(!root.has("animations") || root.getAsJsonArray("animations").isEmpty(), "镜子应为静态模型");
        // Groups are otherwise unused, but a rotated group is still rejected rather than silently
        // ignored.
        if (root.has("groups")) for (JsonElement element : root.getAsJsonArray("groups")) checkRotation(element.getAsJsonObject());
        List<Face> out = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("elements")) {
            JsonObject element = value.getAsJsonObject();
            // Hidden or non-exported elements are skipped before any validation, so they may be of
            // any type.
            if (element.has("export") && !element.get("export").getAsBoolean()
                    || element.has("visibility") && !element.get("visibility").getAsBoolean()) continue;
            require(element.get("type").getAsString().equals("cube"), "镜子仅支持原文件的方盒部件");
            checkRotation(element);
            Vec3 from = vector(element.getAsJsonArray("from"));
            Vec3 to = vector(element.getAsJsonArray("to"));
            // The strict comparison rejects flat boxes as well as inverted ones.
            require(to.x > from.x && to.y > from.y && to.z > from.z, "镜子部件尺寸无效");
            String name = element.get("name").getAsString();
            double minX = from.x, minY = from.y, minZ = from.z, maxX = to.x, maxY = to.y, maxZ = to.z;
            for (Map.Entry<String, JsonElement> faceEntry : element.getAsJsonObject("faces").entrySet()) {
                JsonObject jsonFace = faceEntry.getValue().getAsJsonObject();
                // Faces with no texture, or a null one, produce no quad.
                if (!jsonFace.has("texture") || jsonFace.get("texture").isJsonNull()) continue;
                require(jsonFace.get("texture").getAsInt() == 0, "镜子应使用原始单张图集");
                require(!jsonFace.has("rotation") || jsonFace.get("rotation").getAsInt() == 0, "镜子原始面 UV 不旋转");
                // Corners run top, down, across, then up as seen from outside the box. This pairs
                // them with u0v0, u0v1, u1v1, u1v0 and makes the cross product below point
                // outward.
                Vec3[] vectors = switch (faceEntry.getKey()) {
                    case "north" -> new Vec3[] {new Vec3(maxX,maxY,minZ),new Vec3(maxX,minY,minZ),new Vec3(minX,minY,minZ),new Vec3(minX,maxY,minZ)};
                    case "south" -> new Vec3[] {new Vec3(minX,maxY,maxZ),new Vec3(minX,minY,maxZ),new Vec3(maxX,minY,maxZ),new Vec3(maxX,maxY,maxZ)};
                    case "east" -> new Vec3[] {new Vec3(maxX,maxY,maxZ),new Vec3(maxX,minY,maxZ),new Vec3(maxX,minY,minZ),new Vec3(maxX,maxY,minZ)};
                    case "west" -> new Vec3[] {new Vec3(minX,maxY,minZ),new Vec3(minX,minY,minZ),new Vec3(minX,minY,maxZ),new Vec3(minX,maxY,maxZ)};
                    case "up" -> new Vec3[] {new Vec3(minX,maxY,minZ),new Vec3(minX,maxY,maxZ),new Vec3(maxX,maxY,maxZ),new Vec3(maxX,maxY,minZ)};
                    case "down" -> new Vec3[] {new Vec3(minX,minY,maxZ),new Vec3(minX,minY,minZ),new Vec3(maxX,minY,minZ),new Vec3(maxX,minY,maxZ)};
                    default -> throw new IllegalArgumentException("未知镜子面：" + faceEntry.getKey());
                };
                JsonArray uv = jsonFace.getAsJsonArray("uv");
                // The UV array holds pixel edges x0, y0, x1, y1; for example, 16 on a 64-wide
                // atlas becomes 0.25.
                float u0 = uv.get(0).getAsFloat() / width, v0 = uv.get(1).getAsFloat() / height;
                float u1 = uv.get(2).getAsFloat() / width, v1 = uv.get(3).getAsFloat() / height;
                // Only the range is checked, so u0 > u1 (a mirrored face) is accepted.
                for (float coordinate : new float[] {u0,v0,u1,v1}) require(Float.isFinite(coordinate) && coordinate >= 0 && coordinate <= 1, "镜子 UV 越界");
                // For north with size w by h: (0,-h,0) × (-w,-h,0) = (0,0,-hw), which normalises
                // to (0,0,-1).
                Vec3 normal = vectors[1].subtract(vectors[0]).cross(vectors[2].subtract(vectors[0])).normalize();
                out.add(new Face(name, faceEntry.getKey(), List.of(
                        vertex(vectors[0], u0, v0), vertex(vectors[1], u0, v1),
                        vertex(vectors[2], u1, v1), vertex(vectors[3], u1, v0)), normal));
            }
        }
        // Fails when every element or face was skipped.
        require(!out.isEmpty(), "镜子模型不能是空的");
        return new DomainCollapseMirrorModel(out);
    }

    /**
     * The scale 0.0625 is 1/16.
     */
    private static Vertex vertex(Vec3 p, float u, float v) { return new Vertex(p.subtract(PIVOT).scale(.0625), u, v); }
    private static Vec3 vector(JsonArray a) {
        Vec3 v = new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
        // A NaN or infinite component makes the squared length non-finite.
        require(Double.isFinite(v.lengthSqr()), "镜子坐标无效");
        return v;
    }
    private static void checkRotation(JsonObject object) {
        // Any non-zero rotation component gives a positive squared length and fails.
        require(!object.has("rotation") || vector(object.getAsJsonArray("rotation")).lengthSqr() == 0,
                "镜子加载器保留原始无旋转部件；不允许忽略额外旋转");
    }
    private static void require(boolean valid, String message) { if (!valid) throw new IllegalArgumentException(message); }
}
