/*
 * Turns a bbmodel free-mesh JSON into two things: the faces of its largest shell, and a radial
 * opacity profile. load checks that every element is a mesh whose faces all use one texture. It
 * measures each shell's radius as its farthest vertex from the origin. It takes that texture's
 * opacity from the first pixel of its embedded base64 PNG, using a small decoder: a chunk walk,
 * then inflate, then row unfiltering. The largest shell supplies the faces, every shell feeds
 * buildProfile, and opacityAt interpolates the resulting samples. Validation failures throw
 * IllegalStateException through require.
 */
package cn.ixvemex.edenheal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Free-mesh black hole read from the uploaded `.bbmodel`. */
public final class BlackHoleMesh {
    public static final String RESOURCE =
            "models/entity/black_hole.bbmodel";
    public static final float UNITS_PER_BLOCK = 16.0f;
    /**
     * Number of evenly spaced opacity samples from the centre (impact 0) to the outer radius
     * (impact 1); opacityAt maps [0,1] onto indices 0 to 511.
     */
    private static final int PROFILE_STEPS = 512;
    /**
     * readTextureAlphas decodes only the text after this marker in each texture's source string.
     */
    private static final String BASE64_MARKER = "base64,";

    /** One mesh opacity shell taken from the original bbmodel. */
    private record Shell(float radius, float alpha) {
    }

    /**
     * A vertex position in model units, exactly as stored in the file.
     */
    public record Vertex(float x, float y, float z) {
    }

    /**
     * Each face built by readFaces always holds four vertices, because triangles are padded. The
     * normal is the unit vector along the sum of its vertex positions.
     */
    public record Face(List<Vertex> vertices, float nx, float ny, float nz) {
    }

    /**
     * Largest vertex distance of the outermost shell, in model units; buildProfile also uses it as
     * the impact scale.
     */
    private final float radiusUnits;
    /**
     * Count of mesh elements read, one per shell.
     */
    private final int shellCount;
    /**
     * PROFILE_STEPS opacity samples from buildProfile, each in [0,1].
     */
    private final float[] profile;
    /**
     * Immutable face list of the outermost shell only.
     */
    private final List<Face> faces;

    private BlackHoleMesh(List<Face> faces, float[] profile, float radiusUnits, int shellCount) {
        this.faces = faces;
        this.profile = profile;
        this.radiusUnits = radiusUnits;
        this.shellCount = shellCount;
    }

    public List<Face> faces() {
        return faces;
    }

    public float radiusUnits() {
        return radiusUnits;
    }

    public int shellCount() {
        return shellCount;
    }

    /**
     * Opacity at a normalized impact parameter, linearly interpolated from the
     * precomputed profile built from the shell radii and their PNG alpha.
     */
    public float opacityAt(double impact) {
        // Out-of-range impacts are clamped to the edge samples. For example, impact 0.5 gives x =
        // 255.5, so low = 255, high = 256 and fraction 0.5, which averages the two samples. At
        // impact 1.0, low is 511 and Math.min keeps high at 511, so the index never goes past the
        // end.
        double x = Math.clamp(impact, 0.0, 1.0) * (PROFILE_STEPS - 1);
        int low = (int) x;
        int high = Math.min(PROFILE_STEPS - 1, low + 1);
        float fraction = (float) (x - low);
        return profile[low] + (profile[high] - profile[low]) * fraction;
    }

