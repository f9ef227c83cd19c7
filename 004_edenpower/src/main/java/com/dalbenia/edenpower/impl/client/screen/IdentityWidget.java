/*
 * Draws one fixed-size profession card and turns clicks and tooltips over it into calls on the
 * host screen. render saves the card's screen position on each frame. The hit tests in
 * mouseClicked, getTooltip and the docked and floating tooltip methods read that saved position,
 * so they are only correct after render has run for the current layout. A null profession makes an
 * empty-slot card: barrier icon, locked texts, no divider and no buttons, and any click goes
 * straight to the host. Tooltip text comes from the static helpers, which read IdentityProjection
 * and IdentityUi, so other screens can reuse them.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.identity.client.IdentityProjection;
import com.dalbenia.edenpower.identity.client.IdentityUi;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.tools.CardLayout;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.IdentityFavoriteTools;
import com.dalbenia.edenpower.impl.client.tools.IdentityIcons;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityBonus;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;
import com.dalbenia.edenpower.impl.server.identity.IdentityWisdomLight;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * 单个职业卡片（横向磁贴），由宿主界面绘制并转发点击与提示框。
 * <p>
 * 卡片内容：
 * <ul>
 * <li>左侧：职业图标（{@link IdentityIcons}）；空槽位显示屏障图标。</li>
 * <li>图标右侧：职业标题，标题下一条两端渐隐的分割线，再下方是主词条简写。</li>
 * <li>两个悬停按钮：「放大镜」打开详情，「星标」切换收藏。</li>
 * <li>点击卡片本体交给宿主处理；点击详情钮打开详情；点击星标切换收藏。</li>
 * </ul>
 * 卡片尺寸固定为 {@link #WIDTH} × {@link #HEIGHT}。
 */
public class IdentityWidget implements CardWidget {

    /**
     * 单张卡片的尺寸。
     */
    public static final int WIDTH = 64;
    /**
     * isMouseOver treats these sizes as exclusive bounds, so a card drawn at x=10 covers columns
     * 10 through 73.
     */
    public static final int HEIGHT = 30;
    /**
     * 空槽位卡片 key 的前缀（后接槽位编号，不显示）。
     */
    public static final String EMPTY_KEY_PREFIX = "§empty";

    @Override
    public boolean renderDocked(GuiGraphics gui, Font font, int left, int top, int width, int height, int mouseX, int mouseY) {
        List<Component> tooltip = getTooltip(mouseX, mouseY);
        if (tooltip.isEmpty()) return false;
        IdentityUi.renderLines(gui, font, dockIcon(), tooltip, left, top, width, height);
        return true;
    }

    @Override
    public void renderFloating(GuiGraphics gui, Font font, int mouseX, int mouseY,
                               BiConsumer<GuiGraphics, List<Component>> plainRenderer) {
        List<Component> tooltip = getTooltip(mouseX, mouseY);
        if (!tooltip.isEmpty()) plainRenderer.accept(gui, tooltip);
    }

    /**
     * 背景贴图及其尺寸。
     */
    private static final ResourceLocation REF_TEXTURE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/background.png");
    private static final int TEXTURE_W = 325;
    private static final int TEXTURE_H = 325;

    /**
     * 默认背景在贴图中的位置。
     */
    private static final int U_BACKGROUND = 166;
    private static final int V_BACKGROUND = 142;

    /**
     * 另一背景在贴图中的 U 位置。
     */
    private static final int U_BACKGROUND_FINAL = 230;

    /**
     * 金色 tint。
     */
    private static final float GOLD_TINT_R = 1.0f;
    private static final float GOLD_TINT_G = 0.84f;
    private static final float GOLD_TINT_B = 0.45f;

    /**
     * 卡片背景色（半透明暗色）。
     */
    private static final int COLOR_BG = 0xBF140F09;

    /**
     * 两个悬停按钮的位置与尺寸（相对卡片左上角，单位 px）：放大镜 + 星标。
     */
    private static final int DETAIL_BTN_SIZE = 9;
    /**
     * Worked out from the card origin, the detail button covers x+27..x+35 and y+16..y+24. The
     * star covers x+3..x+9 and y+19..y+25. The two areas do not overlap, so a point can hit at
     * most one of them.
     */
    private static final int DETAIL_BTN_X = 27;
    private static final int DETAIL_BTN_Y = 16;
    private static final int FAV_BTN_X = 3;
    private static final int FAV_BTN_Y = 19;
    private static final int FAV_BTN_SIZE = 7;

