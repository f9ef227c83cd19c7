/*
 * Draws one pet card and turns mouse input on it into pet actions. render stores the card's screen
 * origin in x and y, and every hit test adds its offsets to that origin, so clicks, scrolls and
 * tooltips match the position drawn last. Drawing runs in three pose-stack passes: the plate, then
 * the clipped portrait or a fallback glyph, then the title, divider, star, switch and action
 * buttons, each on fixed Z layers that rise while the card is dragged. State changes go through
 * PetCardActions, PetPage and PetCardPortraits; the only mutable state here is the origin and the
 * dragging flag.
 */
package com.dalbenia.edenpower.pet.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.CardLayout;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tools.UiModifiers;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.network.SPetPayload;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * One pet card: preview, name and favorite star, a free-movement switch, the
 * stationary-row action buttons and the docked detail tooltip. Stateless
 * presentation and local preview interaction only — every mutation goes
 * through the owning {@link PetPage}.
 */
final class PetCardWidget implements CardWidget {
    /**
     * Drawn at 16x16 in place of the portrait whenever PetCardPortraits.render reports that
     * nothing was drawn.
     */
    private static final ResourceLocation GLYPH =
            ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/pet_summon_glyph.png");
    /**
     * The preview box offsets are shared by the portrait draw and overPreview, so shift-scroll
     * scaling only reacts over the drawn portrait.
     */
    private static final int PREVIEW_X = 4;
    private static final int PREVIEW_Y = 4;
    private static final int PREVIEW_SIZE = 22;
    /**
     * Origin of the 13x7 switch track; drawSwitch and overSwitch use the same box.
     */
    private static final int SWITCH_X = 47;
    private static final int SWITCH_Y = 7;
    /**
     * Right edge of the title area; the name hit box spans from contentX (25) to here, so it is 20
     * pixels wide.
     */
    private static final int TITLE_RIGHT = 45;
    /** Fixed dragged-frame layer that must render above every ordinary card. */
    static final float DRAG_PLATE_Z = 1070.0F;
    /** Fixed portrait arc above the dragged card plate and text. */
    static final float DRAG_FIGURE_Z = 1080.0F;
    /** Fixed dragged-card text and icons above the dragged plate and figure. */
    static final float DRAG_CONTENT_Z = 1090.0F;
    private final PetPage page;
    private final PetCardActions actions;
    /**
     * Set on every render; before the first render the origin is 0,0, so hit tests are made
     * against that corner.
     */
    private int x;
    private int y;
    /**
     * Set through setCardDragging; while true, the plate, portrait and content are drawn on the
     * higher drag layers.
     */
    private boolean dragging;

    PetCardWidget(MainGUI host, PetPage page, SPetPayload.Row row) {
        this.page = page;
        // The row is held for the widget's lifetime, so a changed row needs a new widget.
        this.actions = new PetCardActions(page, row);
    }

    /** Unique pet identity. */
    @Override
    public String cardKey() {
        // Keyed by UUID rather than by name, so two pets with the same name still get distinct
        // cards.
        return actions.row.id().toString();
    }

    /** The pet's selectable name. */
    String getDisplayName() {
        return actions.displayName();
    }

    /** The pet's name styled in green. */
    Component displayNameComponent() {
        return Component.literal(getDisplayName()).withStyle(ChatFormatting.GREEN);
    }

    boolean favoriteSelected() {
        return actions.row.favorite();
    }

    boolean favoriteEnabled() {
        return actions.canToggleFavorite();
    }

    boolean showsSwitch() {
        return true;
    }

    boolean switchSelected() {
        return actions.row.freeMovement();
    }

    boolean switchEnabled() {
        return actions.canToggleMovement();
    }

    int contentX() {
        return 25;
    }

    int actionButtonX(int index) {
        // Buttons are right-aligned, 10 pixels apart: with COUNT 3, index 0 is at 53 - 2*10 = 33,
        // index 1 at 43 and index 2 at 53, leaving a 3-pixel gap between 7-pixel buttons.
        return 53 - (PetCardActions.COUNT - 1 - index) * 10;
    }

    int actionButtonCount() {
        return PetCardActions.COUNT;
    }

    int actionButtonSize() {
        return 7;
    }

    ResourceLocation actionButtonTexture(int index) {
        return actions.rowTexture(index);
    }

    boolean actionEnabled(int index) {
        return actions.enabled(index);
    }

