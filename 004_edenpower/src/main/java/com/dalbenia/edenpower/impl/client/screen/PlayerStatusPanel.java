/*
 * Draws the left status panel of the main screen: a bordered plate, an SP counter box, an XP bar,
 * a player model that turns toward the mouse, and the profession name, with an exchange button and
 * an auto-exchange button stacked above the SP box. The host supplies the panel origin, font and
 * drag state. init must run before the buttons exist. Render, tooltip and left-click handling each
 * re-sync the buttons to the host's current origin first, so the widgets follow the panel when it
 * moves. Displayed numbers are read from ClientCache each frame, while the formatted SP text and
 * texture-presence lookups are cached across frames.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.models.SpExchangeButton;
import com.dalbenia.edenpower.impl.client.models.SpPlaceholderButton;
import com.dalbenia.edenpower.impl.client.tools.DetailNumbers;
import com.dalbenia.edenpower.impl.client.tools.UiHitTest;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;
import com.dalbenia.edenpower.network.CAutoExchangePayload;
import com.dalbenia.edenpower.network.CExchangeSpPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Left status panel of {@link MainGUI}.
 * Draws XP progress bar, SP box, player model, and profession plate,
 * with {@link SpExchangeButton} and {@link SpPlaceholderButton} above the SP
 * box. {@link #init} creates the exchange buttons after host setup; {@link #render}
 * draws the panel, forwards button rendering with drag-aware tooltip
 * suppression, and {@link #renderTooltip} handles hover tooltips.
 *
 * <br><br>Dependencies: {@link MainGUI}, {@link ClientCache}, {@link SpExchangeButton},
 * {@link SpPlaceholderButton}, {@link ModTooltipStyle}, {@link ModTooltipData},
 * {@link DetailNumbers}, {@link UiHitTest}
 * <br>Dependents: {@link MainGUI} (host)
 */
public class PlayerStatusPanel {

    // ========================================================================
    // Geometry
    // ========================================================================

    /**
     * Outer panel size.
     */
    public static final int WIDTH = 76;
    /**
     * Every vertical position below is derived bottom-up from HEIGHT, so changing it moves the
     * whole SP/button/XP stack together.
     */
    public static final int HEIGHT = 174;

    /**
     * Source size of the profession name art; it is drawn at IDENTITY_NAME_SCALE, so 136x70
     * becomes about 31x16 on screen.
     */
    private static final int IDENTITY_NAME_TEX_W = 136;
    private static final int IDENTITY_NAME_TEX_H = 70;
    private static final float IDENTITY_NAME_SCALE = 0.225f;
    private static final int PADDING = 3;

    // exchange for sp button is 70 wide with padding 3 per side
    private static final int IDENTITY_NAME_TEX_SCALED_W = Math.round(IDENTITY_NAME_TEX_W * IDENTITY_NAME_SCALE); // 31
    private static final int IDENTITY_NAME_TEX_SCALED_H = Math.round(IDENTITY_NAME_TEX_H * IDENTITY_NAME_SCALE); // 16
    private static final int IDENTITY_NAME_MARGIN = 4;

    /**
     * Horizontally centers the scaled art: (76 - 31) / 2 = 22 with integer division.
     */
    private static final int IDENTITY_NAME_X = (WIDTH - IDENTITY_NAME_TEX_SCALED_W) / 2;
    /**
     * 3 + 4 = 7 pixels below the panel top.
     */
    private static final int IDENTITY_NAME_Y = PADDING + IDENTITY_NAME_MARGIN; // IDENTITY_NAME_MARGIN units buffer above name


    private static final int CONTENT_W = WIDTH - 2 * PADDING; // 70

    private static final int XP_BAR_X = PADDING;
    private static final int XP_BAR_W = CONTENT_W;
    /**
     * A 5-pixel fill plus a 1-pixel border above and below; renderXpBar insets the fill by 1 on
     * each side to match.
     */
    private static final int XP_BAR_H = 5 + 2;

    private static final int STACK_GAP = 4;

    private static final int SIDE_BUTTON_X = PADDING;
    private static final int SIDE_BUTTON_W = CONTENT_W;
    private static final int SIDE_BUTTON_H = 15;

