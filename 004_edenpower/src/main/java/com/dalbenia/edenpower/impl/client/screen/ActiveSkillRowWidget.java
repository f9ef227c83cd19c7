/*
 * Draws one half-width list row for an active skill: its icon, localized name, an info line with
 * level, proficiency or lock state and cooldown, and a star that toggles the skill's spell-wheel
 * binding. Card state and actions come from the ActiveSkillWidget built for the same skill. When
 * the row is hovered, renderDocked fills the dock with that skill's details.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.models.AbstractRowWidget;
import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.spell.ActiveSkillProficiency;
import com.dalbenia.edenpower.spell.client.SpellClientLevels;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;
import com.dalbenia.edenpower.spell.client.SpellIcons;
import com.dalbenia.edenpower.spell.client.SpellPageHost;
import com.dalbenia.edenpower.spell.client.SpellPageViews;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ActiveSkillRowWidget<H extends SpellPageHost> extends AbstractRowWidget<H> {
    private final SkillView skill;
    private final ActiveSkillWidget actions;
    private final ResourceLocation icon;

    public ActiveSkillRowWidget(SkillView skill) {
        this.skill = skill;
        this.actions = new ActiveSkillWidget(skill);
        // The icon is resolved once at construction and reused on every frame.
        this.icon = SpellIcons.resolve(skill.getID());
    }

    public ActiveSkillWidget card() {
        return actions;
    }

    @Override
    public String cardKey() {
        return actions.cardKey();
    }

    @Override
    public String sortName() {
        // Sorting uses the translated text, not the translation key.
        return Component.translatable(skill.getDisplayName()).getString();
    }

    @Override
    public int rowWidth() {
        // Integer division: two rows share the width of three columns after a 4-pixel gap.
        return (CustomScrollView.widthForColumns(3) - 4) / 2;
    }

    private int starX() {
        // The 7-pixel star starts 9 pixels from the right edge, leaving a 2-pixel margin.
        return x + rowWidth() - 9;
    }

    @Override
    public boolean isOverRowButton(int mx, int my) {
        return isOverButton(mx, my, starX(), y + 1, 7);
    }

    @Override
    public void render(GuiGraphics gui, int x, int y, int mx, int my, float tick) {
        setPos(x, y);
        // A row counts as selected when its card key is present in the wheel loadout.
        boolean selected = SpellWheelLoadout.indexOf(cardKey()) >= 0;
        drawRowPlate(gui, isMouseOver(mx, my), selected);
        gui.blit(icon, x + 3, iconTop(), 8, 8, 0f, 0f, 64, 64, 64, 64);
        Font font = Minecraft.getInstance().font;
        int level = SpellClientLevels.level(cardKey());
        drawTitleAndDivider(gui, font, sortName(), level > 0 ? 0xFFFFFFFF : 0xFFA79878, 0xFFE3D4AE);
        String info;
        if (level <= 0) {
            info = Component.translatable("gui.eden_power.spell_wheel.locked").getString();
        } else {
            // Clamping keeps a level above the skill's maximum showing as maxed: level 5 with
            // maximum 3 gives max 5.
            int max = Math.max(level, skill.getMaximumLevel());
            info = Component.translatable("gui.eden_power.level_abbrev", level).getString() + "  "
                    + (level >= max ? Component.translatable("gui.eden_power.active_skill.card_maxed").getString()
                    : SpellProjection.proficiency(cardKey()) + "/" + ActiveSkillProficiency.requirement(level, max));
            int remain = SpellCooldowns.getRemainingTicks(cardKey());
            if (remain > 0) {
                // Ticks are divided by 20 to get seconds, so 30 ticks shows "1.5s". Locale.ROOT
                // keeps the decimal point as a period.
                info += "  " + String.format(Locale.ROOT, "%.1fs", remain / 20f);
            }
        }
        // The info text is bounded 3 pixels left of the star so the two do not overlap.
        drawInfo(gui, font, info, starX() - 3, 0.5f, 0xFFA79878);
        HdIcons.star(gui, starX(), y + 1, 7, selected,
                selected || isOverRowButton(mx, my) ? 0xFFD6AD55 : 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click that lands on the star and inside the row toggles the binding.
        if (button == 0 && isMouseOver((int) mx, (int) my) && isOverRowButton((int) mx, (int) my)) {
            actions.toggleWheelBinding();
            return true;
        }
        return false;
    }

    @Override
    public boolean renderDocked(H host, GuiGraphics gui, int left, int top,
                                int width, int height, int mx, int my) {
        // Returns false when not hovered, so the host can offer the dock to another row.
        if (!isMouseOver(mx, my)) {
            return false;
        }
        SpellPageViews.views().details(gui, host.font(), skill,
                actions.actionLines(isOverRowButton(mx, my)), left, top, width, height);
        return true;
    }
}
