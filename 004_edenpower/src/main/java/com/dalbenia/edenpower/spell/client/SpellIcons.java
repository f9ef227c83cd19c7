/*
 * Finds the icon texture for a spell id, using the default tooltip icon when the id has no
 * definition or the cache cannot resolve the icon.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;
import com.dalbenia.edenpower.impl.client.tooltips.TooltipDrawing;
import com.dalbenia.edenpower.impl.core.skill.SkillView;

import net.minecraft.resources.ResourceLocation;

public final class SpellIcons {
    private SpellIcons() {
    }

    public static ResourceLocation resolve(String id) {
        SkillView skill = SpellPageViews.views().definition(id);
        return skill == null ? TooltipDrawing.DEFAULT_ICON : SkillIconCache.SHARED.resolve(skill.getIcon(), TooltipDrawing.DEFAULT_ICON);
    }
}
