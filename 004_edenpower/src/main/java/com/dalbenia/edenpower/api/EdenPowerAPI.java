/*
 * Static facade between the engine and other mods. The engine binds four manager implementations
 * through the internal register hooks, and sp, level, skills and client return them, throwing
 * until each one is bound. Skill and profession registrations made before the common registration
 * is bound are queued, then replayed in call order when registerCommonRegistration runs; later
 * calls go straight through. Water-walking gates are a separate thread-safe list, and
 * isWaterWalkingBlocked checks it.
 */
package com.dalbenia.edenpower.api;

import com.dalbenia.edenpower.api.interfaces.IClientDataManager;
import com.dalbenia.edenpower.api.interfaces.IEdenPowerCommonRegistration;
import com.dalbenia.edenpower.api.interfaces.ILevelManager;
import com.dalbenia.edenpower.api.interfaces.ISkillManager;
import com.dalbenia.edenpower.api.interfaces.ISpManager;
import com.dalbenia.edenpower.api.interfaces.IWaterWalkingGate;
import com.dalbenia.edenpower.api.model.Identity;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Eden Power API 的核心静态门面类。
 * <p>
 * 绑定各管理器实现的方法标记为 internal 的 ApiStatus，不应被开发者手动调用。
 * </p>
 */
public class EdenPowerAPI {
    // 由引擎绑定的各管理器实现
    private static ISpManager spManager;
    private static ILevelManager levelManager;
    private static ISkillManager skillManager;
    private static IClientDataManager clientDataManager;
    /**
     * Also serves as the bound flag: while null, registerSkill and registerProfession queue
     * instead of delegating.
     */
    private static IEdenPowerCommonRegistration commonRegistration;

    // 尚未吸纳的暂存列表
    private static final List<SkillPrefab> PENDING_SKILLS = new ArrayList<>();
    /**
     * Both queues are read and written only inside the synchronized methods, so the class lock
     * guards them. Insertion order is kept, so replay matches call order.
     */
    private static final List<Identity> PENDING_PROFESSIONS = new ArrayList<>();

    /**
     * 内部调用的 ISpManager 绑定钩子
     * @param manager 使用实现的 Sp 管理器实例
     */
    @ApiStatus.Internal
    public static void registerSpManager(ISpManager manager) { spManager = manager; }

    /**
     * 内部调用的 ILevelManager 绑定钩子
     * @param manager 使用实现的 Level 管理器实例
     */
    @ApiStatus.Internal
    public static void registerLevelManager(ILevelManager manager) { levelManager = manager; }

    /**
     * 内部调用的 ISkillManager 绑定钩子
     * @param manager 使用实现的 Skill 管理器实例
     */
    @ApiStatus.Internal
    public static void registerSkillManager(ISkillManager manager) { skillManager = manager; }

    /**
     * 内部调用的客户端数据管理器绑定钩子
     */
    @ApiStatus.Internal
    public static void registerPlayerCacheManager(IClientDataManager manager) { clientDataManager = manager; }

    /**
     * 内部加载过程调用的，为基础通用业务注册器输入持久对接体，并吸纳在等待界的所有定义。
     */
    @ApiStatus.Internal
    public static synchronized void registerCommonRegistration(@NotNull IEdenPowerCommonRegistration registration) {
        // The field is set before the queues are drained. Because registerSkill and
        // registerProfession take the same lock, a call from another thread waits until both loops
        // finish. Queued entries are therefore registered before any later direct call.
        commonRegistration = registration;
        // If a registerSkill call throws here, the loop stops and neither queue is cleared. The
        // registration is already bound, so later calls bypass the queues.
        for (SkillPrefab prefab : PENDING_SKILLS) registration.registerSkill(prefab);
        // Clearing means a second bind replaces the registration but has nothing left to replay.
        PENDING_SKILLS.clear();
        for (Identity profession : PENDING_PROFESSIONS) registration.registerProfession(profession);
        PENDING_PROFESSIONS.clear();
    }

    /**
     * 通用注册技能。
     * 如果注册器尚未绑定，会被推入暂存列表，绑定时再统一注册。
     */
    public static synchronized void registerSkill(@NotNull SkillPrefab prefab) {
        // For example, two registerSkill calls made before binding leave both prefabs queued. The
        // first registerCommonRegistration then registers them in that order.
        if (commonRegistration == null) {
            PENDING_SKILLS.add(prefab);
        } else {
            commonRegistration.registerSkill(prefab);
        }
    }

    /**
     * 通用注册职业。
     * 如果注册器尚未绑定，会被推入暂存列表，绑定时再统一注册。
     */
    public static synchronized void registerProfession(@NotNull Identity profession) {
        if (commonRegistration == null) {
            PENDING_PROFESSIONS.add(profession);
        } else {
            commonRegistration.registerProfession(profession);
        }
    }

    // ==========================================
    // Manager 获取器（未绑定时抛出 RuntimeException）
    // ==========================================

    public static ISpManager sp() { if (spManager == null) throwNotRegistered("SpManager"); return spManager; }
    /**
     * throwNotRegistered always throws, so each getter returns a value only once its manager is
     * bound and never returns null.
     */
    public static ILevelManager level() { if (levelManager == null) throwNotRegistered("LevelManager"); return levelManager; }
    public static ISkillManager skills() { if (skillManager == null) throwNotRegistered("SkillManager"); return skillManager; }
    public static IClientDataManager client() { if (clientDataManager == null) throwNotRegistered("ClientDataManager"); return clientDataManager; }

    // ==========================================
    // 水面行走门控
    // ==========================================

    private static final CopyOnWriteArrayList<IWaterWalkingGate> WATER_WALKING_GATES = new CopyOnWriteArrayList<>();

    /**
     * addIfAbsent compares with equals, so registering the same gate twice stores one entry. A
     * single unregister then removes it.
     */
    public static void registerWaterWalkingGate(@NotNull IWaterWalkingGate gate) {
        WATER_WALKING_GATES.addIfAbsent(gate);
    }

    /**
     * Does nothing if the gate was never registered.
     */
    public static void unregisterWaterWalkingGate(@NotNull IWaterWalkingGate gate) {
        WATER_WALKING_GATES.remove(gate);
    }

    /**
     * 任一已注册 gate 返回 true 即视为"水面行走被外部模块封锁"。
     */
    public static boolean isWaterWalkingBlocked(@NotNull Player player) {
        // The iteration works on a snapshot, so gates added or removed during a check do not
        // affect that pass. It stops at the first gate that blocks, and an empty list yields
        // false.
        for (IWaterWalkingGate gate : WATER_WALKING_GATES) {
            if (gate.blocksWaterWalking(player)) return true;
        }
        return false;
    }

    /**
     * Declared void, so each getter still needs its own return after the call; that return is
     * reached only when the field is non-null.
     */
    private static void throwNotRegistered(@NotNull String identifier) {
        throw new RuntimeException("EdenPowerAPI Error: " + identifier + " is not registered! Make sure Eden Power mod is properly loaded.");
    }
}
