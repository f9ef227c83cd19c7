/*
 * Draws and handles one pet row with a name, a state label, a favorite star, a movement switch and
 * three action buttons. Every render pass first calls setPos and layout, so button positions
 * always match the latest x and y before they are drawn or hit-tested. Drawing comes in layers:
 * the plate, then the portrait at Z 1050 and the content at Z 1060, all shifted higher while the
 * row is dragged. Clicks, tooltips and the unregister hold are passed to PetCardActions with the
 * button bounds computed here. Name clicks and their cancellation are reported to PetPage.
 */
package com.dalbenia.edenpower.pet.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.models.AbstractRowWidget;
import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.RowListLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tools.UiModifiers;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.network.SPetPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** One row in the pet list. */
final class PetRowWidget extends AbstractRowWidget<MainGUI> {
    private static final ResourceLocation GLYPH = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/icons/pet_summon_glyph.png");

    private static final int PAD = 2;
    private static final int GAP = 1;
    private static final float DRAG_PLATE_Z = 1070.0F;
    private static final float DRAG_FIGURE_Z = 1080.0F;
    private static final float DRAG_CONTENT_Z = 1090.0F;

    private final PetPage page;
    private final PetCardActions actions;
    /**
     * The button positions stay -1 until layout first runs.
     */
    private int favoriteX = -1;
    private int switchX = -1;
    private int action0X = -1;
    private int action1X = -1;
    private int action2X = -1;
    private int buttonY = -1;

    PetRowWidget(MainGUI host, PetPage page, SPetPayload.Row row) {
        this.page = page;
        this.actions = new PetCardActions(page, row);
    }

    @Override public String cardKey() { return actions.row.id().toString(); }

    /** Half the width of a three-column slot, less padding. */
    @Override
    public int rowWidth() {
        return (CustomScrollView.widthForColumns(3) - 4) / 2;
    }
    /** Display name of the pet. */
    String getDisplayName() { return actions.displayName(); }

    /** Display name in green. */
    Component displayNameComponent() {
        return Component.literal(getDisplayName()).withStyle(ChatFormatting.GREEN);
    }
    boolean favoriteSelected() { return actions.row.favorite(); }

    boolean favoriteEnabled() { return actions.canToggleFavorite(); }
    boolean showsSwitch() { return true; }
    boolean switchSelected() { return actions.row.freeMovement(); }
    boolean switchEnabled() { return actions.canToggleMovement(); }

    int actionButtonCount() { return 3; }
    int actionButtonSize() { return 7; }
    ResourceLocation actionButtonTexture(int index) { return actions.rowTexture(index); }
    boolean actionEnabled(int index) { return actions.enabled(index); }
    /**
     * Only indices 0 and 1 report a click sound; index 2 and any out-of-range index report none.
     */
    boolean actionClickSound(int index) { return index >= 0 && index < 2; }