    public static BlackHoleMesh load(Reader reader) {
        JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
        JsonObject meta = model.getAsJsonObject("meta");
        // Only models whose meta.model_format is "free" are accepted; anything else fails before
        // textures or elements are read.
        require(meta != null && meta.has("model_format")
                && "free".equals(meta.get("model_format").getAsString()),
                "\u9ed1\u6d1e\u5fc5\u987b\u4f7f\u7528\u4e0a\u4f20\u7684\u81ea\u7531\u7f51\u683c\uff08free\uff09bbmodel");

        // Texture alphas are read first so that each shell's texture index can be range-checked
        // against this array.
        float[] textureAlpha = readTextureAlphas(model.getAsJsonArray("textures"));
        JsonArray elements = model.getAsJsonArray("elements");
        require(elements != null && !elements.isEmpty(), "\u9ed1\u6d1e\u539f\u6a21\u578b\u6ca1\u6709\u5143\u7d20");
        List<Shell> shells = new ArrayList<>();
        JsonObject silhouette = null;
        float radius = 0.0f;
        for (JsonElement item : elements) {
            JsonObject mesh = item.getAsJsonObject();
            require("mesh".equals(text(mesh, "type")), "\u9ed1\u6d1e\u539f\u6a21\u578b\u5305\u542b\u975e\u7f51\u683c\u5143\u7d20");
            JsonObject vertices = mesh.getAsJsonObject("vertices");
            JsonObject faces = mesh.getAsJsonObject("faces");
            require(vertices != null && faces != null && !faces.isEmpty(),
                    "\u9ed1\u6d1e\u539f\u6a21\u578b\u7f3a\u5c11\u9876\u70b9\u6216\u9762");
            // All faces of one element must name the same texture index, so that each shell maps
            // to exactly one opacity.
            Set<Integer> materials = new HashSet<>();
            for (JsonElement faceValue : faces.asMap().values()) {
                materials.add(faceValue.getAsJsonObject().get("texture").getAsInt());
            }
            require(materials.size() == 1, "\u540c\u4e00\u5c42\u7403\u58f3\u5f15\u7528\u4e86\u591a\u5f20\u8d34\u56fe\uff0c\u65e0\u6cd5\u8fd8\u539f\u9010\u5c42\u900f\u660e\u5ea6");
            int material = materials.iterator().next();
            require(material >= 0 && material < textureAlpha.length,
                    "\u6a21\u578b\u9762\u5f15\u7528\u4e86\u4e0d\u5b58\u5728\u7684\u8d34\u56fe");
            // The radius is measured from the model origin, so a shell counts as the sphere that
            // encloses all of its vertices around (0,0,0).
            float shellRadius = 0.0f;
            for (JsonElement positionValue : vertices.asMap().values()) {
                JsonArray position = positionValue.getAsJsonArray();
                float x = (float) position.get(0).getAsDouble();
                float y = (float) position.get(1).getAsDouble();
                float z = (float) position.get(2).getAsDouble();
                shellRadius = Math.max(shellRadius, (float) Math.sqrt(x * x + y * y + z * z));
            }
            require(shellRadius > 0.0f, "\u9ed1\u6d1e\u539f\u6a21\u578b\u5b58\u5728\u534a\u5f84\u4e3a\u96f6\u7684\u7403\u58f3");
            shells.add(new Shell(shellRadius, textureAlpha[material]));
            // The strict comparison means that when two shells share the largest radius, the first
            // one in element order supplies the faces.
            if (shellRadius > radius) {
                radius = shellRadius;
                silhouette = mesh;
            }
        }
        require(silhouette != null, "\u9ed1\u6d1e\u539f\u6a21\u578b\u6ca1\u6709\u53ef\u7ed8\u5236\u7684\u7403\u58f3");
        return new BlackHoleMesh(readFaces(silhouette), buildProfile(shells, radius), radius, shells.size());
    }

    /**
     * Builds faces from one mesh element; each face lists vertex keys that are looked up in the
     * element's vertices map.
     */
    private static List<Face> readFaces(JsonObject mesh) {
        JsonObject positions = mesh.getAsJsonObject("vertices");
        List<Face> result = new ArrayList<>();
        for (JsonElement item : mesh.getAsJsonObject("faces").asMap().values()) {
            JsonObject face = item.getAsJsonObject();
            JsonArray keys = face.getAsJsonArray("vertices");
            require(keys != null && (keys.size() == 3 || keys.size() == 4),
                    "\u4ec5\u652f\u6301\u539f\u6587\u4ef6\u4e2d\u7684\u4e09\u89d2\u9762\u4e0e\u56db\u8fb9\u9762");
            List<Vertex> points = new ArrayList<>(4);
            for (JsonElement keyValue : keys) {
                JsonArray position = positions.getAsJsonArray(keyValue.getAsString());
                require(position != null, "\u6a21\u578b\u9762\u5f15\u7528\u4e86\u4e0d\u5b58\u5728\u7684\u9876\u70b9");
                points.add(new Vertex((float) position.get(0).getAsDouble(),
                        (float) position.get(1).getAsDouble(),
                        (float) position.get(2).getAsDouble()));
            }
            // Repeating the third vertex gives every face four vertices, so the repeated vertex
            // counts twice in the sum below.
            if (points.size() == 3) {
                points.add(points.get(2));
            }
            // The normal comes from the sum of the vertex positions. For a shell around the origin
            // this points outward; it fails when the sum is nearly zero, such as for a face lying
            // symmetrically through the origin.
            float cx = 0.0f;
            float cy = 0.0f;
            float cz = 0.0f;
            for (Vertex point : points) {
                cx += point.x();
                cy += point.y();
                cz += point.z();
            }
            float length = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            require(length > 1.0e-6f, "\u6a21\u578b\u9762\u9000\u5316\uff0c\u65e0\u6cd5\u7ed9\u51fa\u6cd5\u7ebf");
            result.add(new Face(List.copyOf(points), cx / length, cy / length, cz / length));
        }
        return List.copyOf(result);
    }

