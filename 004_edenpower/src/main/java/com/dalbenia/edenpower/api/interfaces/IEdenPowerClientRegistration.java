/*
 * Client-side registration hook that accepts tab definitions and sorting types, each as a non-null
 * argument.
 */
package com.dalbenia.edenpower.api.interfaces;

import com.dalbenia.edenpower.api.client.TabRegistration;
import com.dalbenia.edenpower.api.records.SortType;

import org.jetbrains.annotations.NotNull;

public interface IEdenPowerClientRegistration {

    void registerTab(@NotNull TabRegistration prefab);
    void registerSortingType(@NotNull SortType sortType);
}