    boolean actionClickSound(int index) {
        // Only indices 0 and 1 report a click sound; index 2 maps to action 7, which press routes
        // to the unregister hold instead of a click.
        return index >= 0 && index < 2;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY, float partialTick) {
        this.x = x;
        this.y = y;
        // Called every frame with the same unregister button box (index 2, y + 16, size 7) that
        // mouseClicked passes to press, so the hold tracks the same bounds it started on.
        actions.updateUnregisterHold(x + actionButtonX(2), y + 16, 7, mouseX, mouseY);
        boolean hovered = isMouseOver(mouseX, mouseY);
        // Queued drawing is flushed before the translate so that it is emitted at its own depth
        // and not at the plate's layer.
        g.flush();
        g.pose().pushPose();
        try {
            // While dragging, the plate is lifted to DRAG_PLATE_Z so it covers every ordinary card
            // underneath.
            g.pose().translate(0.0F, 0.0F, dragging ? DRAG_PLATE_Z : 0.0F);
            ModTooltipStyle.drawStatePlate(g, x, y, cardWidth(), cardHeight(),
                    ModTooltipStyle.PlateKind.CARD, hovered || dragging, favoriteSelected(), true);
            g.flush();
        } finally {
            g.pose().popPose();
        }
        // Clips the portrait to the left column with a 1-pixel inset: from x + 1 to x + 24 and
        // from y + 1 to the bottom edge minus 1.
        g.enableScissor(x + 1, y + 1, x + contentX() - 1, y + cardHeight() - 1);
        g.pose().pushPose();
        try {
            g.pose().translate(0.0F, 0.0F, dragging ? 30.0F : 0.0F);
            if (!PetCardPortraits.render(g, actions.row.type(), x + PREVIEW_X, y + PREVIEW_Y, PREVIEW_SIZE)) {
                // The fallback glyph is raised to PREVIEW_Z inside the same clipped pass, at
                // offset 7,7.
                g.pose().translate(0.0F, 0.0F, PetCardPortraits.PREVIEW_Z);
                g.blit(GLYPH, x + 7, y + 7, 16, 16, 0, 0, 16, 16, 16, 16);
            }
            g.flush();
        } finally {
            g.pose().popPose();
            g.disableScissor();
        }
        g.pose().pushPose();
        try {
            // Text and icons go on CARD_FRONT_Z normally and on DRAG_CONTENT_Z while dragging, so
            // the dragged card's content stays above its plate and figure.
            g.pose().translate(0.0F, 0.0F, dragging ? DRAG_CONTENT_Z : PetCardPortraits.CARD_FRONT_Z);
            CardLayout.drawTitle(g, Minecraft.getInstance().font,
                    displayNameComponent(),
                    x, y, contentX(), TITLE_RIGHT, 0.68F, 0xFFFFFFFF);
            ModTooltipStyle.drawFadingDivider(g, x + contentX(), x + 60, y + 15, 0xFFE3D4AE);
            // The star's position and 7-pixel size match the overFavorite box at (3, 19).
            HdIcons.star(g, x + 3, y + 19, 7,
                    favoriteSelected(), buttonColor(overFavorite(mouseX, mouseY), favoriteEnabled()));
            ModTooltipStyle.drawSwitch(g, x + SWITCH_X, y + SWITCH_Y, 13, 7, switchSelected(),
                    overSwitch(mouseX, mouseY), switchEnabled());
            for (int i = 0; i < actionButtonCount(); i++) {
                drawAction(g, i, mouseX, mouseY);
            }
            g.flush();
        } finally {
            g.pose().popPose();
        }
    }

    private void drawAction(GuiGraphics g, int index, int mouseX, int mouseY) {
        // Every action button sits on the row 16 pixels below the card top.
        int bx = x + actionButtonX(index), by = y + 16;
        int color = buttonColor(overAction(index, mouseX, mouseY), actionEnabled(index));
        HdDraw.tint(g, color);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The 28x28 texture is scaled down into a 7x7 square, tinted by the color from
        // buttonColor.
        g.blit(actionButtonTexture(index), bx, by, 7, 7, 0, 0, 28, 28, 28, 28);
        RenderSystem.disableBlend();
        HdDraw.resetTint(g);
    }

    private static int buttonColor(boolean hovered, boolean enabled) {
        // Disabled takes precedence over hover: a hovered, disabled button is still gray
        // (0xFF777777); otherwise gold when hovered and white when idle.
        return !enabled ? 0xFF777777 : hovered ? 0xFFD6AD55 : 0xFFFFFFFF;
    }

    boolean isMouseOver(int mx, int my) {
        return mx >= x && mx < x + cardWidth() && my >= y && my < y + cardHeight();
    }

    private boolean overPreview(int mx, int my) {
        return inside(mx, my, PREVIEW_X, PREVIEW_Y, PREVIEW_SIZE, PREVIEW_SIZE);
    }

