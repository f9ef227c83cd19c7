/*
 * Renders one row of the identity journal: a plate, a half-size item icon, the entry name, and a
 * compact band holding the source category and the time the entry was achieved. The constructor
 * resolves the name, icon, category label and formatted time once, from the passive's journal
 * source and the entry id, so rendering only reads stored fields. Only selected can change after
 * construction, through setSelected. A left click on a row that has details runs the optional
 * onActivate callback and then calls IdentityUi.click.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.identity.client.IdentityUi;
import com.dalbenia.edenpower.impl.client.models.AbstractRowWidget;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tools.IdentityJournalNames;
import com.dalbenia.edenpower.impl.identity.IdentityJournalSource;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** One journal entry row for an identity passive. */
public class IdentityRecordRowWidget<H extends IdentityHost> extends AbstractRowWidget<H> {
    // Short gutter kept free at the right edge of the row.
    private static final int RIGHT_PAD = 2;
    /**
     * Formats times in the JVM default zone captured when the class loads, and uses Locale.ROOT so
     * the pattern itself is not localized.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.systemDefault());
    private final IdentityPassive passive;
    private final String entryId;
    private final Component name;
    private final Component sourceLabel;
    private final Component achievedLine;
    private final ItemStack icon;
    private final List<String> details;
    private boolean selected;
    @Nullable
    private final Runnable onActivate;
    public IdentityRecordRowWidget(IdentityPassive passive, String entryId, long achievedAt,
                                   List<String> details, boolean selected, @Nullable Runnable onActivate) {
        this.passive = passive;
        this.entryId = entryId;
        // A null list becomes an empty list; anything else is copied into an unmodifiable list, so
        // later changes to the caller's list do not reach the row. List.copyOf throws if any
        // element is null.
        this.details = details == null ? List.of() : List.copyOf(details);
        this.selected = selected;
        this.onActivate = onActivate;
        IdentityJournalSource source = passive.journalSource();
        this.name = IdentityJournalNames.displayName(source, entryId);
        this.sourceLabel = Component.translatable(sourceLabelKey(source));
        this.icon = IdentityJournalNames.icon(source, entryId);
        // A timestamp of zero or below is treated as unknown, and the row shows the fallback
        // translation instead of a date.
        this.achievedLine = achievedAt > 0L
                ? Component.translatable("gui.eden_power.identity.record.achieved",
                TIME_FORMAT.format(Instant.ofEpochMilli(achievedAt)))
                : Component.translatable("gui.eden_power.identity.record.achieved.unknown");
    }
    public List<String> details() {
        return details;
    }
    public boolean hasDetails() {
        return !details.isEmpty();
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    private static String sourceLabelKey(IdentityJournalSource source) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // source without a label key fails to compile.
        return switch (source) {
            case BIOME -> "gui.eden_power.identity.record.source.biome";
            case MONSTER_KILL -> "gui.eden_power.identity.record.source.monster";
            case ORE_MINE -> "gui.eden_power.identity.record.source.ore";
            case CRAFT -> "gui.eden_power.identity.record.source.craft";
            case HARVEST -> "gui.eden_power.identity.record.source.harvest";
            case BREED -> "gui.eden_power.identity.record.source.breed";
            case FISH -> "gui.eden_power.identity.record.source.fish";
            case TRADE -> "gui.eden_power.identity.record.source.trade";
            case COOK -> "gui.eden_power.identity.record.source.cook";
            case SPELL -> "gui.eden_power.identity.record.source.spell";
        };
    }
    @Override
    public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        renderRowForeground(gui, x, y, mouseX, mouseY);
    }
    @Override
    public void renderRowForeground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        // The position is stored before isMouseOver so that the hover test uses this frame's
        // coordinates.
        setPos(x, y);
        Font font = Minecraft.getInstance().font;
        boolean hovered = isMouseOver(mouseX, mouseY);
        drawRowPlate(gui, hovered, selected);
        renderIcon(gui);
        drawTitleAndDivider(gui, font, name.getString(), 0xFFFFFFFF, 0xFFE3D4AE);
        drawCategoryAndTime(gui, font);
    }
    private void drawCategoryAndTime(GuiGraphics gui, Font font) {
        int bandLeft = contentLeft(font);
        // The band ends RIGHT_PAD short of x + 129, and its width is clamped to at least 1.
        int bandRight = this.x + 129 - RIGHT_PAD;
        int band = Math.max(1, bandRight - bandLeft);
        String category = sourceLabel.getString();
        String time = achievedLine.getString();
        int categoryFull = Math.max(1, font.width(category));
        int timeFull = Math.max(1, font.width(time));
        // Two compact fields share the available width with a centered light divider.
        float dividerSpan = 5.0F;
        // Both strings share one scale, capped at 0.5, chosen so that they plus the 5-pixel
        // divider span fit the band. For example, band 80 with widths 60 and 70 gives 75/130 ≈
        // 0.58, which is capped to 0.5, while band 40 gives 35/130 ≈ 0.27.
        float scale = Math.min(0.5F, (band - dividerSpan) / (categoryFull + timeFull));
        // When the band is 5 pixels or narrower, the formula gives zero or less, so the scale
        // falls back to band divided by the total text width, floored at 0.1.
        if (scale <= 0.0F) scale = Math.max(0.1F, (float) band / (categoryFull + timeFull));
        int drawY = y + GuiRenderUtil.scaledTextTop(font, scale, 10);
        GuiRenderUtil.drawScaledAt(gui, font, category, bandLeft, drawY, scale, 0xFFFFFFFF);
        // The divider sits 2 pixels past the scaled category text, and the time starts 3 pixels
        // past the divider.
        int dividerX = bandLeft + Math.round(categoryFull * scale) + 2;
        HdDraw.hairV(gui, y + 1, y + 10 - 1, dividerX, 0.0F, 2, 0xFFE3D4AE);
        int timeLeft = dividerX + 1 + 2;
        GuiRenderUtil.drawScaledAt(gui, font, time, timeLeft, drawY, scale, 0xFFA79878);
    }

    private void renderIcon(GuiGraphics gui) {
        // Entries whose journal name lookup returns an empty stack draw no icon.
        if (icon.isEmpty()) return;
        // Item icon drawn at half scale in the row's icon slot.
        gui.pose().pushPose();
        gui.pose().translate(this.x + 3, iconTop(), 0.0F);
        // Halves the standard 16-pixel item render so that it fits the row's icon slot.
        gui.pose().scale(0.5F, 0.5F, 1.0F);
        gui.renderItem(icon, 0, 0);
        gui.pose().popPose();
    }
    @Override
    public String cardKey() { return entryId; }
    /** Journal rows have no extra row button. */
    @Override
    public boolean isOverRowButton(int mouseX, int mouseY) { return false; }
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click inside a row that has both details and a callback is consumed; every
        // other case returns false, so the click can reach other handlers.
        if (button != 0 || !hasDetails()) return false;
        if (!isMouseOver((int) mouseX, (int) mouseY)) return false;
        if (onActivate == null) return false;
        onActivate.run();
        IdentityUi.click();
        return true;
    }
}
