/*
 * Common-side registration hook for adding skill definitions and professions, each passed as a
 * non-null object.
 */
package com.dalbenia.edenpower.api.interfaces;

import com.dalbenia.edenpower.api.model.Identity;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;

import org.jetbrains.annotations.NotNull;

public interface IEdenPowerCommonRegistration {

    void registerSkill(@NotNull SkillPrefab prefab);
    void registerProfession(@NotNull Identity profession);
}
