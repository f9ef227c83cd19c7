/*
 * Builds the content of a skill's docked detail panel and hands it to DockPanel.renderAbility.
 * Each render reads the skill's context, enabled flag, left-shift state and text environment
 * revision. One cached SkillDockContent is reused while these and the skill's table and lists
 * still match; otherwise it is rebuilt. The content works out its text blocks once and keeps its
 * own fitted description for the last panel size. After drawing, that fit decides whether the
 * condition text was visible, and a visible condition is reported to the detail environment.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.mojang.blaze3d.platform.InputConstants;
import com.dalbenia.edenpower.impl.client.tools.LevelText;
import com.dalbenia.edenpower.impl.client.tools.SkillTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.StringTools;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.progression.SkillQueries;
import com.dalbenia.edenpower.progression.client.SkillDetailContributions;
import com.dalbenia.edenpower.progression.client.SkillDetailEnvironment;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * 技能详情在停靠式面板里的渲染。
 */
public final class DockedSkillTooltip {

    private DockedSkillTooltip() {
    }

    private static final Component TOGGLE_ON = Component.translatable("gui.eden_power.toggle.on");
    private static final Component TOGGLE_OFF = Component.translatable("gui.eden_power.toggle.off");

    /** 上次构建的面板内容，输入不变时复用。 */
    @Nullable
    private static SkillDockContent cachedSkill;

    public static void render(GuiGraphics gui, Font font, SkillView tooltip,
                              int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        render(gui, font, tooltip, null, panelLeft, panelTop, panelWidth, panelHeight);
    }

