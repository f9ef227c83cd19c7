/*
 * Reads lens tuning values from a JSON resource on each client resource reload and publishes them
 * as one immutable Values record through a volatile field. Render-thread readers therefore always
 * see either the whole old set or the whole new set. Each field is read with a fallback and
 * clamped to its own range.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalbenia.edenpower.impl.heal.HealRegistry;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** 透镜范围、强度和旋转由此 JSON 调参；缺失或非有限值时使用默认值，越界时截断到允许范围，读取失败时全部回退为默认值。 */
public final class BlackHoleVisualSettings implements ResourceManagerReloadListener {
    /**
     * Order matches Values: core ratio, lens extent, lens strength, rotation in degrees per
     * second, burst refraction, burst brightness.
     */
    private static final Values DEFAULTS = new Values(0.72F, 1.45F, 0.18F, 10.0F, 0.10F, 0.42F);
    public static final BlackHoleVisualSettings INSTANCE = new BlackHoleVisualSettings();
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "eden_power",
            "shaders/black_hole_settings.json"
    );

    private volatile Values values = DEFAULTS;

    private BlackHoleVisualSettings() {}

    public Values values() { return values; }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try (Reader reader = manager.openAsReader(RESOURCE)) {
            // A missing file, a parse error or a non-numeric field throws and is caught below; the
            // whole set is then replaced with defaults rather than keeping the earlier values.
            JsonObject json = new Gson().fromJson(reader, JsonObject.class);
            values = new Values(
                    number(json, "core_ratio", DEFAULTS.coreRatio(), 0.1F, 0.95F),
                    number(json, "lens_extent", DEFAULTS.lensExtent(), 1.05F, 2.0F),
                    number(json, "lens_strength", DEFAULTS.lensStrength(), 0.0F, 0.5F),
                    number(json, "lens_rotation_degrees_per_second", DEFAULTS.lensRotationDegreesPerSecond(), 0.0F, 60.0F),
                    number(json, "burst_refraction", DEFAULTS.burstRefraction(), 0.0F, 0.30F),
                    number(json, "burst_brightness", DEFAULTS.burstBrightness(), 0.0F, 1.0F)
            );
        } catch (IOException | RuntimeException exception) {
            values = DEFAULTS;
            HealRegistry.LOGGER.warn("黑洞视觉参数读取失败，使用默认值：{}", RESOURCE, exception);
        }
    }

    /**
     * A missing key or a NaN or infinite value gives the fallback, and anything else is clamped:
     * lens_extent 3.0 becomes 2.0, and 1.0 becomes 1.05.
     */
    private static float number(JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }


    public record Values(float coreRatio, float lensExtent, float lensStrength,
                         float lensRotationDegreesPerSecond, float burstRefraction, float burstBrightness) {
    }
}
