/*
 * Assembles the full list of active spell definitions and hands it to the registry. definitions
 * builds one implementation for each hand-written spell and each imported spec, pairs them by id
 * with the preset list through pair, then appends three heal definitions that skip pairing.
 * registerDefaults passes the result to ActiveSkillRegistry.registerAll, and any mismatch found by
 * pair throws before registerAll is reached.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.heal.AtomicDisintegrationSpell;
import com.dalbenia.edenpower.impl.heal.HealingWaveSpell;
import com.dalbenia.edenpower.impl.heal.TornadoSpell;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spellport.ImportedActiveSkill;
import com.dalbenia.edenpower.impl.spellport.ImportedSkillSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 构建全部主动法术定义的入口；实现类由此处包装成 {@link SpellDefinition}。
 */
// 法术定义总清单；每个法术一行
public final class ActiveSkills {

    private ActiveSkills() {
    }

    /** 注册全部已实现的主动法术。 */
    public static void registerDefaults() {
        ActiveSkillRegistry.registerAll(definitions());
    }

    /** 全部主动法术定义（含成长数据）——注册表以此为准，预设与数据缺一即拒载。 */
    public static List<SpellDefinition> definitions() {
        // A mutable list so the imported skills can be appended; this order decides the order of
        // the paired definitions.
        var implementations = new ArrayList<ActiveSkill>(List.of(
                new FireballActiveSkill(),
                new FrostArrowActiveSkill(),
                new LightningStrikeActiveSkill(),
                new MeteorStrikeActiveSkill(),
                new AerialSlamActiveSkill(),
                new ShockActiveSkill(),
                new PechCurseActiveSkill(),
                new EarthShockActiveSkill(),
                new EldritchOrbActiveSkill(),
                new RiftPierceActiveSkill(),
                new DomainCollapseActiveSkill(),
                new SolarTorrentActiveSkill(),
                new MountainStompActiveSkill(),
                new PhasingActiveSkill(),
                new SoulSplitActiveSkill(),
                new PhantomScytheActiveSkill(),
                new WaterConjurationActiveSkill()
        ));
        for (var spec : ImportedSkillSpec.values()) {
            implementations.add(new ImportedActiveSkill(spec));
        }
        // The three definitions added after this line are never checked against the presets, so
        // pair does not test their ids for clashes.
        var definitions = new ArrayList<>(pair(SpellPresets.getActiveSkills(), implementations));
        definitions.add(AtomicDisintegrationSpell.definition());
        definitions.add(HealingWaveSpell.definition());
        definitions.add(TornadoSpell.definition());
        return List.copyOf(definitions);
    }

    /** 预设与实现必须按 id 一一严格配对——定义漏实现、实现没定义、id 撞车一律拒载。 */
    static List<SpellDefinition> pair(List<SkillPrefab> prefabs, List<ActiveSkill> implementations) {
        // Insertion-ordered map of unclaimed presets; for a second preset with an id already
        // present, putIfAbsent returns the first one and the method throws.
        var remaining = new LinkedHashMap<String, SkillPrefab>();
        for (var prefab : prefabs) {
            if (remaining.putIfAbsent(prefab.id(), prefab) != null) {
                throw new IllegalArgumentException("法术预设重复：" + prefab.id());
            }
        }
        var definitions = new ArrayList<SpellDefinition>();
        for (var implementation : implementations) {
            // Removing claims the preset, so a second implementation with the same id finds null
            // and is rejected like one with no preset.
            var prefab = remaining.remove(implementation.id());
            if (prefab == null) {
                throw new IllegalArgumentException("法术实现重复或缺少定义：" + implementation.id());
            }
            // Only water conjuration gets the longer constructor with an unlock key and three more
            // fixed arguments; every other implementation uses the two-argument form.
            if (implementation instanceof WaterConjurationActiveSkill) {
                definitions.add(new SpellDefinition(prefab, implementation,
                        "skill.eden_power.water_conjuration.unlock",
                        1, false, ""));
            } else {
                definitions.add(new SpellDefinition(prefab, implementation));
            }
        }
        // Anything left was never claimed; e.g. presets a and b with only a implemented throws
        // naming [b].
        if (!remaining.isEmpty()) {
            throw new IllegalArgumentException("法术定义缺少实现：" + remaining.keySet());
        }
        return List.copyOf(definitions);
    }

}
