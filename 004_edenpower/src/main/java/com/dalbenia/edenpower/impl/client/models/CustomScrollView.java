/*
 * Lays out keyed card widgets, taken from the list's entries, in a grid of one to four columns.
 * The list scrolls by whole rows under a damped spring, and the user can drag cards to reorder
 * them or drop them elsewhere. Each frame, renderWidget advances the scroll spring, then
 * renderListItems rebuilds the key-to-card map if it is stale and reconciles cardOrder with it. It
 * then moves the lifted card's slot, eases each card's display position and draws inside a
 * scissor; the lifted card is drawn last, above everything. Mouse presses arm a scrollbar drag or
 * a card drag, mouseDragged tracks them, and mouseReleased either restores the pre-drag order or
 * reports the new one to a listener.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.tools.ContentPageState;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomScrollView extends ObjectSelectionList<CustomScrollView.Entry> {

    public static final int CARD_CONTENT_TOP_GAP = 4;
    public static final int CARD_VISIBLE_ROWS = 3;
    public static final int CARD_HEIGHT = 30;
    public static final int CARD_ROW_GAP = 4;
    /**
     * Height of the full three-row content area: 3 * 30 + 2 * 4 = 98 pixels.
     */
    public static final int CARD_CONTENT_HEIGHT = CARD_VISIBLE_ROWS * CARD_HEIGHT
            + (CARD_VISIBLE_ROWS - 1) * CARD_ROW_GAP;
    /**
     * Offset from the widget's top edge down to the first card row.
     */
    private static final int TOP_GAP = 4;
    /**
     * Widens the scissor by 2 pixels on each side, so card drawing that spills slightly past the
     * content rows stays visible.
     */
    public static final int CARD_CLIP_PAD = 2;
    /**
     * Z offset that places the lifted card in front of anything drawn earlier in the frame.
     */
    private static final float DRAGGED_CARD_Z = 32.0F;

    private final ResourceLocation texture;
    private final int textureW;
    private final int textureH;
    private final int uScroll;
    private final int vScroll;
    private final int uScrollHover;
    private final int vScrollHover;
    /**
     * Size of the scrollbar thumb, used both to draw it and to hit-test it.
     */
    private final int scrollWidth;
    private final int scrollHeight;

    /**
     * True while the left button is dragging the thumb. scrollClickOffset is where the press
     * landed inside the thumb, which keeps the thumb from jumping to the cursor.
     */
    private boolean isScrolling = false;
    private double scrollClickOffset = 0;

    /**
     * Wheel deltas add up here, and each whole unit moves one row, so fractional trackpad deltas
     * are not lost.
     */
    private double scrollAccumulator = 0;
    /**
     * Scroll position the spring eases toward; getScrollAmount trails it while animating.
     */
    private double targetScroll = 0;

    /**
     * Spring velocity in pixels per second. A lastFrameNanos of 0 means no previous frame, so the
     * next step only records the time.
     */
    private double scrollVelocity = 0;
    private long lastFrameNanos = 0;
    /**
     * Angular frequency of the critically damped spring; larger values settle faster.
     */
    private static final double SPRING_OMEGA = 33.06939635357677;
    /**
     * Caps one frame's time step so that a stall does not make the position jump.
     */
    private static final double MAX_FRAME_SECONDS = 0.05;
    /**
     * The spring snaps onto the target once it is closer than half a pixel and slower than
     * SNAP_VELOCITY pixels per second.
     */
    private static final double SNAP_EPSILON = 0.5;
    private static final double SNAP_VELOCITY = 8.0;

    public CustomScrollView(Minecraft minecraft, int x, int y, int width, int height, int itemHeight,
                            ResourceLocation texture, int textureW, int textureH, int uScroll, int vScroll,
                            int uScrollHover, int vScrollHover, int scrollWidth, int scrollHeight) {
        // The superclass receives y as the list's top; x is applied separately through setX.
        super(minecraft, width, height, y, itemHeight);
        setX(x);
        this.texture = texture;
        this.textureW = textureW;
        this.textureH = textureH;
        this.uScroll = uScroll;
        this.vScroll = vScroll;
        this.uScrollHover = uScrollHover;
        this.vScrollHover = vScrollHover;
        this.scrollWidth = scrollWidth;
        this.scrollHeight = scrollHeight;
        setRenderHeader(false, 0);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Advancing the spring before drawing means rows and the scrollbar use this frame's scroll
        // amount.
        stepScrollAnimation(System.nanoTime());
        g.enableScissor(getX() - CARD_CLIP_PAD, getContentTop() - CARD_CLIP_PAD,
                getX() + width + CARD_CLIP_PAD, getContentBottom() + CARD_CLIP_PAD);
        renderListItems(g, mouseX, mouseY, partialTick);
        g.disableScissor();
        // Drawn outside the scissor so the lifted card can leave the list area
        renderDraggedCard(g, mouseX, mouseY, partialTick);
        int maxScroll = getMaxScroll();
        // The scrollbar is drawn only when the content overflows, and it is highlighted while
        // hovered or while it is being dragged.
        if (maxScroll > 0) {
            ModTooltipStyle.drawScrollBar(g, getScrollbarPosition(), getScrollBarTop(), scrollWidth, scrollHeight,
                    isOverScrollBar(mouseX, mouseY) || isScrolling);
        }
    }

    /**
     * TOP_GAP and CARD_ROW_GAP cancel, so this is height / itemHeight clamped to 1..3. With
     * itemHeight 34, a height of 102 gives 3 rows and a height of 50 gives 1.
     */
    private int getVisibleRowCount() {
        int rows = (height - TOP_GAP + CARD_ROW_GAP) / this.itemHeight;
        return Math.max(1, Math.min(CARD_VISIBLE_ROWS, rows));
    }

    private int getContentTop() {
        return getY() + TOP_GAP;
    }

    /**
     * Built from the card height and gap rather than itemHeight. Three rows give top + 90 + 8,
     * which equals CARD_CONTENT_HEIGHT.
     */
    private int getContentBottom() {
        return getContentTop() + getVisibleRowCount() * CARD_HEIGHT + Math.max(0, getVisibleRowCount() - 1) * CARD_ROW_GAP;
    }

    /**
     * Half-open range: the bottom pixel row belongs to the area below the content.
     */
    private boolean isInsideContent(double mouseY) {
        return mouseY >= getContentTop() && mouseY < getContentBottom();
    }

    @Override
    protected int getRowTop(int index) {
        // Screen y of a row, shifted up by the scroll amount truncated to whole pixels.
        return getContentTop() - (int) getScrollAmount() + index * this.itemHeight;
    }

    public int getMaxScroll() {
        // Each entry counts as one row. Example: 5 entries, 3 visible rows and itemHeight 34 give
        // (5 - 3) * 34 = 68; fewer entries than rows give 0.
        return Math.max(0, (getItemCount() - getVisibleRowCount()) * this.itemHeight);
    }

    public ContentPageState contentPageState() {
        // Built from targetScroll, so the page state shows the destination while the spring is
        // still moving.
        return ContentPageState.fromScroll(targetScroll, getMaxScroll(), getVisibleRowCount(), this.itemHeight);
    }

    public boolean canTurnPage(boolean forward) {
        if (!active || !visible) return false;
        int max = getMaxScroll();
        // Clamping first keeps a target left outside a shrunken range from enabling a turn that
        // cannot move.
        double target = Mth.clamp(targetScroll, 0, max);
        return max > 0 && (forward ? target < max : target > 0);
    }

    public boolean turnPage(boolean forward) {
        if (!canTurnPage(forward)) return false;
        int max = getMaxScroll();
        // One page is the visible rows. Example: 3 * 34 = 102; from 0 with max 68 the target
        // clamps to 68.
        double step = getVisibleRowCount() * (double) this.itemHeight;
        targetScroll = Mth.clamp(Mth.clamp(targetScroll, 0, max) + (forward ? step : -step), 0, max);
        // Leftover wheel fractions are dropped so they cannot add a row after the page turn.
        scrollAccumulator = 0;
        return true;
    }

    @Override
    public void setClampedScrollAmount(double scroll) {
        // Rounds to the nearest row boundary. With itemHeight 34, 50 becomes 34 and 52 becomes 68,
        // before the superclass clamps it.
        double snapped = Math.round(scroll / this.itemHeight) * this.itemHeight;
        super.setClampedScrollAmount(snapped);
        // The target adopts the clamped result, and velocity and frame time are cleared, so the
        // spring neither pulls the list away nor uses a stale time step on the next frame.
        targetScroll = getScrollAmount();
        scrollVelocity = 0;
        lastFrameNanos = 0;
    }

    // Damped spring that eases the scroll position toward targetScroll
    private void stepScrollAnimation(long now) {
        // The first frame after a reset only records the time, because there is no interval to
        // integrate yet.
        if (lastFrameNanos == 0) {
            lastFrameNanos = now;
            return;
        }
        double dt = (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;
        // Two frames with the same timestamp produce no motion.
        if (dt <= 0) return;
        if (dt > MAX_FRAME_SECONDS) dt = MAX_FRAME_SECONDS;

        double position = getScrollAmount();
        double x = position - targetScroll;
        // Close enough and slow enough counts as settled. Calling the superclass directly avoids
        // the row rounding and the reset in the override above.
        if (Math.abs(x) < SNAP_EPSILON && Math.abs(scrollVelocity) < SNAP_VELOCITY) {
            if (x != 0) super.setClampedScrollAmount(targetScroll);
            scrollVelocity = 0;
            return;
        }

        // Closed-form critically damped step: offset(t) = (x + (v + ω x) t) e^(-ωt) and v(t) = (v
        // - ω (v + ω x) t) e^(-ωt). This stays stable for any dt, and starting from rest it does
        // not overshoot.
        double exp = Math.exp(-SPRING_OMEGA * dt);
        double lambda = scrollVelocity + SPRING_OMEGA * x;
        double c = lambda * dt;
        double newVelocity = (scrollVelocity - SPRING_OMEGA * c) * exp;
        double newX = x + c;
        double nextPosition = targetScroll + newX * exp;
        super.setClampedScrollAmount(nextPosition);
        // If the superclass clamped the position, for example because the content shrank, the
        // velocity is dropped so the spring stops pressing against the edge.
        if (getScrollAmount() == nextPosition) {
            scrollVelocity = newVelocity;
        } else {
            scrollVelocity = 0;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!this.active || !this.visible) return false;
        if (isInsideContent(mouseY)) {
            CardWidget hoveredCard = hitCard((int) mouseX, (int) mouseY);
            // A hovered card gets the wheel first and can consume it.
            if (hoveredCard != null && hoveredCard.mouseScrolled((int) mouseX, (int) mouseY, scrollY)) {
                return true;
            }
        }
        int maxScroll = getMaxScroll();
        // With nothing to scroll the event is still consumed, and any pending state is cleared.
        if (maxScroll <= 0) {
            scrollAccumulator = 0;
            targetScroll = 0;
            return true;
        }
        // Positive scrollY scrolls up. Example: two deltas of 0.5 reach 1 on the second, and
        // targetScroll drops by one itemHeight.
        scrollAccumulator += scrollY;
        while (scrollAccumulator >= 1) {
            scrollAccumulator -= 1;
            targetScroll -= this.itemHeight;
        }
        while (scrollAccumulator <= -1) {
            scrollAccumulator += 1;
            targetScroll += this.itemHeight;
        }
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll);
        return true;
    }


    public static final int CARD_COLUMNS = 4;

    public static final int CARD_WIDTH = 64;

    public static final int CARD_SPACING = 2;

    /**
     * Clamped to 1..CARD_COLUMNS by the setter.
     */
    private int columns = CARD_COLUMNS;

    public int columns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = Mth.clamp(columns, 1, CARD_COLUMNS);
    }

    public static int widthForColumns(int columns) {
        columns = Mth.clamp(columns, 1, CARD_COLUMNS);
        // Example: 4 columns give 4 * 64 + 3 * 2 = 262; a value of 0 clamps to 1 and gives 64.
        return columns * CARD_WIDTH + (columns - 1) * CARD_SPACING;
    }

    /**
     * Card keys in grid order. cardOrderSet holds the same keys, giving constant-time membership
     * checks during reconciliation.
     */
    private final List<String> cardOrder = new ArrayList<>();
    private final Set<String> cardOrderSet = new HashSet<>();

    /**
     * Null means the map is rebuilt from the entries on next use.
     */
    @Nullable private Map<String, CardWidget> cachedCards;

    /**
     * Set whenever entries change, so cardOrder is reconciled before the next draw or snapshot.
     */
    private boolean cardOrderDirty = true;

    /**
     * Eased on-screen {x, y} per key. It is kept only for cards in the animated range plus the
     * lifted card.
     */
    private final Map<String, float[]> cardDisplayPos = new HashMap<>();

    /**
     * Last range that was pruned; MIN_VALUE forces the next prune to run.
     */
    private int lastAnimatedStart = Integer.MIN_VALUE;
    private int lastAnimatedEnd = Integer.MIN_VALUE;

    /**
     * Reused on every prune to avoid allocating a new set.
     */
    private final Set<String> visibleKeyScratch = new HashSet<>();

    private long cardAnimLastNanos = 0;

    /**
     * Cards ease toward their slots only after a drag has started. This stays on until every card
     * in range has settled; otherwise cards jump straight to their slots and move exactly with the
     * scroll.
     */
    private boolean cardAnimSmoothing = false;

    /**
     * Set when the button is pressed on a draggable card. cardDragMoved turns true only after the
     * movement threshold, and the grab offsets keep the pressed point under the cursor.
     */
    @Nullable private String draggingCardKey;
    private double cardDragStartX, cardDragStartY;
    private boolean cardDragMoved;
    private double cardGrabOffsetX, cardGrabOffsetY;
    /**
     * Rectangle the lifted card must stay inside; the defaults leave it unbounded.
     */
    private int dragBoundLeft = Integer.MIN_VALUE, dragBoundTop = Integer.MIN_VALUE;
    private int dragBoundRight = Integer.MAX_VALUE, dragBoundBottom = Integer.MAX_VALUE;

    /**
     * Right and bottom bound the card's far edges: the card's left is limited to right minus its
     * width.
     */
    public void setDragBounds(int left, int top, int right, int bottom) {
        this.dragBoundLeft = left;
        this.dragBoundTop = top;
        this.dragBoundRight = right;
        this.dragBoundBottom = bottom;
    }

    /**
     * Order at the start of the drag, restored when a drop is consumed or the card is fixed.
     */
    private final List<String> cardOrderBeforeDrag = new ArrayList<>();

    public interface CardOrderListener {
        void onCardOrderCommitted(List<String> newOrder);
    }

    public interface CardDropListener {
        /**
         * Returning true consumes the drop, and the grid order then reverts.
         */
        boolean onCardDropped(CardWidget card, int mouseX, int mouseY);
    }

    @Nullable private CardOrderListener cardOrderListener;
    @Nullable private CardDropListener cardDropListener;

    public void setCardOrderListener(@Nullable CardOrderListener l) {
        this.cardOrderListener = l;
    }

    public void setCardDropListener(@Nullable CardDropListener l) {
        this.cardDropListener = l;
    }

    @Nullable
    public CardWidget getDraggingCard() {
        // Only reports a card once the drag has passed the movement threshold.
        if (draggingCardKey != null && cardDragMoved) {
            return collectCards().get(draggingCardKey);
        }
        return null;
    }

    public record Snapshot(List<CustomScrollView.Entry> entries, int columns,
                           double scrollAmount, List<String> cardOrder) {
        public Snapshot {
            // List.copyOf gives unmodifiable copies, so later list changes do not alter the
            // snapshot.
            entries = List.copyOf(entries);
            cardOrder = List.copyOf(cardOrder);
        }
    }

    public Snapshot snapshot() {
        var cards = collectCards();
        // Reconciling first ensures the saved order holds every current card key.
        if (cardOrderDirty) {
            ensureCardOrder(cards);
            cardOrderDirty = false;
        }
        return new Snapshot(this.children(), columns, this.getScrollAmount(), cardOrder);
    }

    public void restoreSnapshot(Snapshot snapshot, boolean resetScroll) {
        // The reset has to run before the saved order is added, or the restored order would be
        // wiped.
        super.replaceEntries(snapshot.entries());
        resetContentState();
        setColumns(snapshot.columns());
        setWidth(widthForColumns(snapshot.columns()));
        cardOrder.addAll(snapshot.cardOrder());
        cardOrderSet.addAll(snapshot.cardOrder());
        // Left dirty so the next draw drops saved keys whose cards are gone and appends new ones.
        cardOrderDirty = true;
        setScrollAmount(resetScroll ? 0.0 : snapshot.scrollAmount());
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
        resetContentState();
    }

    /**
     * Also abandons any drag in progress without notifying either listener.
     */
    private void resetContentState() {
        cardOrder.clear();
        cardOrderSet.clear();
        cachedCards = null;
        cardOrderDirty = true;
        cardDisplayPos.clear();
        lastAnimatedStart = Integer.MIN_VALUE;
        lastAnimatedEnd = Integer.MIN_VALUE;
        cardAnimLastNanos = 0;
        cardAnimSmoothing = false;
        draggingCardKey = null;
        cardDragMoved = false;
        cardOrderBeforeDrag.clear();
        isScrolling = false;
        scrollAccumulator = 0;
    }

    /**
     * Invalidates the card cache and order so the new entry's cards appear on the next draw.
     */
    public void AddEntry(CustomScrollView.Entry entry) {
        super.addEntry(entry);
        cachedCards = null;
        cardOrderDirty = true;
    }

    @Nullable
    public Entry getHoveredEntry(int mouseX, int mouseY) {
        // Returns null while a card is lifted, so hover effects do not fire under it.
        if (draggingCardKey != null && cardDragMoved) return null;
        if (!isInsideContent(mouseY)) return null;
        return getEntryAtPosition(mouseX, mouseY);
    }

    @Nullable
    public CardWidget getHoveredCard(int mouseX, int mouseY) {
        if (!this.active || !this.visible) return null;
        if (draggingCardKey != null && cardDragMoved) return null;
        if (!isInsideContent(mouseY)) return null;
        return hitCard(mouseX, mouseY);
    }

    @NotNull
    private Map<String, CardWidget> collectCards() {
        // Example: cards a and b in the first entry and b and c in the second give {a, b, c}; a
        // duplicate key keeps the first card.
        if (cachedCards != null) return cachedCards;
        Map<String, CardWidget> byKey = new LinkedHashMap<>();
        for (CustomScrollView.Entry entry : this.children()) {
            for (CardWidget card : entry.widgets()) {
                byKey.putIfAbsent(card.cardKey(), card);
            }
        }
        cachedCards = byKey;
        return byKey;
    }

    private void ensureCardOrder(@NotNull Map<String, CardWidget> byKey) {
        // Keeps the existing relative order, drops vanished keys and appends new keys in
        // collection order. Example: order [a, b, c] with cards {c, a, d} becomes [a, c, d].
        boolean stale = cardOrder.removeIf(key -> !byKey.containsKey(key));
        if (stale) cardOrderSet.retainAll(byKey.keySet());
        for (String key : byKey.keySet()) {
            if (cardOrderSet.add(key)) cardOrder.add(key);
        }
    }

    private static int cardWidthOf(@Nullable CardWidget card) {
        // Falls back to the default width when no card is known for a key.
        return card != null ? card.cardWidth() : CARD_WIDTH;
    }

    public int getRowLeft() {
        return this.getX();
    }

    private float cardTargetX(int index, int width) {
        // Example: index 5 with 4 columns and width 64 is column 1, at left + 66.
        return getRowLeft() + (index % columns) * (width + CARD_SPACING);
    }

    private float cardTargetY(int index) {
        // Grid row index / columns uses the same row top as the list row of that number, so card
        // rows scroll with the entries.
        return getRowTop(index / columns);
    }

    private void stepCardAnimations(int mouseX, int mouseY, @NotNull Map<String, CardWidget> byKey) {
        long now = System.nanoTime();
        // The first frame after a reset gets dt 0, so cards snap to their slots.
        double dt = cardAnimLastNanos == 0 ? 0 : (now - cardAnimLastNanos) / 1_000_000_000.0;
        cardAnimLastNanos = now;
        if (dt < 0) dt = 0;
        if (dt > CARD_ANIM_MAX_STEP) dt = CARD_ANIM_MAX_STEP;
        boolean draggingSession = draggingCardKey != null && cardDragMoved;
        if (draggingSession) {
            cardAnimSmoothing = true;
        }
        int start = animatedStartIndex(), end = animatedEndIndex();
        // Keeps the range non-negative in size, so the loop and subList in the caller stay valid.
        if (start > end) start = end;
        boolean allSettled = true;
        for (int i = start; i < end; i++) {
            if (!stepCard(i, cardOrder.get(i), byKey, dt, mouseX, mouseY)) allSettled = false;
        }
        // The dragged card keeps following the mouse even when outside the animated range
        String dragging = draggingCardKey;
        if (dragging != null && cardDragMoved) {
            int idx = cardOrder.indexOf(dragging);
            if (idx >= 0 && (idx < start || idx >= end)) stepCard(idx, dragging, byKey, dt, mouseX, mouseY);
        }
        // Smoothing switches off only when no card is lifted and every card in range reached its
        // target this frame.
        if (!draggingSession && allSettled) cardAnimSmoothing = false;
        pruneCardDisplayPos(start, end);
    }

    private boolean stepCard(int idx, @NotNull String key, @NotNull Map<String, CardWidget> byKey, double dt, int mouseX, int mouseY) {
        CardWidget card = byKey.get(key);
        // A missing card counts as settled, so it never keeps smoothing on.
        if (card == null) return true;
        int width = cardWidthOf(card);
        int height = card.cardHeight();
        float targetX = cardTargetX(idx, width);
        float targetY = cardTargetY(idx);
        boolean lifted = key.equals(draggingCardKey) && cardDragMoved;
        if (lifted) {
            double minX = dragBoundLeft;
            double maxX = (double) dragBoundRight - width;
            // If the bounds are narrower than the card, the range collapses to the left or top
            // bound.
            if (maxX < minX) maxX = minX;
            double minY = dragBoundTop;
            double maxY = (double) dragBoundBottom - height;
            if (maxY < minY) maxY = minY;
            targetX = (float) Mth.clamp(mouseX - cardGrabOffsetX, minX, maxX);
            targetY = (float) Mth.clamp(mouseY - cardGrabOffsetY, minY, maxY);
        }
        float[] pos = cardDisplayPos.get(key);
        if (pos == null) {
            // A newly tracked card starts at its target instead of sliding in from the origin.
            pos = new float[]{targetX, targetY};
            cardDisplayPos.put(key, pos);
        }

        if (lifted) {
            pos[0] = targetX;
            pos[1] = targetY;
        } else if (dt <= 0 || !cardAnimSmoothing) {
            pos[0] = targetX;
            pos[1] = targetY;
        } else {
            // Frame-rate independent easing. At dt 0.016, k is about 1 - e^(-0.352) ≈ 0.30, so a
            // card covers roughly 30% of the remaining distance per frame.
            float k = (float) (1.0 - Math.exp(-22.0 * dt));
            pos[0] += (targetX - pos[0]) * k;
            pos[1] += (targetY - pos[1]) * k;
            if (Math.abs(targetX - pos[0]) < 0.5f) pos[0] = targetX;
            if (Math.abs(targetY - pos[1]) < 0.5f) pos[1] = targetY;
        }
        // Returns true when the card sits exactly on its target.
        return pos[0] == targetX && pos[1] == targetY;
    }

    private int animatedStartIndex() {
        int topRow = (int) (getScrollAmount() / itemHeight);
        // Starts one row above the top visible row. Example: scroll 68 with itemHeight 34 gives
        // top row 2 and start index (2 - 1) * 4 = 4; at scroll 0 the result clamps to 0.
        return Math.max(0, Math.min(cardOrder.size(), (topRow - 1) * columns));
    }

    private int animatedEndIndex() {
        int count = cardOrder.size();
        int topRow = (int) (getScrollAmount() / itemHeight);
        // Ends one row below the visible rows. Example: scroll 68, 3 visible rows and 4 columns
        // give (2 + 3 + 1) * 4 = 24, capped at the card count.
        return Math.min(count, (topRow + getVisibleRowCount() + 1) * columns);
    }

    private void pruneCardDisplayPos(int start, int end) {
        if (cardDisplayPos.isEmpty()) return;
        // Skipped when the range is unchanged and nothing is lifted. Removing positions that leave
        // the range makes a returning card start at its slot instead of a stale spot.
        if (draggingCardKey == null && start == lastAnimatedStart && end == lastAnimatedEnd) return;
        lastAnimatedStart = start;
        lastAnimatedEnd = end;
        visibleKeyScratch.clear();
        for (int i = start; i < end; i++) visibleKeyScratch.add(cardOrder.get(i));
        String dragging = draggingCardKey;
        cardDisplayPos.keySet().removeIf(k -> !visibleKeyScratch.contains(k) && !k.equals(dragging));
    }

    @Override
    protected void renderListItems(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var byKey = collectCards();
        if (cardOrderDirty) {
            ensureCardOrder(byKey);
            cardOrderDirty = false;
        }
        // Reordering also runs each frame, so the slot follows wheel scrolling even while the
        // mouse stays still.
        updateDraggedCardOrder(mouseX, mouseY);

        stepCardAnimations(mouseX, mouseY, byKey);
        int start = animatedStartIndex();
        int end = animatedEndIndex();
        for (String key : cardOrder.subList(start, Math.max(start, end))) {
            CardWidget card = byKey.get(key);
            if (card == null) continue;
            boolean dragging = key.equals(draggingCardKey) && cardDragMoved;
            // Set on every card in range so the flag clears after a drop.
            card.setCardDragging(dragging);
            if (dragging) continue;
            float[] pos = cardDisplayPos.get(key);
            if (pos == null) continue;
            float dy = pos[1];
            float bottom = dy + card.cardHeight();
            // Cards lying entirely outside the content rows are not drawn.
            if (bottom <= getContentTop() || dy >= getContentBottom()) continue;
            card.render(g, Math.round(pos[0]), Math.round(pos[1]), mouseX, mouseY, partialTick);
        }
    }

    private void renderDraggedCard(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (draggingCardKey == null || !cardDragMoved) return;
        CardWidget card = collectCards().get(draggingCardKey);
        if (card == null) return;
        float[] pos = cardDisplayPos.get(draggingCardKey);
        if (pos == null) return;
        card.setCardDragging(true);
        // Flushing first emits the batched list drawing beneath the lifted card.
        g.flush();
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, DRAGGED_CARD_Z);
        try {
            card.render(g, Math.round(pos[0]), Math.round(pos[1]), mouseX, mouseY, partialTick);
            g.flush();
        } finally {
            g.pose().popPose();
        }
    }

    private boolean isReorderableIndex(int idx, @NotNull Map<String, CardWidget> byKey) {
        if (idx < 0 || idx >= cardOrder.size()) return false;
        CardWidget card = byKey.get(cardOrder.get(idx));
        return card != null && card.isCardReorderable();
    }

    // Slot under the mouse, or the nearest reorderable slot if that one is fixed
    private int cardIndexAt(int mouseX, int mouseY, @NotNull Map<String, CardWidget> byKey) {
        int count = cardOrder.size();
        if (count == 0) return -1;
        // The row uses scroll-adjusted y, floored and clamped to existing rows, so a cursor above
        // or below the grid maps to the first or last row.
        int rows = (count + columns - 1) / columns;
        int cy = mouseY - getContentTop() + (int) getScrollAmount();
        int row = Mth.clamp(Math.floorDiv(cy, itemHeight), 0, rows - 1);
        int w = cardWidthOf(byKey.get(cardOrder.get(0)));
        int cx = mouseX - getRowLeft();
        // The column comes from the first card's width, rounded around card centres. Example: w =
        // 64 and cx = 100 give round(68 / 66) = 1.
        int col = Math.round((cx - w / 2.0f) / (w + CARD_SPACING));
        col = Mth.clamp(col, 0, columns - 1);
        int idx = Mth.clamp(row * columns + col, 0, count - 1);
        if (isReorderableIndex(idx, byKey)) return idx;
        // Searches outward, left first. Example: if slot 5 is fixed and 4 and 6 are reorderable, 4
        // wins; -1 means no reorderable slot exists.
        int maxRadius = Math.max(idx, count - 1 - idx);
        for (int radius = 1; radius <= maxRadius; radius++) {
            int left = idx - radius;
            if (left >= 0 && isReorderableIndex(left, byKey)) return left;
            int right = idx + radius;
            if (right < count && isReorderableIndex(right, byKey)) return right;
        }
        return -1;
    }

    private void updateDraggedCardOrder(int mouseX, int mouseY) {
        if (draggingCardKey == null || !cardDragMoved) return;
        var byKey = collectCards();
        CardWidget drag = byKey.get(draggingCardKey);
        // A fixed card can be lifted but never changes its position in the order.
        if (drag == null || !drag.isCardReorderable()) return;
        int targetIndex = cardIndexAt(mouseX, mouseY, byKey);
        int currentIndex = cardOrder.indexOf(draggingCardKey);
        if (targetIndex >= 0 && currentIndex >= 0 && targetIndex != currentIndex) {
            cardOrder.remove(currentIndex);
            // The insert index refers to the list after removal. Example: dragging a in [a, b, c,
            // d] to index 2 gives [b, c, a, d].
            cardOrder.add(Mth.clamp(targetIndex, 0, cardOrder.size()), draggingCardKey);
        }
    }

    @Nullable
    private CardWidget hitCard(int mouseX, int mouseY) {
        var byKey = collectCards();
        // Scans from the end, so the card drawn later wins where cards overlap. Displayed
        // positions make hits follow the animation, and cards with no tracked position cannot be
        // hit.
        for (int i = cardOrder.size() - 1; i >= 0; i--) {
            CardWidget card = byKey.get(cardOrder.get(i));
            if (card == null) continue;
            float[] pos = cardDisplayPos.get(card.cardKey());
            if (pos == null) continue;
            int dy = Math.round(pos[1]);
            int dx = Math.round(pos[0]);
            if (mouseX >= dx && mouseX < dx + card.cardWidth()
                    && mouseY >= dy && mouseY < dy + card.cardHeight()) {
                return card;
            }
        }
        return null;
    }

    private int getScrollBarTop() {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) return getY();
        // Maps scroll onto the track minus the thumb. Example: height 102, thumb 15 and scroll 34
        // of max 68 give 87 * 34 / 68 = 43.5, truncated to 43.
        int barTop = getY() + (int) ((float) getScrollAmount() * (height - scrollHeight) / maxScroll);
        if (barTop < getY()) barTop = getY();
        if (barTop > getY() + height - scrollHeight) barTop = getY() + height - scrollHeight;
        return barTop;
    }

    private boolean isOverScrollBar(double mouseX, double mouseY) {
        int scrollBarX = getScrollbarPosition();
        int scrollBarY = getScrollBarTop();
        // Only the thumb counts, not the whole track.
        return mouseX >= scrollBarX && mouseX < scrollBarX + scrollWidth
                && mouseY >= scrollBarY && mouseY < scrollBarY + scrollHeight;
    }

    @Override
    protected int getScrollbarPosition() {
        // The scrollbar sits directly right of the card area.
        return getX() + width;
    }

    @Override
    public int getRowWidth() {
        return width;
    }

    protected void renderListBackground(GuiGraphics g) {
    }

    public static abstract class Entry extends ObjectSelectionList.Entry<CustomScrollView.Entry> {
        public abstract List<? extends CardWidget> widgets();

        @Override
        public @NotNull Component getNarration() {
            // Entries narrate as empty text.
            return Component.empty();
        }
    }

    @Override
    protected void renderSelection(GuiGraphics g, int top, int width, int height, int outerColor, int innerColor) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.active || !this.visible) return false;
        // Any earlier scrollbar drag ends on a new press.
        isScrolling = false;

        if (button == 0 && getMaxScroll() > 0 && isOverScrollBar(mouseX, mouseY)) {
            isScrolling = true;
            scrollClickOffset = mouseY - getScrollBarTop();
            return true;
        }

        if (!isInsideContent(mouseY)) return false;

        CardWidget clicked = hitCard((int) mouseX, (int) mouseY);
        // A press only arms the drag and consumes the event. The card is lifted after the
        // threshold; otherwise the release delivers the click.
        if (button == 0 && UiInteractionSettings.isDraggingAllowed()
                && clicked != null && clicked.canStartCardDrag((int) mouseX, (int) mouseY)) {
            int idx = cardOrder.indexOf(clicked.cardKey());
            if (idx >= 0) {
                draggingCardKey = clicked.cardKey();
                cardDragStartX = mouseX;
                cardDragStartY = mouseY;
                cardDragMoved = false;
                cardOrderBeforeDrag.clear();
                cardOrderBeforeDrag.addAll(cardOrder);
                float[] disp = cardDisplayPos.get(clicked.cardKey());
                // The grab offset is measured from the displayed position, falling back to the
                // slot, so the card does not jump when lifted.
                float baseX = disp != null ? disp[0] : cardTargetX(idx, cardWidthOf(clicked));
                float baseY = disp != null ? disp[1] : cardTargetY(idx);
                cardGrabOffsetX = mouseX - baseX;
                cardGrabOffsetY = mouseY - baseY;
                return true;
            }
        }
        if (clicked != null && clicked.mouseClicked(mouseX, mouseY, button)) return true;

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        isScrolling = false;

        if (button == 0 && draggingCardKey != null) {
            String key = draggingCardKey;
            boolean moved = cardDragMoved;
            draggingCardKey = null;
            cardDragMoved = false;
            // Forces the next prune to run now that no card is lifted.
            lastAnimatedStart = Integer.MIN_VALUE;
            lastAnimatedEnd = Integer.MIN_VALUE;

            if (moved) {
                CardWidget rel = collectCards().get(key);
                boolean merged = rel != null && cardDropListener != null
                        && cardDropListener.onCardDropped(rel, (int) mouseX, (int) mouseY);
                // A consumed drop or a fixed card puts the original order back
                if (merged || (rel != null && !rel.isCardReorderable())) {
                    cardOrder.clear();
                    cardOrder.addAll(cardOrderBeforeDrag);
                    // Every key of the restored order was already in cardOrderSet, so the set is
                    // unchanged.
                    cardOrderSet.retainAll(cardOrder);
                } else {
                    if (cardOrderListener != null) {
                        // The listener gets an unmodifiable copy, so later reorders cannot affect
                        // it.
                        cardOrderListener.onCardOrderCommitted(List.copyOf(cardOrder));
                    }
                }
                return true;
            }
            // Press and release without moving counts as a click on the card
            CardWidget rel = collectCards().get(key);
            if (rel != null) rel.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isScrolling) {
            int maxScroll = getMaxScroll();
            int trackHeight = this.height;
            if (trackHeight > scrollHeight) {
                // Inverse of getScrollBarTop. Example: thumb top 43 on an 87-pixel range with max
                // 68 gives 43 * 68 / 87 ≈ 33.6.
                double pos = mouseY - this.getY() - scrollClickOffset;
                double target = pos * maxScroll / (trackHeight - scrollHeight);
                setScrollAmount(target);
            }
            return true;
        }
        if (button == 0 && draggingCardKey != null) {
            // The drag starts once either axis moves 3 or more pixels, compared on truncated
            // coordinates.
            if (!cardDragMoved
                    && (Math.abs((int) mouseX - (int) cardDragStartX) >= CARD_DRAG_THRESHOLD
                    || Math.abs((int) mouseY - (int) cardDragStartY) >= CARD_DRAG_THRESHOLD)) {
                cardDragMoved = true;
            }
            if (cardDragMoved) {
                updateDraggedCardOrder((int) mouseX, (int) mouseY);
            }
            return true;
        }
        return false;
    }

    private static final int CARD_DRAG_THRESHOLD = 3;

    private static final double CARD_ANIM_OMEGA = 22.0;

    /**
     * Caps the card easing's time step at 50 ms, so a stalled frame cannot move cards past their
     * targets in one jump.
     */
    private static final double CARD_ANIM_MAX_STEP = 0.05;
}