    /**
     * 标题下的分割线，两端渐隐。
     */
    private static final int DIVIDER_X = 27;
    /**
     * The divider runs from x+27 to x+60 and is drawn at y+15, between the title and the sub line.
     */
    private static final int DIVIDER_RIGHT = 60;
    private static final int DIVIDER_COLOR = 0x99D6AD55;

    /**
     * 副行相对卡片左边的水平位置。
     */
    private static final int SUB_X = 38;

    private static final Component HINT_DETAIL = Component.translatable("gui.eden_power.identity.hint.detail");
    private static final Component HINT_FAVORITE_ADD = Component.translatable("gui.eden_power.identity.hint.favorite_add");
    private static final Component HINT_FAVORITE_REMOVE = Component.translatable("gui.eden_power.identity.hint.favorite_remove");

    /**
     * Receives every click outcome: favorite toggled, detail opened, or the card itself clicked.
     */
    private final IdentityHost owner;
    @Nullable
    private final Identity profession;
    /**
     * Makes the empty-slot key unique, fills the locked description, and is passed back to the
     * host on a card click.
     */
    private final int slotNumber;
    /**
     * Last drawn position; it stays 0 until the first render call, so hit tests before that use
     * the origin.
     */
    private int x;
    private int y;
    /**
     * 是否正被外部拖动。
     */
    private boolean cardDragging;

    /**
     * Dragging starts off; the host turns it on through setCardDragging.
     */
    public IdentityWidget(IdentityHost owner, @Nullable Identity profession, int slotNumber) {
        this.owner = owner;
        this.profession = profession;
        this.slotNumber = slotNumber;
        this.cardDragging = false;
    }

    @Override
    public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        // Saved here because the click and tooltip hit tests have no position of their own.
        this.x = x;
        this.y = y;
        Font font = Minecraft.getInstance().font;
        boolean selected = isSelected();
        // While the host drags this card, it is drawn as hovered even when the cursor is
        // elsewhere.
        boolean hovered = isMouseOver(mouseX, mouseY) || cardDragging;

        // 底板：空槽位不显示悬停与选中；拖动时按悬停绘制。
        if (profession == null) {
            ModTooltipStyle.drawStatePlate(gui, x, y, WIDTH, HEIGHT,
                    ModTooltipStyle.PlateKind.CARD, false, false, false);
        } else {
            ModTooltipStyle.drawStatePlate(gui, x, y, WIDTH, HEIGHT,
                    ModTooltipStyle.PlateKind.CARD, hovered, selected, true);
        }

        // 职业图标：空槽位显示屏障。
        if (profession != null) {
            // The icon and the barrier item both sit 7 px in from the top-left corner; the icon is
            // 16 px.
            IdentityIcons.drawProfession(gui, profession, x + 7, y + 7, 16);
        } else {
            gui.renderItem(new ItemStack(Items.BARRIER), x + 7, y + 7);
        }

        // 职业标题；空槽位显示锁定名称。
        MutableComponent title = profession != null
                ? Component.translatable(profession.getDisplayName())
                : Component.translatable("gui.eden_power.identity.slot.locked.name");
        CardLayout.drawTitle(gui, font, title, x, y, 25, 60, 0.68f, 0xFFFFFF);

        // 分割线，仅职业卡片绘制。
        if (profession != null) {
            ModTooltipStyle.drawFadingDivider(gui, x + DIVIDER_X, x + DIVIDER_RIGHT, y + 15, DIVIDER_COLOR);
        }

        // 主词条简写；空槽位显示锁定提示。
        MutableComponent sub = profession != null
                ? shortBonus()
                : Component.translatable("gui.eden_power.identity.slot.locked.hint");
        // Three colours: one for the empty slot, one for the current profession, and one for any
        // other profession.
        int subColor = profession == null ? 0xFFB0A184
                : selected ? 0xFF7A5A12 : 0xFF2F5A2F;
        int subX = profession != null ? x + SUB_X : x + 29;
        // Drawn at 0.48 scale with its top at y+18, below the divider.
        drawScaled(gui, sub, subX, y + 18, 0.48f, subColor);

