/*
 * Decides once, when the class loads, whether the Eden Storage pickup filter can be used, and only
 * then reaches the separate hook class for a per-player rejecter. A linkage or runtime failure
 * from the hook switches the link off for the rest of the run; from then on callers get null,
 * meaning no filtering.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.edenpower.Edenpower;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * 与 Eden Storage 的可选联动入口。
 *
 * <p>PRESENT 要求 API 类可加载且模组已加载；真正桥接类仅在 PRESENT 为真后加载，避免 Eden Storage 缺失时触发类解析。
 * 桥接一旦因不兼容失败即永久关闭联动。
 */
public final class EdenStorageCompat {
    private static final boolean PRESENT;

    private static volatile boolean disabled;

    static {
        boolean present;
        try {
            // Passing false looks the API class up without running its initializer.
            Class.forName("com.dalbenia.eden.storage.api.EdenStorageApi", false, EdenStorageCompat.class.getClassLoader());
            present = ModList.get().isLoaded("eden_storage");
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            present = false;
        }
        PRESENT = present;
    }

    private EdenStorageCompat() {
    }

    public static boolean present() {
        return PRESENT;
    }

    /**
     * @return 玩家禁入集合；未安装、已失败降级或该玩家无规则时为 null（吸附不受任何限制）
     */
    public static ItemRejecter rejecter(ServerPlayer player) {
        if (!PRESENT || disabled || player == null) {
            return null;
        }
        try {
            return EdenStorageHook.rejecter(player);
        } catch (LinkageError | RuntimeException failure) {
            disabled = true;
            Edenpower.LOGGER.warn("伊甸存储 API 不兼容，已关闭磁吸过滤联动；基础磁吸继续运行", failure);
            return null;
        }
    }
}
