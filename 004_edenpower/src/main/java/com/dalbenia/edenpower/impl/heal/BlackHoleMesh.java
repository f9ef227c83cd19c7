/*
 * Parses a `.bbmodel` JSON model into drawable faces and a radial opacity curve. load checks the
 * model's format, then reads each texture's first-pixel alpha with a small PNG decoder (chunk
 * scan, zlib inflate, row unfiltering). It treats each mesh element as a spherical shell whose
 * radius is its farthest vertex and whose alpha comes from its single texture. The largest shell's
 * faces become the drawn silhouette, while all shells are blended into a 512-sample opacity table
 * that opacityAt interpolates. Every validation failure goes through require and throws
 * IllegalStateException.
 */
package com.dalbenia.edenpower.impl.heal;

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

/**
 * 黑洞的几何层：从上传的原 `.bbmodel` 中直接恢复同心球壳和其透明度曲线。
 * 加载器只做确定子集：free{@code mesh}、内联 PNG 的第一像素 alpha、三角面与四边面。
 */
public final class BlackHoleMesh {
	public static final String RESOURCE = "models/entity/black_hole.bbmodel";
	public static final float UNITS_PER_BLOCK = 16.0F;
	/**
	 * Number of samples in the opacity table: index 0 is the centre and index 511 is the outer
	 * radius.
	 */
	private static final int PROFILE_STEPS = 512;
	/**
	 * Only the text after the first occurrence of this marker in a texture source is
	 * Base64-decoded.
	 */
	private static final String BASE64_MARKER = "base64,";

	public record Vertex(float x, float y, float z) {}
	public record Face(List<Vertex> vertices, float nx, float ny, float nz) {}
	/**
	 * One element's outer radius and texture alpha; used only to build the profile, never drawn.
	 */
	private record Shell(float radius, float alpha) {}

	private final List<Face> faces;
	/**
	 * Opacity sampled at evenly spaced impact distances from 0 to radiusUnits.
	 */
	private final float[] profile;
	/**
	 * Largest shell radius in model units; the profile is normalised against it.
	 */
	private final float radiusUnits;
	private final int shellCount;

	private BlackHoleMesh(List<Face> faces, float[] profile, float radiusUnits, int shellCount) {
		this.faces = faces;
		this.profile = profile;
		this.radiusUnits = radiusUnits;
		this.shellCount = shellCount;
	}

	public List<Face> faces() {
		return this.faces;
	}

	public float radiusUnits() {
		return this.radiusUnits;
	}

	public int shellCount() {
		return this.shellCount;
	}

	/**
	 * {@code impact} 是归一化屏幕碰撞参数：0 为球心，1 为外壳。按所有覆盖该参数的球壳排序后做解析
	 * 复合不透明度，因此相邻嵌套壳之间没有人为硬边界。
	 */
	public float opacityAt(double impact) {
		// Example: impact 0.5 gives x = 255.5, low 255, high 256 and fraction 0.5. The clamp keeps
		// low within 0..511, and at impact 1 high is capped back to 511.
		double x = Math.clamp(impact, 0.0D, 1.0D) * (PROFILE_STEPS - 1D);
		int low = (int) x;
		int high = Math.min(PROFILE_STEPS - 1, low + 1);
		float fraction = (float) (x - low);
		return this.profile[low] + (this.profile[high] - this.profile[low]) * fraction;
	}

	public static BlackHoleMesh load(Reader reader) {
		JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
		JsonObject meta = model.getAsJsonObject("meta");
		require(meta != null && meta.has("model_format") && "free".equals(meta.get("model_format").getAsString()),
				"黑洞必须使用上传的自由网格（free）bbmodel");
		// Texture alphas are read before the elements so that each face's texture index can be
		// range-checked.
		float[] textureAlpha = readTextureAlphas(model.getAsJsonArray("textures"));
		JsonArray elements = model.getAsJsonArray("elements");
		require(elements != null && !elements.isEmpty(), "黑洞原模型没有元素");
		List<Shell> shells = new ArrayList<>();
		JsonObject silhouette = null;
		float radius = 0.0F;
		for (var raw : elements) {
			JsonObject element = raw.getAsJsonObject();
			// text returns an empty string for a missing type, so an element with no type is
			// rejected too.
			require("mesh".equals(text(element, "type")), "黑洞原模型包含非网格元素");
			JsonObject vertices = element.getAsJsonObject("vertices");
			JsonObject faces = element.getAsJsonObject("faces");
			require(vertices != null && faces != null && !faces.isEmpty(), "黑洞原模型缺少顶点或面");
			Set<Integer> materials = new HashSet<>();
			for (var face : faces.asMap().values()) materials.add(face.getAsJsonObject().get("texture").getAsInt());
			// Each face's texture index is collected, and a shell must use exactly one so that it
			// maps to a single alpha.
			require(materials.size() == 1, "同一层球壳引用了多张贴图，无法还原逐层透明度");
			int material = materials.iterator().next();
			require(material >= 0 && material < textureAlpha.length, "模型面引用了不存在的贴图");
			float shellRadius = 0.0F;
			for (var vertex : vertices.asMap().values()) {
				JsonArray position = vertex.getAsJsonArray();
				float x = (float) position.get(0).getAsDouble();
				float y = (float) position.get(1).getAsDouble();
				float z = (float) position.get(2).getAsDouble();
				// Radius is the farthest vertex from the model origin, so shells are assumed to be
				// centred there.
				shellRadius = Math.max(shellRadius, (float) Math.sqrt(x * x + y * y + z * z));
			}
			require(shellRadius > 0.0F, "黑洞原模型存在半径为零的球壳");
			shells.add(new Shell(shellRadius, textureAlpha[material]));
			// The comparison is strict, so when shells have equal radii the first one seen stays
			// the silhouette.
			if (shellRadius > radius) {
				radius = shellRadius;
				silhouette = element;
			}
		}
		require(silhouette != null, "黑洞原模型没有可绘制的球壳");
		// Only the silhouette's faces are kept; inner shells contribute only to the profile.
		return new BlackHoleMesh(readFaces(silhouette), buildProfile(shells, radius), radius, shells.size());
	}

