/*
 * Chooses the chant timeline for frost skills: skills that use the dragon chant style take the
 * resource-based dragon motion if it loaded, and otherwise the base class sampling.
 */
package com.dalbenia.edenpower.impl.client.animation;

/** 寒冰技能姿态选择器；使用龙吟吟唱的技能优先采用专属吟唱时间轴。 */
public final class FrostChantPose extends AbstractChantPose {
    @Override
    protected boolean accepts(String skillId) {
        return hasDedicatedMotion(skillId);
    }

    public static boolean hasDedicatedMotion(String skillId) {
        return ChantVisualStyle.usesDragonChant(skillId);
    }

    @Override
    protected FrostChantMotion.Frame sampleChantFrame(float progress, String skillId) {
        if (hasDedicatedMotion(skillId) && FrostDragonChantMotion.available()) {
            return FrostDragonChantMotion.sampleFrame(progress);
        }
        return super.sampleChantFrame(progress, skillId);
    }
}