    /**
     * @param actionLines 附加的操作提示行，可为 null。
     */
    public static void render(GuiGraphics gui, Font font, SkillView tooltip,
                              @Nullable List<Component> actionLines,
                              int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        // The revision takes part in matching, so a change of text environment rebuilds the
        // content.
        long environment = SkillTextEnvironment.revision();
        SkillContext context = SkillDetailState.source().getCurrentContext(tooltip.getID());
        boolean enabled = SkillDetailState.source().isSkillEnabled(tooltip.getID());
        // Left shift is read on every render; holding it expands the requirements block.
        boolean shift = InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(),
                InputConstants.KEY_LSHIFT);
        // Null extra actions become an empty list, so matching and merging need no null case.
        List<Component> actions = actionLines == null ? List.of() : actionLines;
        // Only one skill is cached, so the content is rebuilt each time the shown skill changes.
        if (cachedSkill == null || !cachedSkill.matches(tooltip, context, enabled, shift, environment, actions)) {
            cachedSkill = new SkillDockContent(tooltip, actions, context, enabled, shift, environment);
        }
        // renderAbility calls fitted, which fills the fit that conditionVisible reads, so the
        // check below must stay after this call.
        DockPanel.renderAbility(gui, font, cachedSkill, panelLeft, panelTop, panelWidth, panelHeight);
        // 条件说明确实可见时才通知（见 {@code conditionVisible}）。
        if (cachedSkill.conditionVisible() && panelWidth > DockPanel.PADDING * 2
                && panelHeight > DockPanel.DESCRIPTION_Y) {
            // Reported only when, besides the text fitting, the panel is wider than its padding
            // and taller than the description start.
            SkillDetailEnvironment.source().conditionShown(tooltip.getID());
        }
    }

    /**
     * Drops the cached content; the next render rebuilds it.
     */
    public static void clearCache() {
        cachedSkill = null;
    }

    /**
     * Immutable snapshot of what the panel shows for one skill, plus the inputs used to build it,
     * so matches can tell when it is stale. Only the fitted description is recomputed, when the
     * panel size changes.
     */
    private static final class SkillDockContent implements AbilityDockContent {
        private final SkillView skill;
        /** 是否处于锁定状态。 */
        private final boolean activeLocked;
        /** 是否已满级。 */
        private final boolean maxed;
        private final boolean shift, enabled;
        private final Component title, levelLine;
        @Nullable
        private final Component toggleLine;
        private final int levelColor;
        private final List<Component> allocation;
        private final List<Component> actions;
        private final List<Component> requirements;
        /** 条件说明，无则为 null。 */
        @Nullable
        private final Component lockedDescription;
        // 以下为构建时的输入，用于判断缓存是否仍有效。
        private final SkillContext context;
        private final long environment;
        private final int tableVersion;
        /**
         * Compared by identity in matches, so any new snapshot object from the contribution marks
         * the content stale.
         */
        private final Object contributionSnapshot;
        private final SkillDetailContributions.Content contribution;
        /**
         * Copies of the extra action lines as passed in, kept apart from actions, which may also
         * hold locked actions.
         */
        private final List<Component> sourceActions;
        private final List<String> sourcePrerequisites, sourceIncompatibilities;
        // 正文适缩结果缓存
        @Nullable
        private DockPanel.FittedText cachedFit;
        private int fitWidth, fitRoom, fitFixedHeight;

        /**
         * Skill, context and snapshot are compared by identity; the action, prerequisite and
         * incompatibility lists are compared by equals. The skill table version is read fresh on
         * each check.
         */
        private boolean matches(SkillView s, SkillContext ctx, boolean en, boolean sh, long env, List<Component> acts) {
            return skill == s && context == ctx && enabled == en && shift == sh && environment == env
                    && tableVersion == SkillDetailState.source().getSkillTableVersion()
                    && contributionSnapshot == contribution.snapshot()
                    && sourceActions.equals(acts)
                    && sourcePrerequisites.equals(s.getRawPrerequisites())
                    && sourceIncompatibilities.equals(s.getRawIncompatibilities());
        }

        @Override
        public DockPanel.FittedText fitted(int contentW, int bodyRoom, int fixedHeight) {
            // The fit is recomputed only when width, room or fixed height differ from the last
            // call.
            if (cachedFit == null || fitWidth != contentW || fitRoom != bodyRoom
                    || fitFixedHeight != fixedHeight) {
                cachedFit = DockPanel.fitBody(contentW, bodyRoom, fixedHeight,
                        DockPanel.DETAIL_TEXT_SCALE, this::descriptionLines);
                fitWidth = contentW;
                fitRoom = bodyRoom;
                fitFixedHeight = fixedHeight;
            }
            return cachedFit;
        }

        /** 条件说明存在且正文行在可用高度内放得下。 */
        private boolean conditionVisible() {
            // Compares only the wrapped description rows at the fitted scale against the room. It
            // is false until fitted has run once.
            return lockedDescription != null && cachedFit != null
                    && cachedFit.lines().size() * DockPanel.LINE_HEIGHT
                            * cachedFit.scale() <= fitRoom;
        }

        private SkillDockContent(SkillView skill, List<Component> actionLines, SkillContext context,
                                 boolean enabled, boolean shift, long environment) {
            this.skill = skill;
            this.context = context;
            this.enabled = enabled;
            this.shift = shift;
            this.environment = environment;
            this.tableVersion = SkillDetailState.source().getSkillTableVersion();
            this.contribution = SkillDetailContributions.forSkill(skill);
            this.contributionSnapshot = contribution.snapshot();
            // Components are copied so later changes to the caller's lines cannot affect the
            // equals check in matches.
            this.sourceActions = actionLines.stream().map(Component::copy).map(c -> (Component) c).toList();
            this.sourcePrerequisites = List.copyOf(skill.getRawPrerequisites());
            this.sourceIncompatibilities = List.copyOf(skill.getRawIncompatibilities());

            // The level is looked up with the id lowercased; 0 means the skill is not unlocked.
            int level = SkillDetailState.source().getSkillLevel(skill.getID().toLowerCase(Locale.ROOT));
            boolean unlocked = level > 0;
            this.maxed = level >= skill.getMaximumLevel();
            this.activeLocked = contribution.locked(skill);
            this.lockedDescription = contribution.condition(skill);
            // Locked means either locked by the contribution or not available in this context;
            // only activeLocked drives masking and locked actions.
            boolean locked = activeLocked || !SkillQueries.available(skill, context);
            this.title = StringTools.getSkillFormattedName(skill);

            // The ternary binds looser than +, so a locked skill shows only the locked label.
            // Otherwise it shows label, separator and level/max; for example, level 2 of 5 ends in
            // "2/5".
            String levelText = locked ? LevelText.lockedLabel() : LevelText.levelLabel()
                    + LevelText.levelSeparator() + level + "/" + skill.getMaximumLevel();
            this.levelLine = Component.literal(levelText);
            this.levelColor = locked ? 0xFFFFFFFF
                    : LevelText.levelColor(level, skill.getMaximumLevel());

            // The toggle appears only for unlocked skills, and a contribution can hide it only
            // while the skill is enabled, so a disabled unlocked skill always shows the gray OFF
            // line.
            this.toggleLine = unlocked && (!contribution.hideEnabledToggle(skill) || !enabled)
                    ? (enabled ? TOGGLE_ON: TOGGLE_OFF).copy().withStyle(
                    enabled ? ChatFormatting.GOLD: ChatFormatting.GRAY) : null;

            List<Component> details = StringTools.getAllocationDetails(skill, level);
            // When locked, the real allocation details are replaced by masked lines, passing one
            // less than the detail count.
            this.allocation = activeLocked ? contribution.maskAllocation(details.size() - 1)
                    : details;
            // 锁定时先放锁定操作行，再接附加操作行。
            List<Component> mergedActions = new ArrayList<>();
            // Locked actions come first, then the extra lines.
            if (activeLocked) mergedActions.addAll(contribution.lockedActions(skill));
            mergedActions.addAll(sourceActions);
            this.actions = List.copyOf(mergedActions);
            // Requirement lines are built only when the skill has a required level, prerequisites
            // or incompatibilities; otherwise the block is omitted and takes no height.
            boolean hasInfos = skill.getRequiredLevel() != 0
                    || !skill.getRawIncompatibilities().isEmpty()
                    || !skill.getRawPrerequisites().isEmpty();
            this.requirements = hasInfos
                    ? List.copyOf(StringTools.getSkillRequirements(skill))
                    : List.of();
        }

        @Override
        public Component title() {
            return title;
        }

        @Override
        public void drawIcon(GuiGraphics gui) {
            SkillTooltip.drawSkillIconBare(gui, 0, 0, skill);
        }

        @Override
        public boolean maxed() {
            return maxed;
        }

        @Override
        public Component levelLine() {
            return levelLine;
        }

        @Override
        public int levelLineColor() {
            return levelColor;
        }

        /**
         * Called by fitBody with each trial wrap width. Lines are split with the client's default
         * font, not the font passed to render.
         */
        @Override
        public List<FormattedCharSequence> descriptionLines(int wrapWidth) {
            // 锁定时只显示条件说明。
            if (activeLocked) {
                return lockedDescription == null ? List.of()
                        : Minecraft.getInstance().font.split(lockedDescription, wrapWidth);
            }
            // 否则显示描述，条件说明接在末尾。
            List<FormattedCharSequence> lines = new ArrayList<>(StringTools.getSkillDescription(skill, wrapWidth));
            if (lockedDescription != null) lines.addAll(Minecraft.getInstance().font.split(lockedDescription, wrapWidth));
            return lines;
        }

        @Override
        public List<Component> allocationLines() {
            return allocation;
        }

        @Override
        public List<Component> actionLines() {
            return actions;
        }

        @Override
        public List<Component> requirementLines() {
            return requirements;
        }

        /**
         * Follows the shift state at build time; since shift is part of matches, pressing or
         * releasing it rebuilds the content.
         */
        @Override
        public boolean expandedRequirements() {
            return shift;
        }

        @Override
        public Component toggleLine() {
            return toggleLine;
        }
    }
}