    // SP counter box below side buttons, pinned to bottom
    private static final int SP_BOX_X = PADDING;
    private static final int SP_BOX_W = CONTENT_W;
    private static final int SP_BOX_H = 15;
    /**
     * Pinned to the bottom edge: 174 - 3 - 15 = 156.
     */
    private static final int SP_BOX_Y = HEIGHT - PADDING - SP_BOX_H; // 156

    /**
     * One gap and one button height above the SP box: 156 - 4 - 15 = 137.
     */
    private static final int AUTO_EXCHANGE_BUTTON_Y = SP_BOX_Y - STACK_GAP - SIDE_BUTTON_H; // 137

    /**
     * 137 - 4 - 15 = 118, directly above the auto-exchange button.
     */
    private static final int EXCHANGE_BUTTON_Y = AUTO_EXCHANGE_BUTTON_Y - STACK_GAP - SIDE_BUTTON_H; // 118


    /**
     * 118 - 4 - 7 = 107; the XP bar sits above both buttons and also marks where the player model
     * area ends.
     */
    private static final int XP_BAR_Y = EXCHANGE_BUTTON_Y - STACK_GAP - XP_BAR_H; // 107


    private static final int ENTITY_PREVIEW_H = 55;
    private static final int ENTITY_AREA_BOTTOM = XP_BAR_Y;
    private static final int ENTITY_FEET_CENTERED_Y = 82;
    /**
     * Feet line of the rendered player model, relative to the panel top: 82 + 12 = 94.
     */
    private static final int ENTITY_FEET_Y = ENTITY_FEET_CENTERED_Y + 12; // 94

    private static final int SP_BOX_TEXT_X = 4;
    private static final int SP_BOX_TEXT_Y = 4;

    private static final Component SP_LABEL = Component.translatable("gui.eden_power.SP");

    // ========================================================================
    // State
    // ========================================================================

    private final MainGUI host;
    /**
     * Both buttons stay null until init runs, which is why every use below is null-checked.
     */
    private SpExchangeButton exchangeButton;
    private SpPlaceholderButton autoExchangeButton;

    public PlayerStatusPanel(MainGUI host) {
        this.host = host;
    }

    /**
     * Positions set here use the origin at init time; syncWidgetPositions corrects them later if
     * the panel moves. The exchange callback sends a request with no arguments, and the
     * auto-exchange callback forwards the button's enabled flag to the server.
     */
    public void init() {
        // Exchange and auto-exchange buttons, stacked above the SP box.
        this.exchangeButton = new SpExchangeButton(host.panelLeft() + SIDE_BUTTON_X,
                host.panelTop() + EXCHANGE_BUTTON_Y,
                SIDE_BUTTON_W,
                SIDE_BUTTON_H,
                () -> PacketDistributor.sendToServer(new CExchangeSpPayload()));

        this.autoExchangeButton = new SpPlaceholderButton(host.panelLeft() + SIDE_BUTTON_X,
                host.panelTop() + AUTO_EXCHANGE_BUTTON_Y,
                SIDE_BUTTON_W,
                SIDE_BUTTON_H,
                enabled -> PacketDistributor.sendToServer(new CAutoExchangePayload(enabled)));
    }

    /**
     * Recomputes the buttons' absolute screen positions from the panel-relative constants. Because
     * the host origin can change between frames, callers run this before drawing, hit-testing or
     * clicking the buttons.
     */
    private void syncWidgetPositions() {
        int left = host.panelLeft();
        int top = host.panelTop();
        if (exchangeButton != null) {
            exchangeButton.setX(left + SIDE_BUTTON_X);
            exchangeButton.setY(top + EXCHANGE_BUTTON_Y);
        }
        if (autoExchangeButton != null) {
            autoExchangeButton.setX(left + SIDE_BUTTON_X);
            autoExchangeButton.setY(top + AUTO_EXCHANGE_BUTTON_Y);
        }
    }

    // ========================================================================
    // Render
    // ========================================================================

    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        final int leftPos = host.panelLeft();
        final int topPos = host.panelTop();