	private static List<Face> readFaces(JsonObject element) {
		JsonObject vertices = element.getAsJsonObject("vertices");
		List<Face> result = new ArrayList<>();
		for (var rawFace : element.getAsJsonObject("faces").asMap().values()) {
			JsonObject face = rawFace.getAsJsonObject();
			JsonArray keys = face.getAsJsonArray("vertices");
			require(keys != null && (keys.size() == 3 || keys.size() == 4), "仅支持原文件中的三角面与四边面");
			List<Vertex> points = new ArrayList<>(4);
			for (var key : keys) {
				// Face vertex entries are keys into the same element's vertex map.
				JsonArray position = vertices.getAsJsonArray(key.getAsString());
				require(position != null, "模型面引用了不存在的顶点");
				points.add(new Vertex((float) position.get(0).getAsDouble(), (float) position.get(1).getAsDouble(),
						(float) position.get(2).getAsDouble()));
			}
			// A triangle is padded by repeating its third vertex, so every Face carries exactly
			// four vertices.
			if (points.size() == 3) points.add(points.get(2));
			// The normal is the normalised sum of the vertices, which points from the origin
			// through the face centre; this suits a sphere around the origin.
			float cx = 0.0F, cy = 0.0F, cz = 0.0F;
			for (Vertex vertex : points) {
				cx += vertex.x();
				cy += vertex.y();
				cz += vertex.z();
			}
			float length = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
			// A face whose centre sits at the origin has no outward direction.
			require(length > 1.0E-6F, "模型面退化，无法给出法线");
			result.add(new Face(List.copyOf(points), cx / length, cy / length, cz / length));
		}
		return List.copyOf(result);
	}

	private static float[] buildProfile(List<Shell> shells, float radius) {
		List<Shell> ordered = new ArrayList<>(shells);
		ordered.sort(Comparator.comparingDouble(Shell::radius));
		float[] result = new float[PROFILE_STEPS];
		for (int i = 0; i < PROFILE_STEPS; i++) {
			// Impact is in model units: i = 511 gives impact = radius, and the outermost shell
			// only counts where its radius is strictly greater.
			double impact = radius * i / (double) (PROFILE_STEPS - 1);
			double transmitted = 1.0D;
			for (Shell shell : ordered) if (shell.radius() > impact) {
				// A line of sight at this impact crosses each larger shell twice, on entry and on
				// exit, so it passes (1 − alpha) squared. For example, one shell with alpha 0.5
				// transmits 0.25, giving an opacity of 0.75.
				double pass = 1.0D - shell.alpha();
				transmitted *= pass * pass;
			}
			result[i] = (float) (1.0D - transmitted);
		}
		return result;
	}

	private static float[] readTextureAlphas(JsonArray textures) {
		require(textures != null && !textures.isEmpty(), "黑洞原模型没有贴图");
		float[] alphas = new float[textures.size()];
		for (int i = 0; i < textures.size(); i++) {
			String source = text(textures.get(i).getAsJsonObject(), "source");
			int marker = source.indexOf(BASE64_MARKER);
			require(marker >= 0, "第 " + i + " 张贴图不是内嵌 base64 数据");
			// The MIME decoder tolerates line breaks inside the embedded data.
			byte[] png = Base64.getMimeDecoder().decode(source.substring(marker + BASE64_MARKER.length()));
			alphas[i] = firstPixelAlpha(png);
		}
		return alphas;
	}

