/*
 * Keeps a zoom factor per entity type for the previews, adjusted in scroll steps and stored as
 * text through a pluggable Persistence. Data is loaded lazily on first read into a map that holds
 * only non-default values. The whole map is written back after a half-second debounce when
 * flushPendingUserScale is polled, or at once on an explicit flush, a storage switch or the end of
 * a session. Switching storage or ending a session empties the map, so the next read loads it
 * again.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * 按实体类型保存的预览用户缩放，通过 {@link Persistence} 读写。
 */
public final class EntityPreviewScale {

    /** 用户缩放的范围与步长。 */
    public static final float USER_SCALE_MIN = 0.5f;
    public static final float USER_SCALE_MAX = 2.0f;
    public static final float USER_SCALE_STEP = 0.1f;

    /**
     * 用户缩放覆盖；值为 1 的类型不存储。
     */
    private final Map<EntityType<?>, Float> USER_SCALE = new HashMap<>();

    /** 缩放数据的存储接口。 */
    public interface Persistence {
        /** 读取完整的文本数据。 */
        String load();
        /** 写入完整的文本数据。 */
        void save(String raw);

        /**
         * 存储会话结束时调用；默认不做任何事。
         */
        default void endSession() {}

        /** 不读写任何数据的空实现。 */
        Persistence NONE = new Persistence() {
            @Override public String load() { return ""; }
            @Override public void save(String raw) {}
        };
    }

    /** 调整后延迟写入的时间（纳秒）。 */
    private static final long USER_SCALE_PERSIST_DELAY_NANOS = 500_000_000L;

    /**
     * Starts as NONE, so until installPersistence is called nothing is saved.
     */
    private Persistence persistence = Persistence.NONE;
    private boolean userScaleLoaded;
    private boolean userScalePersistPending;
    /**
     * A System.nanoTime deadline that is only compared with later nanoTime readings.
     */
    private long userScalePersistDueNanos;

    /** 切换存储。 */
    public void installPersistence(Persistence persistence) {
        // 先把待写数据写入旧存储，再切换并在下次使用时从新存储加载。
        flushPendingUserScaleNow();
        this.persistence.endSession();
        // A null argument is rejected only after the old storage has already been flushed and
        // ended.
        this.persistence = Objects.requireNonNull(persistence);
        USER_SCALE.clear();
        userScaleLoaded = false;
    }

    /**
     * 实体类型的用户缩放。
     * 无覆盖或类型为 null 时为 1f。
     */
    public float userScale(@Nullable EntityType<?> type) {
        // Loading happens even for a null type, so the first call of any kind triggers it.
        ensureUserScaleLoaded();
        if (type == null) return 1f;
        return USER_SCALE.getOrDefault(type, 1f);
    }

    /**
     * 按滚轮方向把缩放调整一个 {@link #USER_SCALE_STEP}。
     * 缩放有变化时返回 true，并安排延迟写入。
     */
    public boolean adjustUserScale(@Nullable EntityType<?> type, double scrollDelta) {
        if (type == null || scrollDelta == 0D) return false;
        float current = userScale(type);
        float next = current + (scrollDelta > 0D ? USER_SCALE_STEP : -USER_SCALE_STEP);
        // 消除浮点误差后再限制范围。
        next = Math.round(next * 10.0f) / 10.0f;
        next = Math.max(USER_SCALE_MIN, Math.min(USER_SCALE_MAX, next));
        if (next == current) return false;
        if (next == 1f) {
            // 1 倍即默认值，不存储。
            USER_SCALE.remove(type);
        } else {
            USER_SCALE.put(type, next);
        }
        // Each change moves the deadline to 500 ms after the latest adjustment, so a burst of
        // scrolling results in one save.
        userScalePersistPending = true;
        userScalePersistDueNanos = System.nanoTime() + USER_SCALE_PERSIST_DELAY_NANOS;
        return true;
    }

    /** 首次使用时从存储加载一次；格式为逗号分隔的 id=value。 */
    private void ensureUserScaleLoaded() {
        if (userScaleLoaded) return;
        userScaleLoaded = true;
        try {
            String raw = persistence.load();
            if (raw == null || raw.isBlank()) return;
            // Example input: minecraft:pig=1.5,minecraft:cow=0.7. Parts with no key before '=', an
            // unparsable id or an unknown type are skipped.
            for (String part : raw.split(",")) {
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                ResourceLocation id = ResourceLocation.tryParse(part.substring(0, eq).trim());
                if (id == null) continue;
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
                if (type == null) continue;  // 未知类型跳过
                float value;
                try { value = Float.parseFloat(part.substring(eq + 1).trim()); }
                catch (NumberFormatException ignored) { continue; }
                // Stored values outside 0.5–2.0 are clamped rather than rejected, and a value of 1
                // is dropped to keep the no-default rule.
                value = Math.max(USER_SCALE_MIN, Math.min(USER_SCALE_MAX, value));
                if (value != 1f) USER_SCALE.put(type, value);
            }
        } catch (Throwable ignored) {
            // 读取失败时保留已加载的部分。
        }
    }

    /** 延迟时间已到时写入待写数据。 */
    public void flushPendingUserScale() {
        if (userScalePersistPending && System.nanoTime() >= userScalePersistDueNanos) {
            flushPendingUserScaleNow();
        }
    }

    /** 立即写入待写数据。 */
    public void flushPendingUserScaleNow() {
        if (!userScalePersistPending) return;
        // Cleared before saving, so nothing stays pending even if the save throws.
        userScalePersistPending = false;
        // Serializes the entire map in HashMap iteration order, so each save replaces all
        // previously stored data.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<EntityType<?>, Float> entry : USER_SCALE.entrySet()) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entry.getKey());
            if (id == null) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(id).append('=').append(entry.getValue());
        }
        try {
            persistence.save(builder.toString());
        } catch (Throwable ignored) {
            // 写入失败时忽略。
        }
    }

    /** 写入待写数据，结束存储会话并清空缓存。 */
    public void endSession() {
        flushPendingUserScaleNow();
        persistence.endSession();
        USER_SCALE.clear();
        userScaleLoaded = false;
    }
}
