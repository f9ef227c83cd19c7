/*
 * Client-side counterpart of the common registration queue. Tabs and sorting types registered
 * before the engine calls bind are held in two lists, then passed to the implementation in call
 * order during bind. After that, each call delegates directly. All three methods share the class
 * lock, so registrations from another thread cannot interleave with the flush.
 */
package com.dalbenia.edenpower.api.client;

import com.dalbenia.edenpower.api.interfaces.IEdenPowerClientRegistration;
import com.dalbenia.edenpower.api.records.SortType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * 客户端 API 门面。所有第三方插件的客户端注册都从这里入手。
 * <p>
 * 引擎通过 {@link #bind} 注入实现；在 bind 之前调用 {@link #registerTab} / {@link #registerSortingType}
 * 的注册会被推入 pending 队列，bind 时按顺序冲洗。
 * </p>
 */
public final class EdenPowerClientAPI {
    /**
     * Private constructor; the class is only a holder of static state.
     */
    private EdenPowerClientAPI() {}

    /**
     * Stays null until bind; the register methods test it to choose between queueing and
     * delegating.
     */
    private static IEdenPowerClientRegistration REGISTRATION;

    private static final List<TabRegistration> PENDING_TABS = new ArrayList<>();
    private static final List<SortType> PENDING_SORT_TYPES = new ArrayList<>();

    /** 引擎绑定实现，触发 pending 注册的冲洗。仅引擎内部调用。 */
    @ApiStatus.Internal
    public static synchronized void bind(@NotNull IEdenPowerClientRegistration impl) {
        REGISTRATION = impl;
        for (TabRegistration tab : PENDING_TABS) impl.registerTab(tab);
        // Cleared after the flush, so a later bind only swaps the implementation.
        PENDING_TABS.clear();
        for (SortType type : PENDING_SORT_TYPES) impl.registerSortingType(type);
        PENDING_SORT_TYPES.clear();
    }

    /** 注册主界面页签。若引擎尚未 bind，注册被推入 pending 队列。 */
    public static synchronized void registerTab(@NotNull TabRegistration tab) {
        if (REGISTRATION == null) PENDING_TABS.add(tab);
        else REGISTRATION.registerTab(tab);
    }

    /** 注册排序类型。若引擎尚未 bind，注册被推入 pending 队列。 */
    public static synchronized void registerSortingType(@NotNull SortType sortingType) {
        if (REGISTRATION == null) PENDING_SORT_TYPES.add(sortingType);
        else REGISTRATION.registerSortingType(sortingType);
    }
}
