package com.dalbenia.edenpower.impl.client.wrappers;

import com.dalbenia.edenpower.api.client.TabRegistration;
import com.dalbenia.edenpower.api.interfaces.IEdenPowerClientRegistration;
import com.dalbenia.edenpower.api.records.SortType;
import com.dalbenia.edenpower.impl.client.tools.SortingTools;
import com.dalbenia.edenpower.impl.client.tools.TabRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端注册包装类
 * 作用：将标签与排序类型的注册转交给对应的客户端注册表
 */
public class EdenPowerClientRegistrationWrapper implements IEdenPowerClientRegistration {
    /**
     * Both methods only forward to static client registries, so this wrapper keeps no state and
     * any instance behaves the same.
     */
    @Override
    public void registerTab(@NotNull TabRegistration tab) {
        TabRegistry.register(tab);
    }

    @Override
    public void registerSortingType(@NotNull SortType sortingType) {
        SortingTools.registerSortingType(sortingType);
    }
}