    private boolean overFavorite(int mx, int my) {
        return inside(mx, my, 3, 19, 7, 7);
    }

    // The full track is the interaction target.
    private boolean overSwitch(int mx, int my) {
        return inside(mx, my, SWITCH_X, SWITCH_Y, 13, 7);
    }

    private boolean overAction(int index, int mx, int my) {
        return inside(mx, my, actionButtonX(index), 16, 7, 7);
    }

    /**
     * Ranges are half-open: with ox 3 and w 7, a match covers x + 3 through x + 9.
     */
    private boolean inside(int mx, int my, int ox, int oy, int w, int h) {
        return mx >= x + ox && mx < x + ox + w && my >= y + oy && my < y + oy + h;
    }

    /**
     * Returns the first button under the pointer, or -1 when there is none; the tooltip code reads
     * -1 as no button.
     */
    int actionButtonAt(int mx, int my) {
        for (int i = 0; i < actionButtonCount(); i++) if (overAction(i, mx, my)) return i;
        return -1;
    }

    boolean isOverFavoriteButton(int mx, int my) {
        return overFavorite(mx, my);
    }

    boolean isOverSwitch(int mx, int my) {
        return overSwitch(mx, my);
    }

    boolean isOverName(int mx, int my) {
        // The name box runs from y + 7 to y + 14, covering the 8-pixel title line.
        return inside(mx, my, contentX(), 7, TITLE_RIGHT - contentX(), 8);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the card are handled; anything else returns false so other
        // widgets can take it. The coordinates are truncated to ints.
        if (button != 0 || !isMouseOver((int) mouseX, (int) mouseY)) return false;
        int mx = (int) mouseX, my = (int) mouseY;
        // The name is tested first; any other click in the card cancels a pending name click.
        if (isOverName(mx, my)) {
            page.nameClicked(actions.row, mx, my);
            return true;
        }
        page.cancelNameClick();
        // The star and the switch play a click and consume the event even when disabled, but only
        // toggle when enabled.
        if (overFavorite(mx, my)) {
            playClick();
            if (favoriteEnabled()) actions.toggleFavorite();
            return true;
        }
        if (overSwitch(mx, my)) {
            playClick();
            if (switchEnabled()) actions.toggleMovement();
            return true;
        }
        int action = actionButtonAt(mx, my);
        if (action >= 0) {
            actions.press(action, x + actionButtonX(action), y + 16, 7);
            return true;
        }
        // A click on empty card space is still consumed.
        return true;
    }

    private static void playClick() {
        UiInteractionSettings.playClick();
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double delta) {
        // Scaling needs a nonzero delta, left shift held and the pointer over the preview;
        // otherwise the scroll is not consumed.
        return delta != 0 && UiModifiers.leftShift() && overPreview(mouseX, mouseY)
                ? PetCardPortraits.adjustUserScale(actions.row.type(), delta)
                : false;
    }

    @Override
    public boolean canStartCardDrag(int mx, int my) {
        // A drag can start anywhere on the card except the star, the switch and the action
        // buttons.
        return isMouseOver(mx, my) && !overFavorite(mx, my)
                && !overSwitch(mx, my) && actionButtonAt(mx, my) < 0;
    }

    @Override
    public void setCardDragging(boolean dragging) {
        this.dragging = dragging;
        // Starting a drag cancels any pending name click, so that click is not carried through the
        // drag.
        if (dragging) page.cancelNameClick();
    }

    List<Either<FormattedText, TooltipComponent>> getTooltip(int mx, int my) {
        if (!isMouseOver(mx, my)) return List.of();
        // PetCardActions picks the tooltip action by priority: star, then switch, then button,
        // then name (16), and 0 otherwise.
        return actions.tooltip(actionButtonAt(mx, my),
                overFavorite(mx, my), overSwitch(mx, my), isOverName(mx, my));
    }

    @Override
    public boolean renderDocked(GuiGraphics g, Font font, int left, int top, int width,
                                int height, int mouseX, int mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Expects petTooltip to put a PetTooltipData component first; orElseThrow raises if the
        // first entry is text.
        var data = (PetTooltipData) getTooltip(mouseX, mouseY).getFirst().right().orElseThrow();
        PetDetailClient.render(g, font, data, left, top, width, height);
        return true;
    }

    /**
     * Intentionally empty: this card shows its details only through renderDocked.
     */
    @Override
    public void renderFloating(GuiGraphics g, Font font, int mouseX, int mouseY,
                               BiConsumer<GuiGraphics, List<Component>> plain) {
    }
}