        // 两个悬停按钮，仅职业卡片绘制。
        if (profession != null) {
            drawRowButtons(gui, x, y, mouseX, mouseY);
        }
    }

    /**
     * 绘制两个悬停按钮：放大镜 + 星标。
     */
    private void drawRowButtons(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        // These use the x and y passed in rather than the fields; render passes the same values,
        // so the two match.
        boolean overDetail = isOverButton(mouseX, mouseY, x + DETAIL_BTN_X, y + DETAIL_BTN_Y, DETAIL_BTN_SIZE);
        boolean overFav = isOverButton(mouseX, mouseY, x + FAV_BTN_X, y + FAV_BTN_Y, FAV_BTN_SIZE);
        boolean favorited = IdentityFavoriteTools.isFavorite(profession.getId());

        // 放大镜：悬停时变为金色。
        HdIcons.magnify(gui, x + DETAIL_BTN_X, y + DETAIL_BTN_Y, DETAIL_BTN_SIZE,
                overDetail ? 0xFFD6AD55 : 0xFFFFFFFF);

        // 星标：已收藏或悬停时为金色，否则白色。
        HdIcons.star(gui, x + FAV_BTN_X, y + FAV_BTN_Y, FAV_BTN_SIZE, favorited,
                favorited ? 0xFFD6AD55 : overFav ? 0xFFD6AD55 : 0xFFFFFFFF);
    }

    @Override
    public String cardKey() {
        // Empty slots get the prefix plus the slot number; slot 3 gives "§empty3", so empty slots
        // never share a key.
        return profession != null ? profession.getId() : EMPTY_KEY_PREFIX + slotNumber;
    }

    @Override
    public String sortName() {
        // Empty slots sort under the empty string; profession cards sort under their translated
        // display name.
        return profession == null ? "" : Component.translatable(profession.getDisplayName()).getString();
    }

    @Override
    public boolean isCardReorderable() {
        // 职业卡片不能排序。
        return false;
    }

    @Override
    public boolean canStartCardDrag(int mouseX, int mouseY) {
        // 职业卡片不能拖动。
        return false;
    }

    @Override
    public void setCardDragging(boolean dragging) {
        // The host sets this; render reads it to force the hovered plate.
        this.cardDragging = dragging;
    }

    /**
     * 主词条短文本（首个 bonus）。
     */
    private MutableComponent shortBonus() {
        // Only the first bonus is summarised. With no bonuses the sub line is an empty component.
        List<IdentityBonus> bonuses = profession.getBonuses();
        if (bonuses.isEmpty()) return Component.empty();
        IdentityBonus b = bonuses.get(0);
        // XP is computed with the passive's journal entry count as the stage, the same value
        // tooltipLines uses.
        int xp = profession.effectiveBonusXp(b, journalCountOf(profession));
        MutableComponent sub = Component.translatable(b.source().shortLabelKey());
        // For a first bonus worth 12 XP, the line reads as the source's short label followed by "
        // +12".
        sub.append(Component.literal(" +" + xp));
        return sub;
    }

    /**
     * 该职业被动对应的日志条目数量；无被动时为 0。
     */
    public static int journalCountOf(Identity profession) {
        var passive = profession.getPassive();
        // The count is the size of the journal list looked up by the passive's journalId.
        return passive == null ? 0 : IdentityProjection.getProfessionJournal(passive.journalId()).size();
    }

    /**
     * 是否为当前职业。
     */
    private boolean isSelected() {
        // Calling equals on the profession id stays null-safe even when no current profession is
        // set.
        return profession != null && profession.getId().equals(IdentityProjection.getProfession());
    }

    /**
     * 卡片提示框内容；悬停在按钮上时追加操作提示。
     */
    public List<Component> getTooltip(int mouseX, int mouseY) {

        // The empty-slot tooltip is always two grey lines: the locked name, then the description
        // with the slot number filled in.
        if (profession == null) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.translatable("gui.eden_power.identity.slot.locked.name")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD));
            tooltip.add(Component.translatable("gui.eden_power.identity.slot.locked.desc", slotNumber)
                        .withStyle(ChatFormatting.GRAY));
            return tooltip;
        }

        // tooltipLines builds a new ArrayList on every call, so appending hint lines here changes
        // nothing shared.
        List<Component> tooltip = tooltipLines(profession);
        // 悬停在详情钮 / 星标时补一行操作提示。
        if (isOverDetailButton(mouseX, mouseY)) {
            tooltip.add(Component.empty());
            tooltip.add(HINT_DETAIL.copy().withStyle(ChatFormatting.GRAY));
        } else if (isOverFavoriteButton(mouseX, mouseY)) {
            tooltip.add(Component.empty());
            boolean favorited = IdentityFavoriteTools.isFavorite(profession.getId());
            tooltip.add((favorited ? HINT_FAVORITE_REMOVE : HINT_FAVORITE_ADD)
                    .copy().withStyle(ChatFormatting.GRAY));
        }

        return tooltip;
    }

    /**
     * 停靠式提示框使用的职业图标。
     */
    @Nullable
    public ResourceLocation dockIcon() {
        return IdentityIcons.of(profession);
    }

    /**
     * 构建职业的完整提示行。
     */
    public static List<Component> tooltipLines(Identity profession) {
        // Line order: name, description, mage values when the id is "mage", blank, bonuses,
        // passive, proficiency, wisdom light, blank, then selection or switch-cost lines.
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.translatable(profession.getDisplayName())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.translatable(profession.getDescription())
                .withStyle(ChatFormatting.GRAY));
        if ("mage".equals(profession.getId())) {
            tooltip.add(Component.translatable("identity.eden_power.mage.values",
                        IdentityUi.rules().manaPerExperience(), IdentityUi.rules().mageBonusExperience(),
                        IdentityUi.rules().discoveryExperience(), IdentityUi.rules().mageProficiencyPercent())
                        .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.empty());
        int journalStage = journalCountOf(profession);
        // Each bonus is described with its effective XP at the current journal stage.
        for (IdentityBonus b : profession.getBonuses()) {
            tooltip.add(b.describe(profession.effectiveBonusXp(b, journalStage)).copy().withStyle(ChatFormatting.GREEN));
        }
        IdentityPassive passive = profession.getPassive();
        if (passive != null) {
            MutableComponent passiveText = Component.translatable(passive.nameKey())
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
            passiveText.append(Component.literal(" "));
            passiveText.append(passive.describe().copy().withStyle(ChatFormatting.GRAY));
            tooltip.add(passiveText);
        }
        tooltip.add(proficiencyLine(profession));
        tooltip.add(wisdomLightLine());
        tooltip.add(Component.empty());
        // The current profession gets an "already" line with no cost or click hint; every other
        // profession gets both.
        boolean selected = profession.getId().equals(IdentityProjection.getProfession());
        if (selected) {
            tooltip.add(Component.translatable("gui.eden_power.identity.already").withStyle(ChatFormatting.GOLD));
        } else {
            String current = IdentityProjection.getProfession();
            // No current profession, or a blank one, means a cost of 0. A negative switchCost is
            // raised to 0. Both cases show the first-free line. With a cost of 5 and 3 points the
            // cost line is red; with 5 or more points it is green.
            int cost = (current == null || current.isBlank()) ? 0 : Math.max(0, IdentityUi.rules().switchCost());
            if (cost <= 0) {
                tooltip.add(Component.translatable("gui.eden_power.identity.first_free").withStyle(ChatFormatting.GREEN));
            } else {
                boolean affordable = IdentityUi.points() >= cost;
                tooltip.add(Component.translatable("gui.eden_power.identity.switch_cost", cost)
                        .withStyle(affordable ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            tooltip.add(Component.translatable("gui.eden_power.identity.click_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tooltip;
    }

    /**
     * 熟练度行：未满级显示等级与当前段进度，满级只显示等级。
     */
    private static Component proficiencyLine(Identity profession) {
        // The cumulative proficiency value is split by IdentityProficiency.describe into level,
        // progress into the level and goal.
        int cum = IdentityProjection.getProfessionProficiency(profession.getId());
        IdentityProficiency.Progress p = IdentityProficiency.describe(cum);
        MutableComponent line = Component.translatable("gui.eden_power.identity.proficiency.name")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        line.append(Component.literal(" "));
        if (p.maxed()) {
            line.append(Component.translatable("gui.eden_power.identity.proficiency.max", p.level())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            line.append(Component.translatable("gui.eden_power.identity.proficiency.progress",
                    p.level(), p.into(), p.goal()).withStyle(ChatFormatting.GRAY));
        }
        return line;
    }

    /**
     * 智慧之光行：显示所有职业累计的加成百分比。
     */
    public static Component wisdomLightLine() {
        // The total comes from every profession's proficiency and journal size, supplied as
        // lookups into IdentityProjection, so it is the same on every card.
        float amount = IdentityWisdomLight.totalBonusPercent(
                IdentityProjection::getProfessionProficiency,
                id -> IdentityProjection.getProfessionJournal(id).size());
        MutableComponent line = Component.translatable("gui.eden_power.identity.record.card.wisdom.title")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        line.append(Component.literal(" "));
        line.append(Component.translatable("gui.eden_power.identity.wisdom.desc",
                formatPercent(amount)).withStyle(ChatFormatting.GRAY));
        return line;
    }

    /**
     * 保留一位小数的百分比格式化，负数按 0（1.0 → "1"、0.5 → "0.5"）。
     */
    public static String formatPercent(float percent) {
        // Round to tenths after clamping at 0. For example, 2.46 gives round(24.6)=25, which is
        // 2.5, shown as "2.5". 3.0 gives "3.0" and then "3". -1 gives "0".
        float v = Math.round(Math.max(0.0f, percent) * 10.0f) / 10.0f;
        String s = String.valueOf(v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        // Half-open on both axes, so cards placed edge to edge never both claim the same pixel.
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 inside the card is handled; anything else returns false so the host can
        // pass the event on.
        if (button != 0 || !isMouseOver((int) mouseX, (int) mouseY)) return false;
        int mx = (int) mouseX;
        int my = (int) mouseY;
        // The star is checked before the detail button, and both need a profession, so empty slots
        // always fall through to the card click.
        if (profession != null && isOverFavoriteButton(mx, my)) {
            IdentityFavoriteTools.toggle(profession.getId());
            owner.onProfessionFavoriteToggled();
            playClick();
            return true;
        }
        if (profession != null && isOverDetailButton(mx, my)) {
            owner.openProfessionRecord(profession);
            playClick();
            return true;
        }
        // For an empty slot the host gets null and the slot number. This path plays no click
        // sound, unlike the two buttons.
        owner.onProfessionCardClicked(profession, slotNumber);
        return true;
    }

    private boolean isOverDetailButton(int mouseX, int mouseY) {
        return isOverButton(mouseX, mouseY, x + DETAIL_BTN_X, y + DETAIL_BTN_Y, DETAIL_BTN_SIZE);
    }

    private boolean isOverFavoriteButton(int mouseX, int mouseY) {
        return isOverButton(mouseX, mouseY, x + FAV_BTN_X, y + FAV_BTN_Y, FAV_BTN_SIZE);
    }

    private static boolean isOverButton(int mouseX, int mouseY, int btnX, int btnY, int size) {
        // Half-open square. With the card at x=10, the star hit area is columns 13 to 19.
        return mouseX >= btnX && mouseX < btnX + size && mouseY >= btnY && mouseY < btnY + size;
    }

    private static void playClick() {
        IdentityUi.click();
    }

    /**
     * 按比例缩放绘制文本。
     */
    private static void drawScaled(GuiGraphics gui, Component text, int x, int y, float scale, int color) {
        // Push and pop keep the scale from leaking into later drawing. Translating before scaling
        // keeps the text's top-left at (x, y) whatever the scale.
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.pose().scale(scale, scale, 1.0f);
        gui.drawString(Minecraft.getInstance().font, text, 0, 0, color, false);
        gui.pose().popPose();
    }
}
