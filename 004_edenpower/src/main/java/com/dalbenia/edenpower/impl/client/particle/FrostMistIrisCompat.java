/*
 * Reports whether an Iris shader pack is active. On the first call it looks up the IrisApi class
 * and its methods by reflection, then invokes the cached method on each call. Any failure yields
 * false: a missing class silently, other errors with a warning, and a failed invocation also
 * clears the cached method so later calls return false at once.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

/** 反射访问可选的 Iris，无需编译期依赖。 */
public final class FrostMistIrisCompat {

    private static Object api;
    private static Method shaderPackInUse;
    private static boolean initialized;

    public static boolean isShaderPackInUse() {
        if (!initialized) {
            // Set before the lookup, so a failed lookup is never retried.
            initialized = true;
            try {
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = type.getMethod("getInstance").invoke(null);
                shaderPackInUse = type.getMethod("isShaderPackInUse");
            } catch (ClassNotFoundException ignored) {
                // Iris 未安装。
            } catch (ReflectiveOperationException | LinkageError exception) {
                LogUtils.getLogger().warn("无法读取 Iris 光影状态，霜雾使用原有厚度参数", exception);
            }
        }
        if (shaderPackInUse == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(shaderPackInUse.invoke(api));
        } catch (ReflectiveOperationException | LinkageError exception) {
            shaderPackInUse = null;
            LogUtils.getLogger().warn("Iris 光影状态读取失败，霜雾使用原有厚度参数", exception);
            return false;
        }
    }

    private FrostMistIrisCompat() {}
}
