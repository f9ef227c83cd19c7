/*
 * Hooks into the optional firstperson mod through reflection. When that mod is loaded, a dynamic
 * proxy of its ActivationHandler is registered so it backs off whenever this mod draws its own
 * first-person pass. init runs once, lazily, from either public query and fills the flags and the
 * isRenderingPlayer handle.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.neoforged.fml.ModList;

/**
 * First-person Model（以下简称 firstperson）兼容层。
 *
 * <p>通过 Java 动态代理向 firstperson 的运行时接口注册激活处理器。
 * 若该模组未安装，本类不做任何操作。</p>
 */
public final class FirstPersonModelCompat {
    private static boolean initialized;
    private static boolean installed;
    private static boolean registered;
    private static Method rendering;

    /** 未安装 firstperson 或已成功注册时，才允许自身的第一人称绘制。 */
    public static boolean allowOwnPass() {
        init();
        // If firstperson is present but registration failed, the own pass is refused, avoiding a
        // body drawn twice.
        return !installed || registered;
    }

    private static void init() {
        if (initialized) {
            return;
        }
        // The flag is set before any work, so a failed hook is never retried.
        initialized = true;
        installed = ModList.get().isLoaded("firstperson");
        if (!installed) {
            return;
        }

        try {
            Class<?> api = Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI");
            Class<?> handler = Class.forName("dev.tr7zw.firstperson.api.ActivationHandler");
            Object proxy = Proxy.newProxyInstance(
                handler.getClassLoader(),
                new Class<?>[]{handler},
                (object, method, args) -> switch (method.getName()) {
                    // 自身绘制第一人称时让 firstperson 停止接管。
                    case "preventFirstperson" -> FirstPersonSpellRenderer.wantsOwnPass();
                    case "toString" -> "Eden Power 第一人称双臂兼容";
                    case "hashCode" -> System.identityHashCode(object);
                    case "equals" -> object == args[0];
                    default -> null;
                }
            );
            // The handle is stored before registering, so isExternalPass can still query
            // firstperson when registration itself fails.
            rendering = api.getMethod("isRenderingPlayer");
            api.getMethod("registerPlayerHandler", Object.class).invoke(null, proxy);
            registered = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            // 可选兼容接入失败时只记录警告，不中断客户端。
            Edenpower.LOGGER.warn("[第一人称双臂] 无法接入 First-person Model，保留其原有绘制，避免重复身体。", exception);
        }
    }

    /** 是否处于 firstperson 的玩家绘制过程中。 */
    public static boolean isExternalPass() {
        init();
        if (rendering == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals treats a null or non-Boolean result as false.
            return Boolean.TRUE.equals(rendering.invoke(null));
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    private FirstPersonModelCompat() {
    }
}
