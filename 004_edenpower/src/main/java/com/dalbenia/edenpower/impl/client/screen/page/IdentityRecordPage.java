/*
 * Shows one identity's record as a full page: a four-card header (passive bonus, proficiency,
 * wisdom light and a scroll claim card), a list of that identity's journal entries as rows, and a
 * docked side panel. open and close set or clear profession, reset the entry selection and ask the
 * host to refresh the list, so buildRows sees the new state. While profession is null the page
 * draws no header, builds no rows and allows the view-mode toggle. The idle dock picks, in order,
 * the scroll notice when the scroll card is hovered, the pinned entry's details, or an identity
 * summary.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.identity.BenefitDescriptions;
import com.dalbenia.edenpower.identity.client.BenefitProjection;
import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.identity.client.IdentityProjection;
import com.dalbenia.edenpower.identity.client.IdentityUi;
import com.dalbenia.edenpower.impl.client.screen.IdentityRecordRowWidget;
import com.dalbenia.edenpower.impl.client.screen.IdentityWidget;
import com.dalbenia.edenpower.impl.client.tools.CardLayout;
import com.dalbenia.edenpower.impl.client.tools.IdentityIcons;
import com.dalbenia.edenpower.impl.client.tools.IdentityJournalNames;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityBonus;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;
import com.dalbenia.edenpower.impl.server.identity.IdentityWisdomLight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class IdentityRecordPage<H extends IdentityHost> extends AbstractRowListPage<H, IdentityRecordRowWidget<H>> {
    private static final int HEADER_CARDS = 4;
    private static final int HEADER_GAP = 4;
    private static final int CARD_ICON_X = 7;
    private static final int CARD_ICON_Y = 7;
    private static final int DIVIDER_X = 27;
    private static final int DIVIDER_COLOR = 0x99D6AD55;
    private static final int BODY_X = 27;
    /**
     * Body text runs from BODY_X to BODY_RIGHT, so each card line gets 60 - 27 = 33 unscaled
     * pixels before drawFitted shrinks it.
     */
    private static final int BODY_RIGHT = 60;
    private static final int BODY_LINE_1_Y = 17;
    private static final int BODY_LINE_2_Y = 23;
    private static final float BODY_SCALE = 0.48F;
    private static final int BONUS_TOTAL_COLOR = 0xFF55C255;
    private static final int PROFICIENCY_MAX_COLOR = 0xFF55C255;
    private static final Component BONUS_TITLE = Component.translatable(
            "gui.eden_power.identity.record.card.bonus.title");
    private static final Component PROFICIENCY_TITLE = Component.translatable(
            "gui.eden_power.identity.proficiency.name");
    private static final Component WISDOM_TITLE = Component.translatable(
            "gui.eden_power.identity.record.card.wisdom.title");

    /**
     * Identity whose record is open; null means no record is shown and the page acts as a plain
     * list page.
     */
    private @Nullable Identity profession;
    // 反馈提示只对“本次打开的身份”出现一次
    private String journeyIdentityShown = "";
    // 由行点击切换展开的日志条目；换身份时重置
    private @Nullable String selectedEntryId;

    @Override
    public void openSubject(H host, String subject) {
        // An id the registry does not know is ignored, so the currently open record, if any, stays
        // as it is.
        Identity profession = IdentityRegistry.getById(subject);
        if (profession != null) open(host, profession);
    }

    @Override
    public void closeSubject(H host) {
        close(host);
    }

    @Override
    public String backHintKey() {
        // An empty key when no record is open.
        return usesFullPage() ? "gui.eden_power.dock.footer.back_identity" : "";
    }

    private ResourceLocation scrollIcon() {
        // The texture path is built from the scroll path of the open identity; returns null when
        // nothing is open.
        return profession == null ? null : ResourceLocation.fromNamespaceAndPath("eden_power",
                "textures/gui/identity/scrolls/" + BenefitDescriptions.scrollPath(profession.getId()) + ".png");
    }

    /**
     * Hit box of the fourth header card: cards sit 66 px apart and are 64 x 30, so with
     * contentLeft 10 this is x 208 to 271 and y top to top + 29. Always false while no identity is
     * open, which keeps the click and dock code from reaching a null profession.
     */
    private boolean scrollHovered(H host, double mouseX, double mouseY) {
        int left = contentLeft(host) + 66 * 3;
        int top = headerTop(host);
        return profession != null
                && mouseX >= left && mouseX < left + 64
                && mouseY >= top && mouseY < top + 30;
    }

    public void open(H host, Identity profession) {
        this.profession = profession;
        // Clearing the shown marker lets the header notify again for each fresh open, even of the
        // same identity.
        this.journeyIdentityShown = "";
        // The selection belongs to the previous identity's journal, so it is dropped before the
        // rows are rebuilt.
        this.selectedEntryId = null;
        host.refreshList();
    }

    public void close(H host) {
        this.profession = null;
        this.selectedEntryId = null;
        host.refreshList();
    }

    @Override
    public boolean usesFullPage() {
        // Full-page mode and the view-mode toggle are exact opposites, both driven only by whether
        // a record is open.
        return profession != null;
    }

    @Override
    public boolean canToggleViewMode() {
        return profession == null;
    }

    @Override
    protected int headerHeight() {
        // Matches the 30 px card height plus a small margin below the header row.
        return 34;
    }

    @Override
    protected void renderHeader(H host, GuiGraphics gui, int mouseX, int mouseY) {
        if (profession == null) return;
        Font font = host.font();
        int left = contentLeft(host);
        int top = headerTop(host);
        int step = 66;
        for (int index = 0; index < HEADER_CARDS; index++) {
            // The first three cards are always drawn filled; the scroll card is filled only while
            // a claim is available, which marks it as actionable.
            boolean filled = index < 3 || BenefitProjection.canClaim(profession.getId());
            ModTooltipStyle.drawStatePlate(gui, left + step * index, top, 64, 30,
                    ModTooltipStyle.PlateKind.CARD, index == 3 && scrollHovered(host, mouseX, mouseY), false, filled);
        }
        IdentityPassive passive = profession.getPassive();
        // A passive's own name replaces the generic bonus title; identities without a passive show
        // the generic title and the "none" line.
        Component bonusTitle = passive != null
                ? Component.translatable(passive.nameKey())
                : BONUS_TITLE;
        int journalCount = IdentityWidget.journalCountOf(profession);
        drawInfoCard(gui, font, left, top, IdentityIcons.of(profession), bonusTitle,
                bonusProgressLine(profession, journalCount), -1,
                bonusTotalLine(profession, journalCount), BONUS_TOTAL_COLOR);
        IdentityProficiency.Progress proficiency = proficiencyProgress(profession);
        drawInfoCard(gui, font, left + step, top, IdentityIcons.proficiency(), PROFICIENCY_TITLE,
                proficiencyLevelLine(proficiency), -1, proficiencyProgressLine(proficiency),
                proficiency.maxed() ? PROFICIENCY_MAX_COLOR : 0xFFA79878);
        drawInfoCard(gui, font, left + step * 2, top, IdentityIcons.wisdomLight(), WISDOM_TITLE,
                wisdomCurrentLine(profession), -1, wisdomLightLine(), BONUS_TOTAL_COLOR);
        // The scroll card's second line is the claim status, green only while a claim can be made.
        drawInfoCard(gui, font, left + step * 3, top, scrollIcon(),
                Component.translatable("item.eden_power."
                        + BenefitDescriptions.scrollPath(profession.getId())),
                Component.literal("每次免费领一张"), -1,
                BenefitProjection.status(profession.getId()), BenefitProjection.canClaim(profession.getId()) ? BONUS_TOTAL_COLOR : 0xFFA79878);
        // 查看的是本人当前身份时，每次打开只通知一次
        if (profession.getId().equals(IdentityProjection.getProfession())
                && !profession.getId().equals(journeyIdentityShown)) {
            IdentityUi.shown(profession.getId());
            journeyIdentityShown = profession.getId();
        }
    }

    private static void drawInfoCard(GuiGraphics gui, Font font, int x, int y,
                                     ResourceLocation icon, Component title, Component line1, int color1,
                                     Component line2, int color2) {
        IdentityIcons.draw(gui, icon, x + CARD_ICON_X, y + CARD_ICON_Y, 16);
        // The title sits at 25 px from the card's left edge, just right of the 16 px icon drawn at
        // offset 7.
        CardLayout.drawTitle(gui, font, title, x, y, 25, 60, 0.68F, 0xFFD6AD55);
        ModTooltipStyle.drawFadingDivider(gui, x + DIVIDER_X, x + BODY_RIGHT, y + 15,
                DIVIDER_COLOR);
        int maxWidth = BODY_RIGHT - BODY_X;
        drawFitted(gui, font, line1, x + BODY_X, y + BODY_LINE_1_Y,
                BODY_SCALE, maxWidth, color1);
        drawFitted(gui, font, line2, x + BODY_X, y + BODY_LINE_2_Y,
                BODY_SCALE, maxWidth, color2);
    }

    /**
     * Shows journal count against cap, where cap is stepValue times maxBonusValue; with step 2 and
     * max 5 and 3 entries it reads 3 of 10. A cap of zero or less switches to the key that shows
     * only the count.
     */
    private static Component bonusProgressLine(Identity profession, int count) {
        IdentityPassive passive = profession.getPassive();
        if (passive == null) {
            return Component.translatable("gui.eden_power.identity.record.card.bonus.none");
        }
        int cap = passive.stepValue() * passive.maxBonusValue();
        if (cap <= 0) {
            return Component.translatable(
                    "gui.eden_power.identity.record.card.bonus.progress.nocap", count);
        }
        return Component.translatable("gui.eden_power.identity.record.card.bonus.progress",
                count, cap);
    }

    private static Component bonusTotalLine(Identity profession, int count) {
        List<IdentityBonus> bonuses = profession.getBonuses();
        // Only the first bonus in the list is summarised; with no bonuses the line is empty.
        if (bonuses.isEmpty()) return Component.empty();
        IdentityBonus bonus = bonuses.get(0);
        MutableComponent line = Component.translatable(bonus.source().shortLabelKey());
        // The amount comes from the identity's own rule for the given journal count, not from the
        // bonus's raw value.
        line.append(Component.literal(" +" + profession.effectiveBonusXp(bonus, count)));
        return line;
    }

    private static IdentityProficiency.Progress proficiencyProgress(Identity profession) {
        return IdentityProficiency.describe(
                IdentityProjection.getProfessionProficiency(profession.getId()));
    }

    private static Component proficiencyLevelLine(IdentityProficiency.Progress progress) {
        return Component.translatable(
                "gui.eden_power.identity.record.card.proficiency.level", progress.level());
    }

    private static Component proficiencyProgressLine(IdentityProficiency.Progress progress) {
        if (progress.maxed()) {
            return Component.translatable("gui.eden_power.identity.record.card.proficiency.max");
        }
        return Component.translatable("gui.eden_power.identity.record.card.proficiency.progress",
                progress.into(), progress.goal());
    }

    private static Component wisdomCurrentLine(Identity profession) {
        // Both wisdom lines take lookups instead of values: proficiency per identity id and
        // journal size per journal id, read from the client projection.
        float percent = IdentityWisdomLight.bonusPercent(profession,
                IdentityProjection::getProfessionProficiency,
                id -> IdentityProjection.getProfessionJournal(id).size());
        return Component.translatable("gui.eden_power.identity.record.card.wisdom.current",
                IdentityWidget.formatPercent(percent));
    }

    private static Component wisdomLightLine() {
        // Unlike the current-identity line, this one sums across all identities, so it does not
        // depend on which record is open.
        float percent = IdentityWisdomLight.totalBonusPercent(
                IdentityProjection::getProfessionProficiency,
                id -> IdentityProjection.getProfessionJournal(id).size());
        return Component.translatable("gui.eden_power.identity.record.card.wisdom.total",
                IdentityWidget.formatPercent(percent));
    }

    /**
     * Shrinks a line only when it overflows: width 100 at 0.48 gives 48 > 33, so the scale becomes
     * 33 / 100 = 0.33. A floor of 0.30 applies, so width 200 draws at 0.30, 60 px wide. Empty text
     * (width 0) keeps the base scale.
     */
    private static void drawFitted(GuiGraphics gui, Font font, Component text, int x, int y, float scale,
                                    int maxWidth, int color) {
        int width = font.width(text);
        float actualScale = scale;
        if (width > 0 && width * actualScale > maxWidth) {
            actualScale = Math.max(0.30F, (float) maxWidth / width);
        }
        // The push and pop keep the translate and scale from leaking into later drawing.
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.pose().scale(actualScale, actualScale, 1);
        gui.drawString(font, text, 0, 0, color, false);
        gui.pose().popPose();
    }

    @Override
    protected boolean renderDockedRow(H host, GuiGraphics gui, IdentityRecordRowWidget<H> row,
                                      int dockLeft, int dockTop, int dockWidth, int dockHeight,
                                      int mouseX, int mouseY) {
        // Rows without details return false, leaving the dock to the base class's fallback.
        if (!row.hasDetails()) return false;
        renderEntryDetail(host, gui, row.cardKey(), row.details(),
                dockLeft, dockTop, dockWidth, dockHeight);
        return true;
    }

    @Override
    protected boolean renderDockedIdle(H host, GuiGraphics gui, int dockLeft, int dockTop,
                                       int dockWidth, int dockHeight, int mouseX, int mouseY) {
        if (profession == null) return false;
        if (scrollHovered(host, mouseX, mouseY)) {
            List<Component> notice = new ArrayList<>();
            notice.add(Component.translatable("item.eden_power."
                            + BenefitDescriptions.scrollPath(profession.getId()))
                    .withStyle(ChatFormatting.GOLD));
            notice.add(BenefitProjection.claimRule(profession.getId()));
            Component last = BenefitProjection.notice(profession.getId());
            // The last claim notice is added only when it has text, so no blank line appears.
            if (!last.getString().isEmpty()) notice.add(last);
            BenefitDescriptions.lines(profession.getId()).forEach(line ->
                    notice.add(Component.literal(line)));
            IdentityUi.renderLines(gui, host.font(), scrollIcon(), notice,
                    dockLeft, dockTop, dockWidth, dockHeight);
            return true;
        }
        IdentityPassive passive = profession.getPassive();
        // 选中条目时钉住展示其详情，否则显示身份概览
        if (selectedEntryId != null && passive != null) {
            List<String> spells = IdentityProjection.getProfessionJournalEntryDetails(
                    passive.journalId(), selectedEntryId);
            renderEntryDetail(host, gui, selectedEntryId, spells,
                    dockLeft, dockTop, dockWidth, dockHeight);
            return true;
        }
        List<Component> lines = List.of(
                Component.translatable(profession.getDisplayName())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                IdentityWidget.wisdomLightLine());
        IdentityUi.renderLines(gui, host.font(), IdentityIcons.of(profession), lines,
                dockLeft, dockTop, dockWidth, dockHeight);
        return true;
    }

    /**
     * Expects an open identity with a passive, since it reads the journal source from the passive.
     * Lists each detail id as a spell name under a count heading, or a grey empty notice when
     * there are none.
     */
    private void renderEntryDetail(H host, GuiGraphics gui, String entryId,
                                   List<String> spells, int dockLeft, int dockTop,
                                   int dockWidth, int dockHeight) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(profession.getDisplayName())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(IdentityJournalNames.displayName(profession.getPassive().journalSource(), entryId));
        if (spells.isEmpty()) {
            lines.add(Component.translatable("gui.eden_power.identity.record.detail.empty")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable(
                    "gui.eden_power.identity.record.detail.spells", spells.size())
                    .withStyle(ChatFormatting.GRAY));
            for (String spellId : spells) {
                lines.add(Component.literal("· ")
                        .append(IdentityJournalNames.spellName(spellId)));
            }
        }
        IdentityUi.renderLines(gui, host.font(), IdentityIcons.of(profession), lines,
                dockLeft, dockTop, dockWidth, dockHeight);
    }

    /**
     * Clicking the pinned entry again unpins it, because target becomes null and equals(null) is
     * false for every row. Row flags are updated in place, so no rebuild is needed.
     */
    private void toggleEntry(String entryId) {
        String target = entryId.equals(selectedEntryId) ? null : entryId;
        selectedEntryId = target;
        for (IdentityRecordRowWidget<H> row : rows) {
            row.setSelected(row.cardKey().equals(target));
        }
    }

    @Override
    protected void buildRows(H host) {
        List<IdentityRecordRowWidget<H>> rows = new ArrayList<>();
        // A local copy, so the lambdas and checks below use one value for the whole build.
        Identity profession = this.profession;
        if (profession != null) {
            IdentityPassive passive = profession.getPassive();
            if (passive != null) {
                String journalId = passive.journalId();
                for (String entryId : IdentityProjection.getProfessionJournal(journalId)) {
                    List<String> details = IdentityProjection.getProfessionJournalEntryDetails(journalId, entryId);
                    // A rebuild keeps the pinned entry's row highlighted, because selection lives
                    // on the page, not on the rows.
                    boolean selected = entryId.equals(selectedEntryId);
                    rows.add(new IdentityRecordRowWidget<>(passive, entryId,
                            IdentityProjection.getProfessionJournalTime(journalId, entryId), details,
                            selected, () -> toggleEntry(entryId)));
                }
            }
        }
        setRowsByReadingOrder(rows);
    }

    @Override
    protected void storeRowOrder(List<String> orderedKeys) {
        // 记录页不保存行顺序
    }

    @Override
    public void render(H host, GuiGraphics gui, int mouseX, int mouseY) {
        super.render(host, gui, mouseX, mouseY);
        // 全页身份没有记录时显示空态提示
        if (profession != null && rows.isEmpty()) {
            // The list area starts under the header and gives up 4 px plus the header height; with
            // area height 200 and line height 9 the placeholder sits (162 - 9) / 2 = 76 px below
            // listTop.
            int listTop = headerTop(host) + headerHeight();
            int listHeight = host.identityAreaHeight() - 4 - headerHeight();
            Component placeholder = Component.translatable("gui.eden_power.identity.record.empty");
            gui.drawCenteredString(host.font(), placeholder,
                    contentLeft(host) + host.identityAreaWidth() / 2,
                    listTop + (listHeight - host.font().lineHeight) / 2, 0xFF8C8A82);
        }
    }

    @Override
    public boolean mouseClicked(H host, double mouseX, double mouseY, int button) {
        // A left click on the scroll card is always consumed: it claims when a claim is open or
        // one is pending, and otherwise plays the reject feedback.
        if (button == 0 && scrollHovered(host, mouseX, mouseY)) {
            if (BenefitProjection.canClaim(profession.getId()) || BenefitProjection.pending()) {
                IdentityUi.click();
                BenefitProjection.claim(profession.getId());
            } else IdentityUi.reject();
            return true;
        }
        // A right click anywhere in the identity area closes the record and returns to the list;
        // clicks outside fall through to the base class.
        if (button == 1 && usesFullPage()) {
            int left = host.pageContentLeft();
            int top = host.pageContentTop();
            if (mouseX >= left && mouseX < left + host.identityAreaWidth()
                    && mouseY >= top && mouseY < top + host.identityAreaHeight()) {
                IdentityUi.click();
                close(host);
                return true;
            }
        }
        return super.mouseClicked(host, mouseX, mouseY, button);
    }
}