        // Bordered panel background
        ModTooltipStyle.drawPanelPlate(gui, leftPos, topPos, WIDTH, HEIGHT, ModTooltipStyle.PanelKind.LEFT);
        // Drawn after the background plate so these elements appear on top of it.
        renderStrings(gui, mouseX, mouseY, leftPos, topPos);
        renderXpBar(gui, leftPos, topPos);
        renderEntity(gui, 30, mouseX, mouseY, leftPos, topPos);
        renderProfessionName(gui, leftPos, topPos);

        // Runs before the buttons render, so they draw at this frame's origin rather than at the
        // one captured in init.
        syncWidgetPositions();

        // While the panel is being dragged, button tooltips are suppressed so they do not flash as
        // the cursor sweeps over them.
        boolean dragging = host.isStatusPanelDragging();

        if (exchangeButton != null) {
            exchangeButton.setTooltipSuppressed(dragging);
            exchangeButton.render(gui, mouseX, mouseY, partialTick);
        }
        if (autoExchangeButton != null) {
            autoExchangeButton.setTooltipSuppressed(dragging);
            autoExchangeButton.render(gui, mouseX, mouseY, partialTick);
        }
    }

    public boolean renderTooltip(GuiGraphics gui, int mouseX, int mouseY) {
        // No tooltip at all while dragging; returning false lets the host treat the hover as
        // unhandled.
        if (host.isStatusPanelDragging()) return false;

        syncWidgetPositions();

        // The buttons are checked first, and the first one that draws a tooltip ends the search.
        if (exchangeButton != null && exchangeButton.renderHoverTooltip(gui, mouseX, mouseY)) {
            return true;
        }
        if (autoExchangeButton != null && autoExchangeButton.renderHoverTooltip(gui, mouseX, mouseY)) {
            return true;
        }

        final int leftPos = host.panelLeft();
        final int topPos = host.panelTop();

        // The hit box runs from one pixel above the 7-pixel bar and is 9 tall (rows 106 to 114),
        // giving one pixel of slack on each side. The resulting text reads "xp/goal [" followed by
        // the green exchange-cost text and a green "]".
        if (UiHitTest.contains(mouseX, mouseY, leftPos + SIDE_BUTTON_X, topPos + XP_BAR_Y - 1, SIDE_BUTTON_W, 9)) {
            MutableComponent xpText = Component.literal(DetailNumbers.valueSmartFormat(ClientCache.getXP()) + "/" + DetailNumbers.valueSmartFormat(ClientCache.getXpGoal()) + " [");
            MutableComponent spText = Component.translatable("button.eden_power.exchange_sp", ClientCache.getExchangeCost())
                    .withStyle(ChatFormatting.GREEN);
            final Component finalText =
                    xpText
                    .append(spText)
                    .append(Component.literal("]").withStyle(ChatFormatting.GREEN));
            renderModTooltip(gui, List.of(finalText), mouseX, mouseY);
            return true;
        }

        // Hovering the SP box shows the amount of SP already allocated, not the spendable amount
        // drawn inside the box.
        if (UiHitTest.contains(mouseX, mouseY, leftPos + SIDE_BUTTON_X, topPos + SP_BOX_Y, SIDE_BUTTON_W, SP_BOX_H)) {
            renderModTooltip(gui, List.of(
                    Component.translatable("gui.eden_power.SP.tooltip_consumed", DetailNumbers.valueSmartFormat(ClientCache.getAllocatedSp()))
            ), mouseX, mouseY);
            return true;
        }

        // Nothing in this panel is hovered, so the host may show some other tooltip.
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled; other buttons return immediately without syncing
        // positions.
        if (button != 0) return false;
        syncWidgetPositions();
        // The exchange button gets the first chance at the click; the auto-exchange button only
        // sees it if the first one does not consume it.
        if (exchangeButton != null && exchangeButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (autoExchangeButton != null && autoExchangeButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return false;
    }

    // ========================================================================
    // Panels
    // ========================================================================

    private int cachedSpForText = Integer.MIN_VALUE;
    /**
     * Formatted SP text is rebuilt only when the SP value changes. Starting the key at
     * Integer.MIN_VALUE makes the first render build it.
     */
    private Component cachedSpText = null;

    private void renderStrings(GuiGraphics gui, int mouseX, int mouseY, int leftPos, int topPos) {
        // Both SP strings are drawn at 60% size; yOffset nudges them one pixel down inside the
        // box.
        float scale = .6f;
        int yOffset = 1;
        // Hover is tracked manually because the SP row is a drawn plate, not a widget.
        final boolean spHovered = UiHitTest.contains(mouseX, mouseY,
                leftPos + SP_BOX_X, topPos + SP_BOX_Y, SIDE_BUTTON_W, SP_BOX_H);
        ModTooltipStyle.drawStatusPlate(gui, leftPos + SP_BOX_X, topPos + SP_BOX_Y,
                SIDE_BUTTON_W, SP_BOX_H,
                ModTooltipStyle.StatusPlateKind.BUTTON,
                spHovered ? ModTooltipStyle.StatusPlateState.HOVER : ModTooltipStyle.StatusPlateState.NORMAL);
        // Tint the SP text gold when hovered.
        final int color = spHovered ? 0xFFD6AD55 : 0xFFFFFFFF;
        // Left label
        gui.pose().pushPose();
        // Translate first, then scale, so the label's anchor stays at box offset (4, 5) in screen
        // pixels while only the glyphs shrink.
        gui.pose().translate(leftPos + SP_BOX_X + SP_BOX_TEXT_X, topPos + SP_BOX_Y + SP_BOX_TEXT_Y + yOffset, 0);
        gui.pose().scale(scale, scale, 1.0f);
        gui.drawString(host.font(), SP_LABEL, 0, 0, color, false);
        gui.pose().popPose();

        // Right value (right-aligned)
        final int sp = ClientCache.getSP();
        // Reformats only on change, so frames with the same SP reuse one Component.
        if (sp != cachedSpForText) {
            cachedSpForText = sp;
            cachedSpText = Component.literal(String.valueOf((DetailNumbers.valueSmartFormat(sp))));
        }
        final Component spValue = cachedSpText;
        // The width is measured at full size, but drawing at x = -textW inside the 0.6 scale moves
        // the text left by 0.6 × textW. The drawn text is also 0.6 × textW wide, so its right edge
        // lands exactly on rightLimit.
        final int textW = host.font().width(spValue);
        // left + 3 + 70 - 4 - 1 = left + 68, leaving the same 4-pixel inset as the label plus one
        // pixel for the border.
        final int rightLimit = leftPos + SP_BOX_X + SP_BOX_W - SP_BOX_TEXT_X - 1; // fit within border
        gui.pose().pushPose();
        gui.pose().translate(rightLimit, topPos + SP_BOX_Y + SP_BOX_TEXT_Y + yOffset, 0);
        gui.pose().scale(scale, scale, 1.0f);
        gui.drawString(host.font(), spValue, -textW, 0, color, false);
        gui.pose().popPose();
    }

    private void renderXpBar(GuiGraphics gui, int leftPos, int topPos) {
        // Bordered plate first, then the gradient fill on top
        ModTooltipStyle.drawStatusPlate(gui, leftPos + XP_BAR_X, topPos + XP_BAR_Y,
                XP_BAR_W, XP_BAR_H, ModTooltipStyle.StatusPlateKind.XP_BAR, ModTooltipStyle.StatusPlateState.NORMAL);

        final float xpStat = ClientCache.getXP();
        final float xpGoal = ClientCache.getXpGoal();
        // A non-positive goal leaves an empty bordered bar instead of dividing by zero.
        if (xpGoal <= 0) return;

        // Capped at a full bar. Example: 30 XP of a 120 goal gives 0.25, and 0.25 × 68 inner
        // pixels = 17 pixels of fill.
        float ratio = Math.min(1.0f, xpStat / xpGoal);
        // Inner fill rect = interior (inset 1 each side from the bordered plate)
        int innerWidth = XP_BAR_W - 2;
        // Truncates toward zero, so any fill under one pixel, or a negative ratio, draws nothing.
        int widthToDraw = (int) (ratio * innerWidth);
        if (widthToDraw > 0) {
            // The vertical gradient goes from the light colour at the top to the dark colour at
            // the bottom, inside the 1-pixel border.
            gui.fillGradient(
                    leftPos + XP_BAR_X + 1,
                    topPos + XP_BAR_Y + 1,
                    leftPos + XP_BAR_X + 1 + widthToDraw,
                    topPos + XP_BAR_Y + XP_BAR_H - 1,
                    0xFFE8D49A,
                    0xFF9C7C34
            );
        }
    }

    /**
     * Scratch quaternions reused by {@link #renderEntity} to avoid per-frame allocations.
     */
    private final Quaternionf entityQuat = new Quaternionf();
    /**
     * Second scratch quaternion, holding the mouse-driven tilt before it is multiplied into
     * entityQuat.
     */
    private final Quaternionf entityQuatTilt = new Quaternionf();
    /** Camera translation scratch used by {@link #renderEntity}: a fixed origin. */
    private final Vector3f entityTranslation = new Vector3f();

    private void renderEntity(GuiGraphics gui, int scale, int mouseX, int mouseY, int leftPos, int topPos) {
        // No local player exists outside a world, so the model is skipped.
        final net.minecraft.world.entity.LivingEntity player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;

        // Horizontal center of the content area: left + 3 + 35; y is the feet line.
        final int x = leftPos + PADDING + (CONTENT_W / 2);
        final int y = topPos + ENTITY_FEET_Y;

        final float fx = (float) x - (float) mouseX;
        // Vertical offset is measured from 50 pixels above the feet, so a cursor at that height
        // gives no pitch.
        final float fy = (float) (y - 50) - (float) mouseY;
        // atan(offset / 40) turns the pixel offsets into bounded angles. Example: a cursor 40
        // pixels left of center gives atan(1) ≈ 0.785, so the body yaw becomes about 180 + 15.7
        // and the head yaw about 180 + 31.4.
        final float atanX = (float) Math.atan(fx / 40.0);
        final float atanY = (float) Math.atan(fy / 40.0);

        // Vanilla renderEntityInInventory conventions: correction = rotateZ(PI), tilt by rotateX.
        final org.joml.Quaternionf q = entityQuat.identity().rotateZ((float) Math.PI);
        // atanY × 20 is treated as degrees and converted to radians for rotateX.
        final org.joml.Quaternionf qTilt = entityQuatTilt.identity().rotateX(atanY * 20.0f * (float) Math.PI / 180.0f);
        q.mul(qTilt);

        // Save & override body/head rotation so the entity faces the mouse.
        final float oldBodyYaw = player.yBodyRot;
        final float oldYaw = player.getYRot();
        final float oldPitch = player.getXRot();
        final float oldHeadYawO = player.yHeadRotO;
        final float oldHeadYaw = player.yHeadRot;

        // Rotations are in degrees; 180 turns the model to face the viewer, and the head turns
        // twice as far as the body.
        player.yBodyRot = 180.0f + atanX * 20.0f;
        player.setYRot(180.0f + atanX * 40.0f);
        player.setXRot(-atanY * 20.0f);
        // The current and previous-tick head yaw are both set, so render interpolation does not
        // blend back toward the real head direction.
        player.yHeadRot = player.getYRot();
        player.yHeadRotO = player.getYRot();

        InventoryScreen.renderEntityInInventory(gui, x, y, scale, entityTranslation.set(0, 0, 0), q, null, player);

        // Restore state modified so the player doesn't get stuck facing the mouse
        player.yBodyRot = oldBodyYaw;
        player.setYRot(oldYaw);
        player.setXRot(oldPitch);
        player.yHeadRot = oldHeadYaw;
        player.yHeadRotO = oldHeadYawO;
    }

    /**
     * Per-id presence cache for the custom identity texture, so {@link #professionNameTexture}
     * checks the resource manager once per profession instead of every frame.
     */
    private final Map<String, Optional<ResourceLocation>> professionTextureCache = new HashMap<>();

    /**
     * Three outcomes: a null or blank id shows the localized "none" text, a bundled texture is
     * drawn as art, and any other id falls back to its localized display name.
     */
    private void renderProfessionName(GuiGraphics gui, int leftPos, int topPos) {
        final String professionId = com.dalbenia.edenpower.identity.client.IdentityProjection.getProfession();
        if (professionId == null || professionId.isBlank()) {
            drawHorizontalName(gui, Component.translatable("gui.eden_power.identity.none"), leftPos, topPos);
            return;
        }

        // Cached lookup, so the resource manager is queried once per profession id.
        final ResourceLocation nameTex = professionNameTexture(professionId);
        if (nameTex != null) {
            // Horizontal 136x70 art at 22.5%, centered at top of status panel (just below border)
            gui.pose().pushPose();
            // Inside the scale, the blit works in source-texture units; the full 136x70 image
            // comes out about 31x16 on screen.
            gui.pose().translate(leftPos + IDENTITY_NAME_X, topPos + IDENTITY_NAME_Y, 0);
            gui.pose().scale(IDENTITY_NAME_SCALE, IDENTITY_NAME_SCALE, 1.0f);
            // UV origin 0,0, with a region equal to the texture size, draws the whole image once.
            gui.blit(nameTex, 0, 0, 0F, 0F, IDENTITY_NAME_TEX_W, IDENTITY_NAME_TEX_H, IDENTITY_NAME_TEX_W, IDENTITY_NAME_TEX_H);
            gui.pose().popPose();
            return;
        }

        // Fallback: localized horizontal text for professions without a texture
        drawHorizontalName(gui, fallbackProfessionName(professionId), leftPos, topPos);
    }

    /** Custom identity art for {@code eden_power:textures/gui/identity/<id>.png}, or null if not bundled. */
    @Nullable
    private ResourceLocation professionNameTexture(String professionId) {
        // Results are wrapped in Optional because computeIfAbsent stores nothing when the function
        // returns null; this way a missing texture is remembered too.
        return professionTextureCache.computeIfAbsent(professionId, id -> {
            // The id is inserted into the path as-is, e.g.
            // eden_power:textures/gui/identity/<id>.png.
            ResourceLocation p = ResourceLocation.fromNamespaceAndPath("eden_power",
                    "textures/gui/identity/" + id + ".png");
            return net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(p)
                    .isPresent() ? Optional.of(p) : Optional.<ResourceLocation>empty();
        }).orElse(null);
    }

    private static Component fallbackProfessionName(String id) {
        // An id that is not in the registry shows the same "none" label as having no profession.
        final var registered = IdentityRegistry.getById(id);
        return registered != null
                ? Component.translatable(registered.getDisplayName())
                : Component.translatable("gui.eden_power.identity.none");
    }

    /** Draws a short profession name horizontally, centered in the name texture's area. */
    private void drawHorizontalName(GuiGraphics gui, Component name, int leftPos, int topPos) {
        // Center of the art area: x = left + 22 + 15 = left + 37, y = top + 7 + (16 - 8) / 2 = top
        // + 11, which centers an 8-pixel-tall line vertically.
        final int cx = leftPos + IDENTITY_NAME_X + IDENTITY_NAME_TEX_SCALED_W / 2;
        final int cy = topPos + IDENTITY_NAME_Y + (IDENTITY_NAME_TEX_SCALED_H - 8) / 2; // centered on the texture area (IDENTITY_NAME_TEX_H at IDENTITY_NAME_SCALE)
        gui.pose().pushPose();
        gui.pose().translate(cx, cy, 0);
        // Shifting left by half the measured width centers the text on cx; it is drawn with a
        // shadow.
        gui.drawString(host.font(), name, -host.font().width(name) / 2, 0, 0xFFFFFF, true);
        gui.pose().popPose();
    }

    private void renderModTooltip(GuiGraphics gui, List<Component> lines, int mouseX, int mouseY) {
        // An empty list draws nothing.
        if (lines.isEmpty()) return;
        // The lines are wrapped as a single ModTooltipData element so the mod's tooltip style
        // renders them; ItemStack.EMPTY is passed because no item is involved.
        Either<FormattedText, TooltipComponent> element = Either.right(new ModTooltipData(lines, null, null));
        gui.renderComponentTooltipFromElements(host.font(), List.of(element), mouseX, mouseY, ItemStack.EMPTY);
    }
}
