/*
 * Reloads the benefit definition JSON files, checks each one against the scroll catalog, and
 * publishes the result as one immutable Snapshot through a volatile static field. The snapshot
 * also carries the reward pools from BenefitPools. Readers call current() and get either the
 * newest fully validated snapshot or the one before it, because any failure during apply only logs
 * and leaves the field unchanged. Each successful publish raises generation by one, and clear()
 * resets it to 0 with no definitions and empty pools.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.LoggerFactory;

public final class BenefitDefinitions extends SimpleJsonResourceReloadListener {
    /**
     * hash is the hex SHA-256 of a canonical string built in apply, so equal inputs always give
     * the same hash.
     */
    public record Definition(boolean enabled, String hash) {}

    public record Snapshot(long generation, Map<String, Definition> definitions, BenefitPools.Snapshot pools) {
        public Snapshot(long generation, Map<String, Definition> definitions) {
            this(generation, definitions, BenefitPools.Snapshot.empty());
        }

        public Snapshot {
            // Map.copyOf makes the map unmodifiable and throws on null keys or values.
            definitions = Map.copyOf(definitions);
        }

        /**
         * An id with no definition counts as disabled rather than failing.
         */
        public boolean enabled(String id) {
            Definition value = definitions.get(id);
            return value != null && value.enabled();
        }
    }

    /**
     * volatile makes a snapshot assigned on the reload thread visible to readers, who always see a
     * whole snapshot.
     */
    private static volatile Snapshot current = new Snapshot(0L, Map.of());

    public BenefitDefinitions() {
        super(new Gson(), "identity_benefits/definitions");
    }

    public static void clear() {
        current = new Snapshot(0L, Map.of());
    }

    public static Snapshot current() {
        return current;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        try {
            // Definitions are collected here first, so nothing is published until every file and
            // the pools have passed.
            Map<String, Definition> candidate = new HashMap<>();
            for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
                JsonObject json = entry.getValue().getAsJsonObject();
                // The key set must match these four names exactly, so one extra or missing key
                // rejects the entire reload.
                if (!json.keySet().equals(Set.of("schema", "identity", "enabled", "scroll"))) {
                    throw new IllegalArgumentException("福利定义字段错误：" + entry.getKey());
                }
                // schema must be a JSON number that reads back as "1", so the string "1" fails the
                // isNumber test.
                if (!json.get("schema").isJsonPrimitive()
                        || !json.getAsJsonPrimitive("schema").isNumber()
                        || !json.get("schema").getAsString().equals("1")
                        || !json.getAsJsonPrimitive("enabled").isBoolean()
                        || !json.getAsJsonPrimitive("identity").isString()
                        || !json.getAsJsonPrimitive("scroll").isString()) {
                    throw new IllegalArgumentException("福利定义类型错误：" + entry.getKey());
                }
                String id = json.get("identity").getAsString();
                BenefitScrollCatalog.Entry scroll = BenefitScrollCatalog.find(id);
                // The scroll field must equal the catalog entry's item id in its string form.
                if (scroll == null || !json.get("scroll").getAsString().equals(scroll.itemId().toString())) {
                    throw new IllegalArgumentException("福利定义尚无对应实现或物品不匹配：" + id);
                }
                boolean enabled = json.get("enabled").getAsBoolean();
                // For example, id X enabled true hashes "schema=1;identity=X;enabled=true;scroll="
                // followed by the catalog item id.
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(("schema=1;identity=" + id + ";enabled=" + enabled
                                + ";scroll=" + scroll.itemId()).getBytes(StandardCharsets.UTF_8)));
                // putIfAbsent returns the earlier value, so a second file with the same identity
                // is rejected.
                if (candidate.putIfAbsent(id, new Definition(enabled, hash)) != null) {
                    throw new IllegalArgumentException("重复福利身份：" + id);
                }
            }
            // Set equality requires a definition for every catalog entry and allows none beyond
            // it.
            if (!candidate.keySet().equals(BenefitScrollCatalog.entries().keySet())) {
                throw new IllegalArgumentException("福利定义与已实现卷轴目录不完整匹配");
            }
            BenefitPools.Snapshot pools = BenefitPools.load(manager);
            // addExact throws on overflow, and that is caught below, so the old snapshot stays in
            // place.
            current = new Snapshot(Math.addExact(current.generation(), 1L), candidate, pools);
        } catch (Exception failure) {
            LoggerFactory.getLogger(BenefitDefinitions.class)
                    .error("职业福利配置未发布，保留上一有效版本", failure);
        }
    }
}