    @Override
    public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        renderRowBackground(gui, x, y, mouseX, mouseY);
        renderRowForeground(gui, x, y, mouseX, mouseY);
    }

    @Override
    public void renderRowBackground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        // Positions and layout are recomputed here as well as in the foreground pass, so either
        // pass works alone.
        setPos(x, y);
        layout();
        drawRowPlate(gui, isMouseOver(mouseX, mouseY), favoriteSelected());
    }

    @Override
    public void renderRowForeground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        setPos(x, y);
        layout();
        // Feeds the third action button's bounds to the unregister hold every frame, before
        // anything is drawn.
        actions.updateUnregisterHold(action2X, buttonY, 7, mouseX, mouseY);
        // The content sits 10 above the figure so the text and buttons cover the portrait.
        renderFigure(gui, 1050.0F);
        renderContent(gui, mouseX, mouseY, 1060.0F);
    }

    @Override
    public void renderRowDragged(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        // While dragged, the plate, figure and content move to 1070, 1080 and 1090, above the 1050
        // and 1060 layers of resting rows.
        gui.pose().pushPose();
        try {
            gui.pose().translate(0.0F, 0.0F, DRAG_PLATE_Z);
            renderRowBackground(gui, x, y, mouseX, mouseY);
        } finally {
            gui.pose().popPose();
        }
        renderFigure(gui, DRAG_FIGURE_Z);
        renderContent(gui, mouseX, mouseY, DRAG_CONTENT_Z);
    }

    private void renderFigure(GuiGraphics gui, float absoluteZ) {
        // Materialize the background before translating the pose; otherwise this
        // buffered 2D quad can be emitted later at the figure's higher Z.
        gui.flush();
        gui.pose().pushPose();
        try {
            // The shift is relative to 1050: 0 for a resting row and 30 for a dragged one.
            gui.pose().translate(0.0F, 0.0F, absoluteZ - 1050.0F);
            if (!PetCardPortraits.render(gui, actions.row.type(), x + PAD + 1, iconTop(), 8)) {
                // The fallback glyph adds 1050 more, so it ends at the absolute Z: 1050 at rest,
                // 1080 when dragged.
                gui.pose().translate(0.0F, 0.0F, 1050.0F);
                gui.blit(GLYPH, x + PAD + 1, iconTop(), 8, 8, 0F, 0F, 16, 16, 16, 16);
            }
        } finally {
            gui.pose().popPose();
        }
    }

    private void renderContent(GuiGraphics gui, int mouseX, int mouseY, float absoluteZ) {
        gui.pose().pushPose();
        try {
            // Unlike the figure, content is translated by the full absolute Z.
            gui.pose().translate(0.0F, 0.0F, absoluteZ);
            drawContent(gui, mouseX, mouseY);
        } finally {
            gui.pose().popPose();
        }
    }

    private void drawContent(GuiGraphics gui, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        drawTitleAndDivider(gui, font, getDisplayName(), 0xFF55FF55, 0xFFE3D4AE);
        // The state label is right-aligned one pixel left of the star; dead takes priority over
        // stored, and anything else shows as out.
        int infoRight = favoriteX - GAP;
        drawInfo(gui, font, actions.row.dead() ? PetPage.text("state.short.dead")
                : actions.row.stored() ? PetPage.text("state.short.stored")
                : PetPage.text("state.short.out"), infoRight, 0.5F, 0xFFA79878);
        HdIcons.star(gui, favoriteX, buttonY, 7, favoriteSelected(),
                buttonColor(overFavorite(mouseX, mouseY), favoriteEnabled()));
        ModTooltipStyle.drawSwitch(gui, switchX, buttonY, 13, 7, switchSelected(),
                overSwitch(mouseX, mouseY), switchEnabled());
        drawAction(gui, 0, action0X, mouseX, mouseY);
        drawAction(gui, 1, action1X, mouseX, mouseY);
        drawAction(gui, 2, action2X, mouseX, mouseY);
    }

    /**
     * Buttons are placed from the right edge leftward with PAD 2 and GAP 1; for x 0 and width W,
     * action2 sits at W-9, action1 at W-17, action0 at W-25, the switch at W-39 and the star at
     * W-47, all at y+1.
     */
    private void layout() {
        buttonY = y + 1;
        action2X = x + rowWidth() - PAD - 7;
        action1X = action2X - GAP - 7;
        action0X = action1X - GAP - 7;
        switchX = action0X - GAP - 13;
        favoriteX = switchX - GAP - 7;
    }

    private void drawAction(GuiGraphics gui, int index, int bx, int mx, int my) {
        int color = buttonColor(overAction(index, mx, my), actionEnabled(index));
        // Tint and blend are set only for this blit and reset right after, so later draws are not
        // tinted; the 28x28 texture is drawn scaled to 7x7.
        HdDraw.tint(gui, color);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.blit(actionButtonTexture(index), bx, buttonY, 7, 7, 0F, 0F, 28, 28, 28, 28);
        RenderSystem.disableBlend();
        HdDraw.resetTint(gui);
    }

    private static int buttonColor(boolean hovered, boolean enabled) {
        // A disabled button stays gray even when hovered; otherwise hover gives gold and rest
        // gives white.
        return !enabled ? 0xFF777777 : hovered ? 0xFFD6AD55 : 0xFFFFFFFF;
    }

    private boolean overFavorite(int mx, int my) { return isOverButton(mx, my, favoriteX, buttonY, 7); }
    private boolean overSwitch(int mx, int my) { return isOverButton(mx, my, switchX, buttonY, 13, 7); }
    private boolean overAction(int index, int mx, int my) {
        int bx = switch (index) {
            case 0 -> action0X;
            case 1 -> action1X;
            case 2 -> action2X;
            // Only indices 0 to 2 exist; actionButtonAt never passes anything else.
            default -> throw new IndexOutOfBoundsException(index);
        };
        return isOverButton(mx, my, bx, buttonY, 7);
    }

    int actionButtonAt(int mx, int my) {
        // Returns the first action under the pointer, or -1 when there is none.
        for (int i = 0; i < actionButtonCount(); i++) if (overAction(i, mx, my)) return i;
        return -1;
    }
    boolean isOverFavoriteButton(int mx, int my) { return overFavorite(mx, my); }
    boolean isOverSwitch(int mx, int my) { return overSwitch(mx, my); }
    boolean isOverPreview(int mx, int my) { return isOverButton(mx, my, x + PAD + 1, iconTop(), 8); }
    boolean isOverName(int mx, int my) {
        // The name area must be inside the row, off every button, and between the title's left
        // edge and the divider.
        return isMouseOver(mx, my) && !isOverRowButton(mx, my)
                && mx >= x + RowListLayout.titleLeft()
                && mx < x + RowListLayout.dividerX(Minecraft.getInstance().font);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double scrollY) {
        // Zooming the portrait needs a nonzero scroll, the pointer over the preview icon and left
        // shift held; otherwise the scroll is not consumed.
        if (scrollY == 0.0 || !isOverPreview(mouseX, mouseY) || !UiModifiers.leftShift()) return false;
        return PetCardPortraits.adjustUserScale(actions.row.type(), scrollY);
    }
    @Override public boolean isOverRowButton(int mx, int my) {
        return overFavorite(mx, my)
                || overSwitch(mx, my)
                || actionButtonAt(mx, my) >= 0;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any left click inside the row is consumed, even on empty space; other buttons and
        // outside clicks are not.
        if (button != 0 || !isMouseOver((int) mouseX, (int) mouseY)) return false;
        int mx = (int) mouseX, my = (int) mouseY;
        if (isOverRowButton(mx, my)) {
            // Any row control cancels a pending name click.
            page.cancelNameClick();
        }
        if (overFavorite(mx, my)) {
            // The click sound plays even when the toggle is disabled, giving feedback without
            // changing anything.
            playClick();
            if (favoriteEnabled()) {
                actions.toggleFavorite();
            }
            return true;
        }
        if (overSwitch(mx, my)) {
            playClick();
            if (switchEnabled()) {
                actions.toggleMovement();
            }
            return true;
        }
        int action = actionButtonAt(mx, my);
        if (action >= 0) {
            // The default branch covers index 2, since actionButtonAt returns only 0 to 2 here.
            int left = switch (action) { case 0 -> action0X; case 1 -> action1X; default -> action2X; };
            actions.press(action, left, buttonY, 7);
            return true;
        }
        // A click on the name starts a name click on the page; a click anywhere else in the row
        // cancels one.
        if (isOverName(mx, my)) page.nameClicked(actions.row, mx, my);
        else page.cancelNameClick();
        return true;
    }

    private static void playClick() {
        UiInteractionSettings.playClick();
    }

    List<Either<FormattedText, TooltipComponent>> getTooltip(int mx, int my) {
        // Outside the row there is no tooltip; inside, the hovered control decides what
        // actions.tooltip builds.
        return isMouseOver(mx, my)
                ? actions.tooltip(actionButtonAt(mx, my), overFavorite(mx, my), overSwitch(mx, my), isOverName(mx, my))
                : List.of();
    }

    /** Docks the full pet detail while the row is hovered. */
    @Override
    public boolean renderDocked(MainGUI host, GuiGraphics gui, int left, int top, int width, int height,
                                int mouseX, int mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Expects the first tooltip entry to be a PetTooltipData on the right side; an empty list
        // or a text entry would throw here.
        PetTooltipData data = (PetTooltipData) getTooltip(mouseX, mouseY).getFirst().right().orElseThrow();
        PetDetailClient.render(gui, host.font(), data, left, top, width, height);
        return true;
    }
}
