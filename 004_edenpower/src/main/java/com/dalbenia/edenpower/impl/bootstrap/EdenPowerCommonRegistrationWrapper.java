/*
 * Collects professions from the public API, converts each into the internal identity form, and
 * holds them until installIdentities runs. That method builds the built-in identities, appends the
 * collected professions and installs the combined list, then nulls the list so later profession
 * registrations throw. Skills bypass this and go straight to the built-in definitions. Both
 * profession methods synchronize on the wrapper, so a registration cannot interleave with the
 * install.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.api.interfaces.IEdenPowerCommonRegistration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityBonus;
import com.dalbenia.edenpower.impl.identity.IdentityJournalSource;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityXpSource;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 通用注册包装类
 * 作用：技能交给内置定义（冻结前），职业在身份目录冻结时排在内置身份之后
 */
public class EdenPowerCommonRegistrationWrapper implements IEdenPowerCommonRegistration {
    /** Null once the identity registry is installed. */
    private List<Identity> professions = new ArrayList<>();

    @Override
    public void registerSkill(@NotNull SkillPrefab prefab) {
        BuiltinDefinitions.registerAbility(prefab);
    }

    @Override
    public synchronized void registerProfession(@NotNull com.dalbenia.edenpower.api.model.Identity profession) {
        // A null list means installIdentities has already run.
        if (professions == null) throw new IllegalStateException("身份目录已冻结");
        var passive = profession.getPassive();
        // Only the icon stack's item is kept. Bonus sources and the passive's journal source cross
        // over by enum constant name, so valueOf throws if the internal enum has no constant of
        // that name. A null passive stays null.
        professions.add(new Identity(profession.getId(), profession.iconStack().getItem(),
                profession.getDisplayName(), profession.getDescription(),
                profession.getBonuses().stream().map(bonus -> new IdentityBonus(
                        IdentityXpSource.valueOf(bonus.source().name()), bonus.amount())).toList(),
                passive == null ? null : new IdentityPassive(passive.journalId(),
                        IdentityJournalSource.valueOf(passive.journalSource().name()), passive.nameKey(),
                        passive.descriptionKey(), passive.step(), passive.maxBonus(),
                        passive.discoveryXp(), passive.entryStep())));
    }

    /** Installs the built-in identities followed by the registered professions, once. */
    public synchronized void installIdentities() {
        // Built-ins first, so professions always follow them in the installed order.
        List<Identity> all = new ArrayList<>(IdentityDefinitions.buildAll());
        all.addAll(professions);
        professions = null;
        IdentityRegistry.install(all);
    }
}
