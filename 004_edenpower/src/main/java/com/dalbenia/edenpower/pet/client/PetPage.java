/*
 * Client-side pet roster page for the main GUI, drawn either as a card grid or as a paged row list
 * depending on the constructor flag. One static State, shared by every instance, holds the roster,
 * the ids of pending requests, any open modal and the gesture trackers. It listens to PetClient
 * for roster pages and action results. Rendering drives the fetch cycle: a dirty roster is
 * requested from renderBehindCards, and a changed reply sets rebuild so the host refreshes its
 * cards. Actions pass through canAct, which refuses while any request is in flight, and input goes
 * first to an open rename popup or confirmation, then to the wheel slots, then to the superclass
 * in list mode.
 */
package com.dalbenia.edenpower.pet.client;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.models.SkillEntry;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.screen.page.AbstractRowListPage;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.SPetDetailPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetClickInterval;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public final class PetPage extends AbstractRowListPage<MainGUI, PetRowWidget> {
    public static final String TAB_ID = "eden_power:pets";

    /**
     * Static so the roster and modal state outlive page instances and card rebuilds; closed() and
     * clear() are the only full reset points.
     */
    private static final State STATE = new State();

    private static final class State implements PetClient.Listener {
        /**
         * The screen this state is bound to; receive drops every payload unless this screen is the
         * one currently shown.
         */
        MainGUI host;
        Object level;
        /**
         * Rows from the page payloads of one roster reply collect here until the payload marked
         * last arrives.
         */
        final List<SPetPayload.Row> incoming = new ArrayList<>();
        List<SPetPayload.Row> pets = List.of();
        PetUnregisterConfirmation confirmation;
        PetRenamePopup rename;
        final PetNameClick nameClick = new PetNameClick();
        final PetUnregisterHold unregisterHold = new PetUnregisterHold();
        PetPage holdPage;
        boolean swallowRelease;
        UUID focus;
        UUID actionPet;
        /**
         * Request ids that let receive tell which reply is which; both start at -1 before anything
         * is sent.
         */
        int request = -1;
        int actionRequest = -1;
        int action;
        /**
         * dirty starts true so the first render fetches the roster; waiting means a roster request
         * is in flight, rebuild means cards must be refreshed on the next render, and operating
         * means an action reply is still incomplete.
         */
        boolean dirty = true;
        boolean waiting;
        boolean rebuild;
        boolean operating;
        /**
         * Key of the last server result, shown through the "result." translation; an empty string
         * means there is nothing to show.
         */
        String result = "";

        /**
         * Records which pet and action code the pending request belongs to, so petTooltip attaches
         * a result only to that pet's matching button, and clears the previous result.
         */
        void beginAction(SPetPayload.Row row, int requestedAction) {
            actionPet = row.id();
            action = requestedAction;
            operating = true;
            result = "";
        }

        @Override
        public void receive(SPetPayload payload) {
            if (Minecraft.getInstance().screen != host) return;
            // A reply is one of three kinds: a roster page, a result for actionRequest, or a
            // non-page reply to the roster request, such as a result key, which ends waiting and
            // discards partial pages.
            if (payload.page()) {
                if (payload.request() != request) return;
                incoming.addAll(payload.rows());
                // Only the last page completes the roster; for example, pages of 3 and 2 rows
                // become one list of 5 rows here.
                if (!payload.last()) return;
                waiting = false;
                var next = List.copyOf(incoming);
                incoming.clear();
                // An identical roster skips the rebuild, so open modals and gestures stay
                // untouched.
                if (!pets.equals(next)) {
                    pets = next;
                    rebuild = true;
                    PetWheelLoadout.setRows(pets);
                    syncConfirmation();
                }
            } else if (payload.request() == actionRequest) {
                result = payload.result();
                // operating stays true until the final result payload, so canAct keeps blocking
                // across a multi-part reply.
                operating = !payload.last();
                if (payload.last()) {
                    // Any final action result forces a roster refetch, which also keeps canAct
                    // false until fresh rows arrive.
                    dirty = true;
                    // Action 16 is rename; the popup for the same pet closes only on the "renamed"
                    // result, and any other result is handed to the popup to display.
                    if (action == 16
                            && rename != null
                            && rename.row().id().equals(actionPet)) {
                        if ("renamed".equals(result)) {
                            rename = null;
                            swallowRelease = false;
                        } else {
                            rename.failed(result);
                        }
                    }
                }
            } else if (payload.request() == request) {
                waiting = false;
                result = payload.result();
                incoming.clear();
            }
        }
    }

    /**
     * True selects the paged row layout of AbstractRowListPage; false builds a card grid inside
     * the host's scroll view.
     */
    private final boolean list;
    private final PetWheelSlotInteraction slots = new PetWheelSlotInteraction();
    /**
     * Wheel slot callbacks: clear and swap play a click only when the loadout reports a change,
     * and a plain slot click does nothing.
     */
    private final PetWheelSlotInteraction.Actions slotActions = new PetWheelSlotInteraction.Actions() {
        @Override public void clear(int index) { if (PetWheelLoadout.clear(index)) SoundPlayer.PlayUIClick(); }
        @Override public void click(int index) {}
        @Override public void swap(int source, int target) {
            if (PetWheelLoadout.swap(source, target)) SoundPlayer.PlayUIClick();
        }
    };

    public PetPage(boolean list) { this.list = list; }

    /**
     * Every key is looked up under the "pet.eden_power." prefix.
     */
    static Component tr(String key) { return Component.translatable("pet.eden_power." + key); }
    static String text(String key) { return tr(key).getString(); }

    @Override public boolean usesFullPage() { return list; }
    /**
     * The rename popup and the unregister confirmation are the only modals; most input handlers
     * consume input while either is open.
     */
    @Override public boolean modalOpen() { return STATE.confirmation != null || STATE.rename != null; }
    void cancelNameClick() { STATE.nameClick.clear(); }
    /**
     * Rename opens only when nameClick.click reports a completed gesture; a click refused by
     * canAct clears any partial gesture. swallowRelease makes the mouse-up of the opening click
     * get consumed.
     */
    void nameClicked(SPetPayload.Row row, int mouseX, int mouseY) {
        if (modalOpen() || !canAct(row, 16)) {
            cancelNameClick();
            return;
        }
        if (!STATE.nameClick.click(row.id(), mouseX, mouseY, PetCardActions.now())) return;
        cancelUnregisterHold();
        STATE.rename = new PetRenamePopup(row);
        STATE.focus = row.id();
        STATE.swallowRelease = true;
        slots.reset();
        UiInteractionSettings.playClick();
    }
    /**
     * The pet is found again by id in the current roster instead of using the popup's row, so a
     * replaced roster row is checked against its current flags.
     */
    private void submitRename(MainGUI host) {
        var rename = STATE.rename;
        if (rename == null || !rename.canSubmit(host)) return;
        var row = STATE.pets.stream()
            .filter(value -> value.id().equals(rename.row().id())).findFirst().orElse(null);
        if (row == null || !canAct(row, 16)) return;
        STATE.beginAction(row, 16);
        STATE.actionRequest = PetClient.rename(row.id(), rename.value(host));
        rename.submitted();
    }
    @Override public boolean canToggleViewMode() { return !modalOpen(); }
    @Override public List<ContentCategory> contentCategories(MainGUI host) { return PetCategories.options(); }
    @Override public String selectedContentCategory() { return PetCategories.selected(); }
    @Override public void selectContentCategory(String id) { PetCategories.select(id); }
    /**
     * Unregister (code 7) uses press-and-hold; holdPage records which instance owns the hold, so
     * updates from other instances are ignored.
     */
    void beginUnregisterHold(PetCardActions target, int left, int top, int size, long now) {
        cancelUnregisterHold();
        if (modalOpen() || !canAct(target.row, 7)) return;
        STATE.holdPage = this;
        STATE.unregisterHold.begin(target, left, top, size, now);
    }
    private static void cancelUnregisterHold() { STATE.unregisterHold.cancel(); STATE.holdPage = null; }
    /**
     * A hold stays valid only while this page owns it, host is the bound screen, that screen is
     * showing and the game window has focus.
     */
    private boolean unregisterInputValid(MainGUI host) {
        Minecraft client = Minecraft.getInstance();
        return STATE.holdPage == this && host != null && host == STATE.host
            && client.screen == host && client.isWindowActive();
    }
    void checkUnregisterHold(MainGUI host, double mouseX, double mouseY) {
        if (!STATE.unregisterHold.active()) return;
        if (!unregisterInputValid(host)) {
            cancelUnregisterHold();
            return;
        }
        STATE.unregisterHold.move(mouseX, mouseY);
    }
    void updateUnregisterHold(PetCardActions target, int left, int top, int size,
                              int mouseX, int mouseY) {
        // This overload filters to the held target and fills in validity and the current time for
        // the full overload below.
        if (STATE.holdPage != this || !STATE.unregisterHold.targets(target)) return;
        updateUnregisterHold(target, left, top, size, mouseX, mouseY,
            unregisterInputValid(STATE.host), PetCardActions.now());
    }

    void updateUnregisterHold(PetCardActions target, int left, int top, int size,
                              int mouseX, int mouseY,
                              boolean inputValid, long now) {
        if (STATE.holdPage != this) return;
        // Validity passed to the tracker also covers an open modal and canAct, so a pending
        // request or a stale row counts as invalid input.
        boolean complete = STATE.unregisterHold.update(
            target, left, top, size, mouseX, mouseY,
            inputValid && !modalOpen() && canAct(target.row, 7), now);
        if (!complete) return;
        // A completed hold opens the confirmation; the unregister request itself is sent only from
        // the confirmation's button.
        confirmUnregister(target.row);
        UiInteractionSettings.playClick();
    }
    /**
     * Used here only to cancel a hold when the screen becomes unavailable; it returns false in
     * every case.
     */
    @Override public boolean pollProjection(MainGUI host, boolean screenAvailable) {
        if (STATE.holdPage == this && (!screenAvailable || !unregisterInputValid(host))) {
            cancelUnregisterHold();
        }
        return false;
    }
    void confirmUnregister(SPetPayload.Row row) {
        cancelUnregisterHold();
        if (modalOpen() || !canAct(row, 7)) return;
        STATE.confirmation = new PetUnregisterConfirmation(row);
        STATE.focus = row.id(); STATE.swallowRelease = true; slots.reset();
    }
    /**
     * Runs after each roster replacement; gestures are cancelled because their targets may be
     * gone, and modals whose pet left the roster are closed.
     */
    private static void syncConfirmation() {
        cancelUnregisterHold(); STATE.nameClick.clear();
        if (STATE.confirmation != null && STATE.pets.stream().noneMatch(STATE.confirmation::matches)) {
            STATE.confirmation = null;
        }
        if (STATE.rename != null && STATE.pets.stream().noneMatch(
                row -> row.id().equals(STATE.rename.row().id()))) {
            STATE.rename = null;
        }
    }
    /**
     * The grid uses 3 columns; buildCards starts a new SkillEntry every third card.
     */
    @Override public int cardColumns() { return 3; }
    @Override public boolean onCardDropped(MainGUI host, CardWidget card, double mouseX, double mouseY) {
        return card instanceof PetCardWidget && mark(host, card.cardKey(), mouseX, mouseY);
    }
    /**
     * drop resolves the wheel slot under the cursor and the callback assigns this pet id to it; a
     * click plays only when the loadout changes.
     */
    private boolean mark(MainGUI host, String id, double mouseX, double mouseY) {
        return PetWheelSlotInteraction.drop(host, mouseX, mouseY, slot -> {
            if (PetWheelLoadout.assign(slot, id)) SoundPlayer.PlayUIClick();
        });
    }
    @Override public boolean hasPaging() { return list && super.hasPaging(); }

    /**
     * Display order, then category filter, then a case-insensitive search over name, type id and
     * translated entity name; for example, type "minecraft:wolf" uses key "entity.minecraft.wolf",
     * and the query " Wolf " trims to "wolf".
     */
    private List<SPetPayload.Row> visible(MainGUI host) {
        String query = host.searchQuery().trim().toLowerCase(Locale.ROOT);
        return PetCardOrder.orderForDisplay(STATE.pets).stream()
            .filter(PetCategories::matches)
            .filter(row -> query.isEmpty() || (row.name() + " " + row.type()
                + Component.translatable("entity." + row.type().replace(':', '.')).getString())
                .toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }

    @Override
    public void buildCards(MainGUI host) {
        // Cards are about to be replaced, so gestures tied to the old widgets are cancelled first.
        cancelUnregisterHold(); cancelNameClick(); attach(host); slots.reset();
        if (list) { super.buildCards(host); return; }
        SkillEntry row = null; int index = 0;
        for (var pet : visible(host)) {
            // index++ % 3 == 0 opens a new row at indices 0, 3, 6 and so on; 7 pets give rows of
            // 3, 3 and 1.
            if (index++ % cardColumns() == 0) host.scrollView().AddEntry(row = new SkillEntry());
            row.addWidget(new PetCardWidget(host, this, pet));
        }
    }

    /**
     * Row mode lays out 2 rows per line within the width of 3 card columns.
     */
    @Override protected int rowColumns() { return 2; }
    @Override protected int contentWidth() { return CustomScrollView.widthForColumns(3); }
    @Override protected boolean canDragRow(PetRowWidget row) { return true; }
    @Override protected boolean onRowDropped(MainGUI host, PetRowWidget row, double mouseX, double mouseY) {
        return mark(host, row.cardKey(), mouseX, mouseY);
    }
    @Override protected void buildRows(MainGUI host) {
        setRowsByReadingOrder(visible(host).stream().map(row -> new PetRowWidget(host, this, row)).toList());
    }

    /**
     * A different world, compared by identity, wipes everything through clear(); a different host
     * closes the previous PetClient subscription and resets the modals and pending flags, then
     * listening is re-registered.
     */
    private void attach(MainGUI host) {
        var level = Minecraft.getInstance().level;
        if (STATE.level != level) { clear(); STATE.level = level; }
        if (STATE.host != host) {
            cancelUnregisterHold(); PetClient.close(); STATE.host = host; STATE.confirmation = null;
            STATE.rename = null; STATE.nameClick.clear(); STATE.swallowRelease = false; STATE.incoming.clear();
            STATE.waiting = STATE.operating = STATE.rebuild = false; STATE.result = ""; STATE.actionPet = null;
        }
        PetClient.listen(STATE);
    }
    @Override public void renderBehindCards(MainGUI host, GuiGraphics gfx, int mouseX, int mouseY) {
        attach(host); checkUnregisterHold(host, mouseX, mouseY);
        // The roster is fetched lazily from render; waiting prevents a second request, and
        // incoming is emptied so stale pages cannot mix in.
        if (STATE.dirty && !STATE.waiting) {
            STATE.dirty = false; STATE.waiting = true; STATE.incoming.clear();
            STATE.request = PetClient.request(0, CPetPayload.NONE);
        }
        // The rebuild set by receive is applied here, during rendering.
        if (STATE.rebuild) { STATE.rebuild = false; host.refreshCurrentAndBookmarks(); }
        // In list mode the scroll view is hidden because the superclass draws rows; in grid mode
        // it stays visible but inactive while a modal is open.
        host.scrollView().visible = !usesFullPage();
        host.scrollView().active = !usesFullPage() && !modalOpen();
        boolean drag = list ? isDraggingRow() : host.scrollView().getDraggingCard() != null;
        // A slot is highlighted only while a card or row is being dragged; -1 means no highlight.
        int target = drag ? PetWheelSlotPanel.slotIndexAt(host, mouseX, mouseY) : -1;
        host.enableContentBaselineClip(gfx); try {
            PetWheelSlotPanel.render(host, gfx, mouseX, mouseY, target);
        } finally { host.disableContentBaselineClip(gfx); }
    }
    @Override public void render(MainGUI host, GuiGraphics gfx, int mouseX, int mouseY) {
        host.enableContentBaselineClip(gfx); try {
            if (list) super.render(host, gfx, mouseX, mouseY);
            // With no pets, a stored result takes priority; otherwise the text shows whether a
            // roster request is still pending.
            if (STATE.pets.isEmpty()) {
                GuiRenderUtil.drawScaledAt(gfx, host.font(), STATE.result.isEmpty()
                    ? STATE.waiting ? text("waiting") : text("empty")
                    : text("result." + STATE.result), host.leftPos() + 19 + 4, host.topPos() + 34 + 8,
                    0.6F, 0xFFA77988);
            }
        } finally { host.disableContentBaselineClip(gfx); }
    }
    /**
     * Modals are drawn in the tooltip pass so they appear over the cards; the rename popup is
     * enabled only when no request or refresh is pending.
     */
    @Override public void renderTooltip(MainGUI host, GuiGraphics gfx, int mouseX, int mouseY) {
        if (STATE.rename != null) {
            STATE.rename.render(host, gfx, mouseX, mouseY,
                !STATE.operating && !STATE.dirty && !STATE.waiting);
        } else if (STATE.confirmation != null) {
            STATE.confirmation.render(host, gfx, mouseX, mouseY,
                canAct(STATE.confirmation.row(), 7));
        }
    }

    /**
     * Requires no request in flight and no pending refresh, an action allowed by the row flags,
     * and a row equal to one in the current roster, so a copy with outdated flags is refused.
     */
    boolean canAct(SPetPayload.Row row, int action) {
        return !STATE.operating && !STATE.dirty && !STATE.waiting
            && actionAvailable(row, action)
            && STATE.pets.stream().anyMatch(candidate -> candidate.equals(row));
    }
    /**
     * Reflects only the row flags, so a button can look enabled while canAct still refuses because
     * of a pending request.
     */
    boolean buttonEnabled(SPetPayload.Row row, int action) {
        return actionAvailable(row, action);
    }
    // Dead pets only allow revive (13) and rename (16).
    private boolean actionAvailable(SPetPayload.Row row, int action) {
        if (row.dead() && action != 13 && action != 16) return false;
        // Each pair toggles one flag: 6/8 on stored, 10/11 on favorite, 14/15 on freeMovement, so
        // only one of each pair is offered; unknown codes give false.
        return switch (action) {
            case 6 -> !row.stored();
            case 8 -> row.stored();
            case 10 -> !row.favorite();
            case 11 -> row.favorite();
            case 13 -> row.dead() && row.revivable();
            case 14 -> !row.freeMovement();
            case 15 -> row.freeMovement();
            case 4, 7, 16 -> true;
            default -> false;
        };
    }
    void act(SPetPayload.Row row, int action) {
        if (!canAct(row, action)) return;
        // A negative id means nothing was sent, and the state is left untouched.
        int request = PetClient.request(action, row.id()); if (request < 0) return;
        STATE.beginAction(row, action); STATE.actionRequest = request;
    }

    /**
     * Hovering a button also sets focus, so the docked panel follows the hovered pet; a
     * non-revivable pet shows the missing-revive result text instead of a hint.
     */
    static List<Either<FormattedText, TooltipComponent>> petTooltip(SPetPayload.Row row, int action) {
        STATE.focus = row.id(); List<Component> lines = new ArrayList<>();
        String key = switch (action) { case 4 -> "recall_hint";
            case 6 -> "store_hint";
            case 8 -> "release_hint";
            case 7 -> row.stored()
                ? "unregister_stored_hint" : "unregister_hint";
            case 10 -> "favorite_hint";
            case 11 -> "unfavorite_hint";
            case 13 -> row.revivable()
                ? "revive_hint" : "result.revive_missing";
            case 16 -> "rename.card_hint";
            case 14 -> "movement_enable_hint";
            case 15 -> "movement_disable_hint"; default -> ""; };
        if (!key.isEmpty()) { lines.add(tr(key));
            // The result line appears only on the same pet and action that produced it, and only
            // when PetClickInterval.showResult accepts the key.
            if (row.id().equals(STATE.actionPet) && action == STATE.action
                    && PetClickInterval.showResult(STATE.result)) {
                lines.add(tr("result." + STATE.result));
            } }
        return List.of(Either.right(new PetTooltipData(row, List.copyOf(lines))));
    }
    /**
     * The single row is patched only when stored, dead or revivable differs; otherwise nothing is
     * rebuilt. A dead pet also loses favorite, so a favorite row reported dead becomes favorite
     * false.
     */
    static void detailUpdated(SPetDetailPayload detail) {
        if (STATE.pets.stream().noneMatch(row -> row.id().equals(detail.id())
            && (row.stored()!=detail.stored() || row.dead()!=detail.dead()
                || row.revivable()!=detail.revivable()))) return;
        STATE.pets = STATE.pets.stream().map(row -> row.id().equals(detail.id())
            ? new SPetPayload.Row(row.id(), row.type(), row.name(), detail.stored(),
                row.favorite() && !detail.dead(), detail.dead(),
                detail.revivable(), row.freeMovement()) : row).toList();
        PetWheelLoadout.setRows(STATE.pets); STATE.rebuild = true; syncConfirmation();
    }
    /**
     * Panel priority is a hovered wheel slot, filled or empty, then the superclass in list mode,
     * then the focused pet, then the first favorite; false means nothing was drawn.
     */
    @Override public boolean renderDocked(MainGUI host, GuiGraphics gfx, int left, int top, int width, int height, int mouseX, int mouseY) {
        int target = PetWheelSlotPanel.slotIndexAt(host, mouseX, mouseY);
        if (target >= 0) {
            var row = PetWheelLoadout.rowAt(target);
            if (row != null) {
                STATE.focus = row.id();
                PetDetailClient.render(gfx, host.font(), new PetTooltipData(row, List.of()), left, top, width, height);
            } else {
                PetDock.renderLines(gfx, host.font(), List.of(tr("wheel.empty_slot"), tr("wheel.slot_hint")),
                    left, top, width, height);
            }
            return true;
        }
        if (list && super.renderDocked(host, gfx, left, top, width, height, mouseX, mouseY)) return true;
        var focused = STATE.pets.stream().filter(row -> row.id().equals(STATE.focus)).findFirst()
            .orElseGet(() -> STATE.pets.stream().filter(SPetPayload.Row::favorite).findFirst().orElse(null));
        if (focused == null) return false;
        PetDetailClient.render(gfx, host.font(), new PetTooltipData(focused, List.of()), left, top, width, height);
        return true;
    }
    /**
     * While a modal is open every click goes to it and is consumed; the confirmation plays a click
     * even when it stays open.
     */
    @Override public boolean mouseClicked(MainGUI host, double mouseX, double mouseY, int button) {
        cancelUnregisterHold();
        if (STATE.rename != null) {
            STATE.swallowRelease = true;
            if (STATE.rename.mouseClicked(host, mouseX, mouseY, button,
                    () -> submitRename(host))) {
                STATE.rename = null;
            }
            return true;
        }
        if (STATE.confirmation != null) {
            var row = STATE.confirmation; STATE.swallowRelease = true;
            if (row.mouseClicked(host, mouseX, mouseY, button,
                    canAct(row.row(), 7),
                    () -> act(row.row(), 7))) STATE.confirmation = null;
            UiInteractionSettings.playClick(); return true;
        }
        return slots.mouseClicked(host, mouseX, mouseY, button, slotActions)
            || (list && super.mouseClicked(host, mouseX, mouseY, button));
    }
    /**
     * Escape closes both modals; other keys go to the rename popup, and every key is consumed
     * while a modal is open.
     */
    @Override public boolean keyPressed(MainGUI host, int key, int scan, int modifiers) {
        cancelUnregisterHold();
        if (!modalOpen()) return false;
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            STATE.confirmation = null; STATE.rename = null;
            STATE.swallowRelease = false; cancelNameClick();
        } else if (STATE.rename != null) {
            STATE.rename.keyPressed(host, key, scan, modifiers, () -> submitRename(host));
        }
        return true;
    }
    @Override public boolean charTyped(MainGUI host, char character, int modifiers) {
        if (STATE.rename != null) STATE.rename.charTyped(host, character, modifiers);
        return modalOpen();
    }
    @Override public boolean mouseScrolled(MainGUI host, double mouseX, double mouseY, double delta) {
        cancelUnregisterHold(); cancelNameClick();
        return modalOpen() || (list && super.mouseScrolled(host, mouseX, mouseY, delta)); }
    @Override public boolean mouseDragged(MainGUI host, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Any real movement ends a pending name click, so a drag is never counted as a click.
        if (dragX != 0.0D || dragY != 0.0D) cancelNameClick();
        if (button == 0 && STATE.unregisterHold.active()) {
            STATE.unregisterHold.move(mouseX, mouseY); return true;
        }
        // Drags are swallowed after a modal opened on the same press, until the release clears the
        // flag.
        if (modalOpen() || STATE.swallowRelease) return true;
        return slots.mouseDragged(mouseX, mouseY, button)
            || (list && super.mouseDragged(host, mouseX, mouseY, button, dragX, dragY));
    }
    @Override public boolean mouseReleased(MainGUI host, double mouseX, double mouseY, int button) {
        if (button == 0) cancelUnregisterHold();
        // The release belonging to a press that opened a modal is consumed once and then cleared.
        if (modalOpen() || STATE.swallowRelease) { STATE.swallowRelease = false; return true; }
        return slots.mouseReleased(host, mouseX, mouseY, button, slotActions)
            || (list && super.mouseReleased(host, mouseX, mouseY, button));
    }
    @Override public boolean turnPage(MainGUI host, boolean forward) {
        cancelUnregisterHold(); return !modalOpen() && super.turnPage(host, forward); }
    @Override public boolean returnToTop(MainGUI host) {
        cancelUnregisterHold(); return modalOpen() || (list && super.returnToTop(host)); }
    /**
     * The next render sends a fresh roster request.
     */
    public static void invalidateRoster() {
        cancelUnregisterHold(); STATE.dirty = true;
    }
    /**
     * Host-level escape handling; it reports true only when this host has a modal open and the key
     * is escape.
     */
    public static boolean consumeEscape(MainGUI host, int key) {
        cancelUnregisterHold();
        if (STATE.host != host || (STATE.confirmation == null && STATE.rename == null)
                || key != org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) return false;
        STATE.confirmation = null; STATE.rename = null; STATE.nameClick.clear(); return true;
    }
    /**
     * The roster, focus and last result are kept; dirty is forced when a request was outstanding,
     * because its reply will be dropped once host is null.
     */
    public static void closed() {
        cancelUnregisterHold(); PetClient.close(); PetCategories.clearCache(); STATE.host = null;
        STATE.confirmation = null; STATE.rename = null; STATE.nameClick.clear();
        STATE.swallowRelease = false; STATE.dirty |= STATE.waiting || STATE.operating;
        STATE.incoming.clear(); STATE.waiting = STATE.operating = STATE.rebuild = false;
        STATE.actionPet = null; STATE.action = 0;
    }
    /**
     * Full reset on top of closed(): it also clears the roster, focus, world, detail cache and
     * portrait session; attach calls it when the world changes.
     */
    public static void clear() {
        closed(); PetDetailClient.clear(); PetCardPortraits.endSession();
        STATE.focus = null; STATE.level = null; STATE.pets = List.of();
        STATE.dirty = true; STATE.result = "";
    }
}
