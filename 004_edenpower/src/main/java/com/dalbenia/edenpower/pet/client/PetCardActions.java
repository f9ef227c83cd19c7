package com.dalbenia.edenpower.pet.client;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.network.SPetPayload;

import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Per-card action descriptors: action id, texture and tooltip for each action
 * button. Pure presentation glue.
 */
final class PetCardActions {
    /**
     * Must match the index cases in texture() and action(), which accept only 0 to 2; the widget
     * lays out this many buttons.
     */
    static final int COUNT = 3;
    private static final ResourceLocation STORE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_pet_store.png");
    private static final ResourceLocation SUMMON = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_pet_summon.png");
    private static final ResourceLocation UNREGISTER = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_pet_unregister.png");

    final SPetPayload.Row row;
    private final PetPage page;

    PetCardActions(PetPage page, SPetPayload.Row row) {
        this.page = page;
        this.row = row;
    }

    /**
     * Index 0 is summon, 1 is store and 2 is unregister; any other index throws.
     */
    static ResourceLocation texture(int index) {
        return switch (index) {
            case 0 -> SUMMON;
            case 1 -> STORE;
            case 2 -> UNREGISTER;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }
    /** Protocol id sent to the server for a stationary-row button index. */
    static int action(int index) {
        // Keep this order in step with texture(): index 2 maps to 7, which press() treats as a
        // hold rather than a click.
        return switch (index) {
            case 0 -> 4;
            case 1 -> 6;
            case 2 -> 7;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    ResourceLocation rowTexture(int index) {
        // A dead pet shows the totem icon on the summon slot, in step with rowAction() switching
        // that slot to 13.
        return index == 0 && row.dead()
                ? ResourceLocation.withDefaultNamespace("textures/item/totem_of_undying.png")
                : texture(index);
    }
    /** The pet's selectable name. */
    String displayName() {
        return row.name();
    }
    /** Protocol action id for this row's favorite state. */
    int favoriteAction() {
        return row.favorite() ? 11 : 10;
    }
    boolean canToggleFavorite() {
        return page.buttonEnabled(row, favoriteAction());
    }
    void toggleFavorite() {
        page.act(row, favoriteAction());
    }
    /** Protocol action id for this row's movement-switch state. */
    int movementAction() {
        return row.freeMovement() ? 15 : 14;
    }
    boolean canToggleMovement() {
        return page.buttonEnabled(row, movementAction());
    }
    void toggleMovement() {
        page.act(row, movementAction());
    }
    /** Protocol action a row button performs; death turns summon into revive. */
    int rowAction(int index) {
        return index == 0 && row.dead() ? 13 : action(index);
    }
    /** Whether a row button is currently usable. */
    boolean enabled(int index) {
        return page.buttonEnabled(row, rowAction(index));
    }
    void press(int index, int left, int top, int size) {
        // Action 7 starts a press-and-hold instead of acting at once, and plays no click here.
        if (rowAction(index) == 7) {
            page.beginUnregisterHold(this, left, top, size, now());
        } else {
            // The click plays even when the button is disabled, so every press gets feedback.
            UiInteractionSettings.playClick();
            if (enabled(index))
                page.act(row, rowAction(index));
        }
    }
    void updateUnregisterHold(int left, int top, int size, int mouseX, int mouseY) {
        page.updateUnregisterHold(this, left, top, size, mouseX, mouseY);
    }
    static long now() {
        // Milliseconds from the monotonic clock, so hold timing is unaffected by wall-clock
        // changes.
        return System.nanoTime() / 1_000_000L;
    }
    /** The tooltip for the hovered row button, favorite star, movement switch or name. */
    List<Either<FormattedText, TooltipComponent>> tooltip(int button, boolean star,
            boolean movement, boolean name) {
        // Priority is star, then movement switch, then row button, then name (16); 0 when nothing
        // specific is hovered.
        int action = star
                ? favoriteAction()
                : movement
                ? movementAction()
                : button >= 0 ? rowAction(button) : name ? 16 : 0;
        return PetPage.petTooltip(row, action);
    }
}