    /**
     * For each sample, impact = radius * i / 511. A sight line at that impact crosses every shell
     * whose radius is larger twice, once going in and once coming out, so each such shell
     * contributes (1 - alpha) squared. For example, two shells with alpha 0.5 give transmitted =
     * 0.25 * 0.25 = 0.0625 and opacity 0.9375. At i = 511 no shell is strictly larger, so the rim
     * opacity is 0.
     */
    private static float[] buildProfile(List<Shell> shells, float radius) {
        List<Shell> ordered = new ArrayList<>(shells);
        ordered.sort(Comparator.comparingDouble(Shell::radius));
        float[] profile = new float[PROFILE_STEPS];
        for (int i = 0; i < PROFILE_STEPS; i++) {
            double impact = radius * i / (PROFILE_STEPS - 1.0);
            double transmitted = 1.0;
            for (Shell shell : ordered) {
                if (shell.radius() > impact) {
                    double pass = 1.0 - shell.alpha();
                    transmitted *= pass * pass;
                }
            }
            profile[i] = (float) (1.0 - transmitted);
        }
        return profile;
    }

    /**
     * Returns one alpha per texture, indexed as in the textures array. A missing source becomes ""
     * through text, so the marker check fails for it.
     */
    private static float[] readTextureAlphas(JsonArray textures) {
        require(textures != null && !textures.isEmpty(), "\u9ed1\u6d1e\u539f\u6a21\u578b\u6ca1\u6709\u8d34\u56fe");
        float[] alphas = new float[textures.size()];
        for (int i = 0; i < textures.size(); i++) {
            String source = text(textures.get(i).getAsJsonObject(), "source");
            int marker = source.indexOf(BASE64_MARKER);
            require(marker >= 0, "\u7b2c " + i + " \u5f20\u8d34\u56fe\u4e0d\u662f\u5185\u5d4c base64 \u6570\u636e");
            // The MIME decoder accepts line breaks inside the base64 payload.
            alphas[i] = firstPixelAlpha(Base64.getMimeDecoder().decode(
                    source.substring(marker + BASE64_MARKER.length())));
        }
        return alphas;
    }

    /**
     * Walks the PNG chunks after the 8-byte signature. Each chunk is a 4-byte length, a 4-byte
     * type, its data and a 4-byte CRC, which is skipped unchecked. IHDR supplies size and format,
     * and every IDAT payload is concatenated for inflation.
     */
    private static float firstPixelAlpha(byte[] png) {
        require(png.length > 8 && (png[0] & 0xff) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G',
                "\u8d34\u56fe\u4e0d\u662f PNG");
        int width = 0;
        int height = 0;
        int depth = 0;
        int colorType = 0;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        for (int position = 8; position + 8 <= png.length;) {
            int length = readInt(png, position);
            String type = new String(png, position + 4, 4, StandardCharsets.ISO_8859_1);
            int start = position + 8;
            require(length >= 0 && start + length + 4 <= png.length, "PNG \u6570\u636e\u5757\u8d8a\u754c");
            if ("IHDR".equals(type)) {
                width = readInt(png, start);
                height = readInt(png, start + 4);
                depth = png[start + 8] & 0xff;
                colorType = png[start + 9] & 0xff;
            } else if ("IDAT".equals(type)) {
                compressed.write(png, start, length);
            }
            position = start + length + 4;
        }
        // Bytes per pixel at 8-bit depth for grey, RGB, grey+alpha and RGBA; palette images fall
        // to the default and are rejected.
        int channels = switch (colorType) {
            case 0 -> 1;
            case 2 -> 3;
            case 4 -> 2;
            case 6 -> 4;
            default -> throw new IllegalStateException("\u4e0d\u652f\u6301\u7684 PNG \u989c\u8272\u7c7b\u578b\uff1a" + colorType);
        };
        require(depth == 8, "\u4e0d\u652f\u6301\u7684 PNG \u4f4d\u6df1\uff1a" + depth);
        require(width > 0 && height > 0, "PNG \u5c3a\u5bf8\u65e0\u6548");
        // Each decoded row is one filter-type byte followed by stride bytes. For example, width 2
        // RGBA gives stride 8, so each row is 9 bytes and the expected size is height * 9.
        int stride = width * channels;
        byte[] raw = inflate(compressed.toByteArray(), height * (stride + 1));
        byte[] previous = new byte[stride];
        byte[] current = new byte[stride];
        // The loop returns on the first row, so only row 0 is unfiltered; its previous row is the
        // zero-filled array, which is what PNG uses above the first row.
        for (int y = 0; y < height; y++) {
            int offset = y * (stride + 1);
            System.arraycopy(raw, offset + 1, current, 0, stride);
            unfilter(raw[offset] & 0xff, current, previous, channels, stride);
            if (y == 0) {
                // Alpha is the second byte for grey+alpha and the fourth for RGBA; formats without
                // alpha count as fully opaque. For example, a stored 128 yields about 0.502.
                int alpha = switch (colorType) {
                    case 4 -> current[1] & 0xff;
                    case 6 -> current[3] & 0xff;
                    default -> 255;
                };
                return alpha / 255.0f;
            }
            byte[] swap = previous;
            previous = current;
            current = swap;
        }
        throw new IllegalStateException("PNG \u6ca1\u6709\u50cf\u7d20\u6570\u636e");
    }

