/*
 * Gives spell code access to a RuntimeScope stored as an attachment on the overworld. get resolves
 * the scope through getData, which creates it on first use. peek, drain and close touch only an
 * existing scope and return null or do nothing when it is absent. On a server, each of them first
 * checks that the caller is on the server thread.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.foundation.RuntimeScope;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;

/** 法术的服务器运行态，挂在主世界的附件上，只能在服务器线程访问。 */
public final class SpellRuntime {
    /**
     * Registered on SpellData.TYPES, alongside the spell attachment.
     */
    public static final Supplier<AttachmentType<RuntimeScope>> DATA = SpellData.TYPES.register(
        "spell_runtime", () -> AttachmentType.builder(RuntimeScope::new).build());

    private SpellRuntime() {}

    public static <T> T get(MinecraftServer server, RuntimeScope.Key<T> key) {
        if (server == null || !server.isSameThread()) throw new IllegalStateException("法术运行态必须在服务器线程");
        // getData creates the scope from RuntimeScope::new if the overworld has none yet.
        return ((RuntimeScope)server.overworld().getData(DATA)).get(key);
    }

    public static <T> T get(Entity entity, RuntimeScope.Key<T> key) {
        // A client-side entity throws here, whereas peek returns null for it.
        if (entity.level() instanceof ServerLevel level) return get(level.getServer(), key);
        throw new IllegalStateException("客户端不能读取法术服务器运行态");
    }

    /** 只读取已存在的运行态，不会创建新的运行态域。 */
    public static <T> T peek(MinecraftServer server, RuntimeScope.Key<T> key) {
        if (server == null || !server.isSameThread()) throw new IllegalStateException("法术运行态必须在服务器线程");
        ServerLevel world = server.overworld();
        if (world == null) return null;
        RuntimeScope scope = world.getExistingDataOrNull(DATA);
        return scope == null ? null : scope.peek(key);
    }

    /** 客户端实体没有服务器运行态，返回 null。 */
    public static <T> T peek(Entity entity, RuntimeScope.Key<T> key) {
        return entity.level() instanceof ServerLevel level ? peek(level.getServer(), key) : null;
    }

    /** 排空不会创建运行态域。 */
    public static void drain(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("法术排空必须在服务器线程");
        ServerLevel world = server.overworld();
        if (world == null) return;
        RuntimeScope scope = world.getExistingDataOrNull(DATA);
        if (scope != null) scope.drain();
    }

    /** 只关闭已存在的运行态。 */
    public static void close(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("法术关闭必须在服务器线程");
        ServerLevel world = server.overworld();
        if (world == null) return;
        RuntimeScope scope = world.getExistingDataOrNull(DATA);
        if (scope != null) scope.close();
    }

    /**
     * Calling it initializes this class, which runs the static DATA registration onto
     * SpellData.TYPES.
     */
    public static void register() {}
}