	/** 实现 PNG 的 chunk/zlib/Paeth 子集，只读取第一个像素的 alpha。 */
	private static float firstPixelAlpha(byte[] png) {
		require(png.length > 8 && (png[0] & 0xFF) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G', "贴图不是 PNG");
		int width = 0, height = 0, depth = 0, colorType = 0;
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, which is
		// skipped over.
		for (int position = 8; position + 8 <= png.length;) {
			int length = readInt(png, position);
			String type = new String(png, position + 4, 4, StandardCharsets.ISO_8859_1);
			int start = position + 8;
			require(length >= 0 && start + length + 4 <= png.length, "PNG 数据块越界");
			if ("IHDR".equals(type)) {
				width = readInt(png, start);
				height = readInt(png, start + 4);
				depth = png[start + 8] & 0xFF;
				colorType = png[start + 9] & 0xFF;
			} else if ("IDAT".equals(type)) compressed.write(png, start, length);
			position = start + length + 4;
		}
		// Channel counts follow the PNG colour types: grey 1, RGB 3, grey+alpha 2, RGBA 4; any
		// other type throws.
		int channels = switch (colorType) { case 0 -> 1; case 2 -> 3; case 4 -> 2; case 6 -> 4; default -> throw new IllegalStateException("不支持的 PNG 颜色类型：" + colorType); };
		// Only 8-bit samples are accepted, so each channel is exactly one byte.
		require(depth == 8, "不支持的 PNG 位深：" + depth);
		require(width > 0 && height > 0, "PNG 尺寸无效");

		int stride = width * channels;
		// Each scanline is preceded by one filter byte. Example: a 2×2 RGBA image has stride 8 and
		// needs 18 bytes.
		byte[] raw = inflate(compressed.toByteArray(), height * (stride + 1));
		// The row above the first line is all zeros, as the filters expect.
		byte[] previous = new byte[stride];
		byte[] current = new byte[stride];
		for (int y = 0; y < height; y++) {
			int offset = y * (stride + 1);
			System.arraycopy(raw, offset + 1, current, 0, stride);
			unfilter(raw[offset] & 0xFF, current, previous, channels, stride);
			// It returns after the first row: alpha is byte 1 for grey+alpha and byte 3 for RGBA.
			if (y == 0) return switch (colorType) {
				case 4 -> (current[1] & 0xFF) / 255.0F;
				case 6 -> (current[3] & 0xFF) / 255.0F;
				default -> 1.0F; // 无 alpha 通道时视为完全不透明
			};
			// The buffers are swapped so that the row just decoded serves as the previous row for
			// the next filter.
			byte[] swap = previous;
			previous = current;
			current = swap;
		}
		throw new IllegalStateException("PNG 没有像素数据");
	}

	private static void unfilter(int filter, byte[] line, byte[] previous, int channels, int stride) {
		switch (filter) {
			case 0 -> { }
			// Sub filter: adds the byte one pixel to the left; byte addition wraps mod 256.
			case 1 -> { for (int i = channels; i < stride; i++) line[i] += line[i - channels]; }
			case 2 -> { for (int i = 0; i < stride; i++) line[i] += previous[i]; }
			case 3 -> {
				for (int i = 0; i < stride; i++) {
					int left = i >= channels ? line[i - channels] & 0xFF : 0;
					// Average filter: adds the floor of the unsigned mean of left and up.
					line[i] += (left + (previous[i] & 0xFF)) >> 1;
				}
			}
			case 4 -> {
				for (int i = 0; i < stride; i++) {
					int left = i >= channels ? line[i - channels] & 0xFF : 0;
					int up = previous[i] & 0xFF;
					int upLeft = i >= channels ? previous[i - channels] & 0xFF : 0;
					int estimate = left + up - upLeft;
					int toLeft = Math.abs(estimate - left), toUp = Math.abs(estimate - up), toUpLeft = Math.abs(estimate - upLeft);
					// Paeth filter: picks whichever of left, up and up-left is closest to the
					// estimate, with ties resolved in that order.
					line[i] += toLeft <= toUp && toLeft <= toUpLeft ? left : toUp <= toUpLeft ? up : upLeft;
				}
			}
			default -> throw new IllegalStateException("不支持的 PNG 行滤波：" + filter);
		}
	}

	private static byte[] inflate(byte[] data, int expected) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			byte[] out = new byte[expected];
			int total = 0;
			while (total < expected && !inflater.finished()) {
				int written = inflater.inflate(out, total, expected - total);
				// Stops if the inflater wants more input or a dictionary without producing bytes,
				// to avoid looping forever.
				if (written == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
				total += written;
			}
			// A stream that ends early leaves total short and fails here.
			require(total == expected, "PNG 像素数据不完整");
			return out;
		} catch (DataFormatException e) {
			throw new IllegalStateException("PNG 压缩数据损坏", e);
		} finally {
			// Releases the inflater's native resources on every path.
			inflater.end();
		}
	}

	private static int readInt(byte[] data, int offset) {
		// Reads a big-endian 32-bit integer, as PNG stores them.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	private static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		// A missing or JSON-null value becomes an empty string instead of null.
		return value != null && !value.isJsonNull() ? value.getAsString() : "";
	}

	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
