/*
 * Forwards received pet messages to client handler classes by name through reflection, so this
 * class has no direct link to client code. A missing handler class is ignored; any other
 * reflective or linkage failure becomes an IllegalStateException naming the class and method.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.network.SPetDetailPayload;
import com.dalbenia.edenpower.network.SPetMountArrivalPayload;
import com.dalbenia.edenpower.network.SPetPayload;

import java.util.List;
import java.util.UUID;

/**
 * 把收到的宠物消息转交给客户端处理器。
 *
 * <p>
 * 处理器按类名反射调用，类只在真正调用时才解析；找不到类时（如服务端）直接忽略。
 */
public final class PetClientDispatch {
    private PetClientDispatch() {
    }

    /** 按名反射调用客户端处理器的静态方法。 */
    private static void call(String owner, String method, Class<?>[] signature, Object... arguments) {
        try {
            // The handler must be a public static method with exactly this signature. Exceptions
            // thrown inside the handler arrive as InvocationTargetException and are wrapped too.
            Class.forName(owner).getMethod(method, signature).invoke(null, arguments);
        } catch (ClassNotFoundException ignored) {
            // 没有客户端类时忽略。
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("宠物客户端处理器加载失败：" + owner + "#" + method, failure);
        }
    }

    public static void payload(SPetPayload payload) {
        call("com.dalbenia.edenpower.pet.client.PetClient", "receive", new Class<?>[]{SPetPayload.class}, payload);
    }

    public static void details(SPetDetailPayload payload) {
        call("com.dalbenia.edenpower.pet.client.PetDetailClient", "receive", new Class<?>[]{SPetDetailPayload.class}, payload);
    }

    public static void wheel(List<String> slots, int acknowledged) {
        // Integer.TYPE matches a primitive int parameter; invoke unboxes acknowledged for it.
        call("com.dalbenia.edenpower.pet.client.PetWheelLoadout", "applySnapshot", new Class<?>[]{List.class, Integer.TYPE}, slots, acknowledged);
    }

    public static void invalidate(UUID id, boolean appearance, boolean roster) {
        // The boolean flags are boxed for invoke and unboxed to match the primitive parameters.
        call("com.dalbenia.edenpower.pet.client.PetClientMessages", "invalidate", new Class<?>[]{UUID.class, boolean.class, boolean.class}, id, appearance, roster);
    }

    public static void arrival(SPetMountArrivalPayload payload) {
        call("com.dalbenia.edenpower.pet.client.PetMountArrivalClient", "receive", new Class<?>[]{SPetMountArrivalPayload.class}, payload);
    }
}