    /**
     * Reverses the PNG row filter in place. Byte addition wraps modulo 256, and "left" is the same
     * channel one pixel back, which is channels bytes earlier.
     */
    private static void unfilter(int filter, byte[] line, byte[] previous, int channels, int stride) {
        switch (filter) {
            case 0 -> {
            }
            case 1 -> {
                for (int i = channels; i < stride; i++) {
                    line[i] += line[i - channels];
                }
            }
            case 2 -> {
                for (int i = 0; i < stride; i++) {
                    line[i] += previous[i];
                }
            }
            case 3 -> {
                for (int i = 0; i < stride; i++) {
                    int left = i >= channels ? line[i - channels] & 0xff : 0;
                    line[i] += (left + (previous[i] & 0xff)) >> 1;
                }
            }
            case 4 -> {
                for (int i = 0; i < stride; i++) {
                    int left = i >= channels ? line[i - channels] & 0xff : 0;
                    int up = previous[i] & 0xff;
                    int upLeft = i >= channels ? previous[i - channels] & 0xff : 0;
                    int estimate = left + up - upLeft;
                    int toLeft = Math.abs(estimate - left);
                    int toUp = Math.abs(estimate - up);
                    int toUpLeft = Math.abs(estimate - upLeft);
                    // Paeth predictor: pick whichever of left, up and upLeft is nearest the
                    // estimate, with ties going to left, then up.
                    int prediction = toLeft <= toUp && toLeft <= toUpLeft ? left : toUp <= toUpLeft ? up : upLeft;
                    line[i] += prediction;
                }
            }
            default -> throw new IllegalStateException("\u4e0d\u652f\u6301\u7684 PNG \u884c\u6ee4\u6ce2\uff1a" + filter);
        }
    }

    /**
     * Inflates into a buffer of exactly the expected size. The loop stops early if no bytes come
     * out while the inflater needs input or a dictionary, which prevents spinning forever; any
     * shortfall then fails the total check. end() in finally releases the inflater on every path.
     */
    private static byte[] inflate(byte[] data, int expected) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            byte[] out = new byte[expected];
            int total = 0;
            while (total < expected && !inflater.finished()) {
                int written = inflater.inflate(out, total, expected - total);
                if (written == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                total += written;
            }
            require(total == expected, "PNG \u50cf\u7d20\u6570\u636e\u4e0d\u5b8c\u6574");
            return out;
        } catch (DataFormatException exception) {
            throw new IllegalStateException("PNG \u538b\u7f29\u6570\u636e\u635f\u574f", exception);
        } finally {
            inflater.end();
        }
    }

    /**
     * Reads a big-endian 32-bit integer from unsigned bytes; for example, 00 00 00 0D gives 13.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * A missing or JSON-null member yields an empty string instead of null.
     */
    private static String text(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
