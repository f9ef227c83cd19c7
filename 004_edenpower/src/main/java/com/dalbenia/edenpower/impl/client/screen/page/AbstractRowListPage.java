package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.models.RowCardWidget;
import com.dalbenia.edenpower.impl.client.tools.ContentPageState;
import com.dalbenia.edenpower.impl.client.tools.SmoothScrollState;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;
import com.dalbenia.edenpower.impl.client.view.RowPageHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * Base for list-style full pages whose rows are {@link RowCardWidget}s laid out in up to two
 * scrollable columns. Owns the scroll state, the smooth row-slide animation and the row drag session.
 *
 * <p>Subclasses fill the rows either from a single reading-order list
 * ({@link #setRowsByReadingOrder(List)}) or from an explicit {@code (left, right)} split
 * ({@link #setRows}). The first {@link #leftCount} rows form column 0, the rest column 1; ranks pair
 * 1:1 so both columns share one scroll.
 *
 * <p>Editable subclasses override {@link #canDragRow(RowCardWidget)}, {@link #onRowDropped}, and
 * {@link #storeRowOrder(List)}.
 */
public abstract class AbstractRowListPage<H extends RowPageHost, T extends RowCardWidget<H>>
        implements MainTabPage<H> {

    /** Default width of the row content area. */
    private static final int CONTENT_WIDTH = CustomScrollView.widthForColumns(4);
    /** Height of the shared page content area. */
    private static final int CONTENT_HEIGHT = 106;

    /** Width of the scrollbar track. */
    public static final int SCROLLBAR_WIDTH = 7;
    /**
     * Space between the page content top and the header/list. It is also subtracted from
     * CONTENT_HEIGHT.
     */
    private static final int TOP_GAP = 4;
    private static final int CLIP_PAD_X = 2;
    private static final int CLIP_PAD_Y = 1;
    private static final int SCROLLBAR_W = 7;
    /**
     * Thumb height. The track length is visibleHeight minus this.
     */
    private static final int SCROLLBAR_H = 16;

    /** Flat row list: the first {@link #leftCount} rows are column 0, the rest column 1. Subclasses
     *  populate it via {@link #setRows} / {@link #setRowsByReadingOrder}. */
    protected final List<T> rows = new ArrayList<>();
    /** Number of leading rows belonging to column 0; trailing row {@code i} (≥ this) is column 1. */
    protected int leftCount = 0;

    private final SmoothScrollState scroll = new SmoothScrollState();
    private boolean draggingScrollbar = false;
    private double scrollbarGrabOffset = 0.0;

    /**
     * Pixel distance, on either axis, before a press on a draggable row becomes a drag.
     */
    private static final int DRAG_THRESHOLD = 3;
    /** Row-slide spring stiffness: frame-rate independent ({@code rate = 1 - exp(-OMEGA * dt)}). */
    private static final double ROW_ANIM_OMEGA = 22.0;
    /** Cap on one frame's {@code dt} so the first frame after a stall doesn't teleport-snap. */
    private static final double ROW_ANIM_MAX_STEP = 0.05;
    /** key → {x, y} top-left of the card's DISPLAY rect. Animated toward the target normally; the
     *  dragged card is pinned to the cursor grab point. Cleared whenever the row set is rebuilt. */
    private final Map<String, float[]> rowDisplayPos = new HashMap<>();
    private final Set<String> liveRowKeysScratch = new HashSet<>();
    /** 0 = inactive; else the previous render's {@code System.nanoTime()} for the {@code dt} step. */
    private long rowAnimLastNanos = 0L;
    /** True while slide lerp is active. Cleared once every row has settled and no drag is active. */
    private boolean rowAnimSmoothing = false;

    @Nullable private String draggingRowKey;
    private double rowDragStartY;
    private double rowDragStartX;
    private boolean rowDragMoved;
    private double rowGrabOffsetY;
    private double rowGrabOffsetX;
    private int draggingRowColumn;
    private static final int COLUMN_SWITCH_SLACK = 3;

    /** Populates {@link #rows} (and {@link #leftCount}) from the page-specific data. */
    protected abstract void buildRows(H host);

    /** Receives the row keys in reading order (left then right at each rank). Editable subclasses
     *  persist the order here. Default no-op. */
    protected void storeRowOrder(List<String> rowKeysTopToBottom) {}

    /** Column count used by {@link #setRowsByReadingOrder}: 2 (default) alternates rows between the
     *  two columns; 1 puts every row in the left column. */
    protected int rowColumns() { return 2; }

    /** Width of the row content area. */
    protected int contentWidth() { return CONTENT_WIDTH; }

    /** Hook: whether a row can be picked up and dragged. Default false. */
    protected boolean canDragRow(T row) { return false; }

    /** Hook: a dragged row was released at {@code (mouseX, mouseY)}. Subclasses apply the drop here.
     *  Default does nothing. */
    protected boolean onRowDropped(H host, T row, double mouseX, double mouseY) { return false; }

    /** True when a row drag session is active AND has moved past the drag threshold (so it's a real
     *  drag, not just a pending press). */
    protected final boolean isDraggingRow() {
        return draggingRowKey != null && rowDragMoved;
    }

    /** Hover-dock: shows the hovered row's docked panel via {@link #renderDockedRow} unless a row drag
     *  is in progress; otherwise falls back to {@link #renderDockedIdle}. Returns {@code true} when
     *  something was drawn. */
    @Override
    public boolean renderDocked(H host, GuiGraphics gui, int dockLeft, int dockTop, int dockWidth, int dockHeight, int mouseX, int mouseY) {
        // Skip the row hover-dock during an active row drag.
        if (draggingRowKey == null || !rowDragMoved) {
            // The hover dock only considers rows when the cursor is inside the row area, and only
            // fully visible rows via hitRow.
            if (isInsideContent(host, mouseX, mouseY)) {
                T row = hitRow(host, mouseX, mouseY);
                if (row != null && renderDockedRow(host, gui, row, dockLeft, dockTop, dockWidth, dockHeight, mouseX, mouseY)) {
                    return true;
                }
            }
        }
        // Page-specific content when no row claimed the dock.
        return renderDockedIdle(host, gui, dockLeft, dockTop, dockWidth, dockHeight, mouseX, mouseY);
    }

    /** Draw the row-specific docked panel for the hovered {@code row}; return {@code true} if drawn.
     *  Default delegates to {@link RowCardWidget#renderDocked}. */
    protected boolean renderDockedRow(H host, GuiGraphics gui, T row, int dockLeft, int dockTop, int dockWidth, int dockHeight, int mouseX, int mouseY) {
        return row.renderDocked(host, gui, dockLeft, dockTop, dockWidth, dockHeight, mouseX, mouseY);
    }

    /**
     * Draw page-specific docked content when no row claimed the dock. Return {@code true} when drawn;
     * default none.
     */
    protected boolean renderDockedIdle(H host, GuiGraphics gui, int dockLeft, int dockTop, int dockWidth, int dockHeight, int mouseX, int mouseY) {
        return false;
    }

    /** Row background hook. Default delegates to {@link RowCardWidget#renderRowBackground}. */
    protected void renderRowBackground(T row, GuiGraphics gui, int rowX, int rowY, int mouseX, int mouseY) {
        row.renderRowBackground(gui, rowX, rowY, mouseX, mouseY);
    }

    // ── Optional non-row header ──────
    /** Pixel height above the row region; rows start at {@code headerTop + this}. */
    protected int headerHeight() { return 0; }
    /** Draw the non-row header within {@code headerHeight} (viewport-fixed). */
    protected void renderHeader(H host, GuiGraphics gui, int mouseX, int mouseY) {}

    /** Draw one row at {@code (rowX, rowY)}. Default delegates to {@link RowCardWidget#renderRowForeground}. */
    protected void renderRow(T row, GuiGraphics gui, int rowX, int rowY, int mouseX, int mouseY) {
        row.renderRowForeground(gui, rowX, rowY, mouseX, mouseY);
    }

    /**
     * Draw a row while it is being dragged. It is drawn outside the content clip, so it stays fully
     * visible. Default delegates to {@link RowCardWidget#renderRowDragged}.
     */
    protected void drawDraggedRow(GuiGraphics gui, T row, int rowX, int rowY, int mouseX, int mouseY) {
        row.renderRowDragged(gui, rowX, rowY, mouseX, mouseY);
    }

    /**
     * Shared row metrics: width / height / gap come from the first row.
     */
    protected final int rowWidth() { return rows.isEmpty() ? 1 : rows.get(0).rowWidth(); }

    protected final int rowHeight() { return rows.isEmpty() ? 1 : rows.get(0).rowHeight(); }

    protected final int columnGap() { return rows.isEmpty() ? 0 : rows.get(0).columnGap(); }

    /** Stride between consecutive ranks: the row height plus a 1px gap. */
    protected final int rowPitch() { return rowHeight() + 1; }

    // ── Geometry helpers ──────────────────────────────────────────
    /** Set the column split and concatenate {@code left + right} into the flat row list —
     *  ranks pair 1:1 (left[i] & right[i] at rank i) so both columns share one scroll. */
    protected final void setRows(List<T> left, List<T> right) {
        // Left rows must come first, since leftCount marks where column 1 begins in the flat list.
        this.rows.clear();
        this.rows.addAll(left);
        this.rows.addAll(right);
        this.leftCount = left.size();
    }

    /** Split a reading-order list into columns: alternating left/right for two columns, all left for
     *  one. */
    protected final void setRowsByReadingOrder(List<T> ordered) {
        // Alternates rows: indices 0, 2, 4 go left and 1, 3 go right. Five rows give leftCount 3,
        // with the right column one rank shorter.
        if (rowColumns() == 1) { setRows(ordered, List.of()); return; }
        List<T> left = new ArrayList<>();
        List<T> right = new ArrayList<>();
        for (int i = 0; i < ordered.size(); i++) {
            (i % 2 == 0 ? left : right).add(ordered.get(i));
        }
        setRows(left, right);
    }

    // ── Generic state / layout ────────────────────────────────────
    @Override public void buildCards(H host) {
        rows.clear();
        leftCount = 0;
        buildRows(host);
        // Identity may have changed — drop the animation + active-drag state and reframe the scroll
        // position onto the new content.
        rowDisplayPos.clear();
        rowAnimLastNanos = 0L;
        rowAnimSmoothing = false;
        draggingRowKey = null;
        rowDragMoved = false;
        draggingScrollbar = false;
        scrollbarGrabOffset = 0.0;
        // Keeps the current scroll amount but re-clamps it against the new content height and
        // pitch.
        scroll.resetTo(scroll.amount(), maxScroll(), rowPitch());
    }

    @Override public boolean usesFullPage() { return true; }
    @Override public boolean hasPaging() { return maxScroll() > 0.0; }
    @Override public ContentPageState contentPageState() {
        return hasPaging()
                ? scroll.contentPageState(visibleRowCount(), rowPitch(), maxScroll())
                : ContentPageState.SINGLE;
    }
    @Override public boolean canTurnPage(boolean forward) {
        // Page turns are refused while a modal is open.
        return hasPaging() && !modalOpen() && scroll.canTurnPage(forward, maxScroll());
    }
    @Override public boolean turnPage(H host, boolean forward) {
        return canTurnPage(forward)
                && scroll.turnPage(forward, visibleRowCount(), rowPitch(), maxScroll());
    }

    @Override public void render(H host, GuiGraphics gui, int mouseX, int mouseY) {
        // Scroll advances first so this frame's row targets use the updated scroll amount.
        scroll.step(maxScroll());
        int contentLeft = contentLeft(host);
        int top = contentTop(host);
        int uh = usableHeight();

        // Non-row header (above the list, viewport-fixed, outside the row clip).
        renderHeader(host, gui, mouseX, mouseY);

        // Positions every row, including the dragged one, before anything is drawn. Rows without a
        // position are skipped by both passes and by hitRow.
        stepRowAnimations(host, top, mouseX, mouseY);

        // The clip extends CLIP_PAD_X / CLIP_PAD_Y beyond the row area on each side.
        gui.enableScissor(
                contentLeft - CLIP_PAD_X, top - CLIP_PAD_Y,
                contentLeft + contentWidth() + CLIP_PAD_X, top + uh + CLIP_PAD_Y);
        // Two passes: every background first, then every foreground, so no background covers a
        // neighbouring row's foreground.
        for (T row : rows) {
            // Only skipped once the drag passed the threshold. A pending press still draws the row
            // in the list.
            if (isDraggingRow(row)) continue; // dragged row is drawn lifted, after the loop
            float[] p = rowDisplayPos.get(row.cardKey());
            if (p == null || !isRowVisible(p[1], top, uh)) continue;
            renderRowBackground(row, gui, Math.round(p[0]), Math.round(p[1]), mouseX, mouseY);
        }
        for (T row : rows) {
            if (isDraggingRow(row)) continue;
            float[] p = rowDisplayPos.get(row.cardKey());
            if (p == null || !isRowVisible(p[1], top, uh)) continue;
            renderRow(row, gui, Math.round(p[0]), Math.round(p[1]), mouseX, mouseY);
        }
        gui.disableScissor();

        // Dragged row on top, outside the clip so it can lift over the page edge.
        renderDraggedRow(gui, mouseX, mouseY);

        renderScrollbar(host, gui, mouseX, mouseY);
    }

    @Override public boolean mouseClicked(H host, double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        if (needsScrollbar() && isHoveringScrollbar(host, mouseX, mouseY)) {
            draggingScrollbar = true;
            // Remembers where on the thumb it was grabbed, so the thumb does not jump to put its
            // top under the cursor.
            scrollbarGrabOffset = mouseY - scrollbarThumbTop(host);
            return true;
        }
        if (!isInsideContent(host, mouseX, mouseY)) return false;
        T row = hitRow(host, mouseX, mouseY);
        if (row == null) return false;
        // Row buttons take the click at once, even on a draggable row.
        if (row.isOverRowButton((int) mouseX, (int) mouseY)) {
            return row.mouseClicked(mouseX, mouseY, button);
        }
        // Starts a pending drag only. The click is held back until release decides between a click
        // and a drag.
        if (UiInteractionSettings.isDraggingAllowed() && canDragRow(row)) {
            float[] p = rowDisplayPos.get(row.cardKey());
            draggingRowKey = row.cardKey();
            rowDragMoved = false;
            rowDragStartY = mouseY;
            rowDragStartX = mouseX;
            // Grab offset is measured from the row's display rect, falling back to 0 if the row
            // has no position yet.
            rowGrabOffsetY = p != null ? mouseY - p[1] : 0.0;
            rowGrabOffsetX = p != null ? mouseX - p[0] : 0.0;
            draggingRowColumn = columnOfRow(row.cardKey());
            return true;
        }
        return row.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseDragged(H host, double mouseX, double mouseY, int button,
                                          double dragX, double dragY) {
        if (button != 0) return false;
        if (draggingScrollbar) {
            int trackH = visibleHeight() - SCROLLBAR_H;
            double max = maxScroll();
            if (trackH <= 0 || max <= 0) return false;
            // Maps the thumb top to a fraction of the track. With visibleHeight 102 the track is
            // 86px, so a thumb top 43px down gives t = 0.5, or half of maxScroll. t can leave 0..1
            // when the cursor leaves the track; max is passed to snapTo.
            double t = (mouseY - scrollbarGrabOffset - contentTop(host)) / (double) trackH;
            scroll.snapTo(t * max, max, rowPitch());
            return true;
        }
        if (draggingRowKey != null) {
            // Either axis moving DRAG_THRESHOLD (3) pixels from the press turns the pending press
            // into a real drag.
            if (!rowDragMoved && (Math.abs(mouseY - rowDragStartY) >= DRAG_THRESHOLD
                    || Math.abs(mouseX - rowDragStartX) >= DRAG_THRESHOLD)) {
                rowDragMoved = true;
            }
            if (rowDragMoved) updateDraggedRowPlacement(host, mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override public boolean mouseReleased(H host, double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        if (draggingScrollbar) { draggingScrollbar = false; return true; }
        if (draggingRowKey != null) {
            // The state is captured before the drag fields are cleared. moving is null when the
            // key no longer matches any row.
            boolean moved = rowDragMoved;
            T moving = rowByKey(draggingRowKey);
            draggingRowKey = null;
            rowDragMoved = false;
            if (!moved) {
                // Pure click (no drag) → dispatch as a normal click.
                if (moving != null) {
                    // A press released without moving is replayed as a left click at the release
                    // point.
                    moving.mouseClicked(mouseX, mouseY, 0);
                }
                return true;
            }
            // A real drag: let the page apply the drop.
            if (moving != null) {
                onRowDropped(host, moving, mouseX, mouseY);
                commitRowOrder();
            }
            return true;
        }
        return false;
    }

    @Override public boolean mouseScrolled(H host, double mouseX, double mouseY, double scrollY) {
        // The wheel works over the rows or over the scrollbar column; elsewhere it is left to the
        // caller.
        if (!isInsideContent(host, mouseX, mouseY) && !isOverScrollbarColumn(host, mouseX)) return false;
        scroll.wheel(scrollY, rowPitch(), maxScroll());
        return true;
    }

    @Override public boolean returnToTop(H host) {
        scroll.snapTo(0, maxScroll(), rowPitch());
        return true;
    }

    // ── Internal geometry ──
    protected int contentLeft(H host) { return host.pageContentLeft(); }
    /** Top of the list area = content top + {@link #TOP_GAP}. */
    protected int headerTop(H host) { return host.pageContentTop() + TOP_GAP; }
    /** Top of the row region (below the non-row header). */
    private int contentTop(H host) { return headerTop(host) + headerHeight(); }
    /**
     * Row viewport height: the shared content height minus the top gap and any header.
     */
    private int visibleHeight() { return CONTENT_HEIGHT - TOP_GAP - headerHeight(); }
    private int columnStep() { return rowWidth() + columnGap(); }
    /** Column of flat row {@code index}: the tail part ({@code index >= leftCount}) is column 1. */
    private int columnOf(int index) { return index < leftCount ? 0 : 1; }
    /** Vertical rank of flat row {@code index}: a column's i-th row sits at the i-th y slot. */
    private int rankOf(int index) { return index < leftCount ? index : index - leftCount; }
    /** Rank count = the taller column. */
    private int rowCount() { return Math.max(leftCount, rows.size() - leftCount); }
    private int visibleRowCount() {
        // The +1 accounts for the last visible row having no trailing 1px gap. With no header:
        // visibleHeight = 102, and with 20px rows (pitch 21), (102 + 1) / 21 = 4 rows. At least
        // one row is always reported.
        return Math.max(1, (visibleHeight() + 1) / rowPitch());
    }

    private int usableHeight() {
        int n = visibleRowCount();
        // n rows plus the n - 1 one-pixel gaps between them. Four 20px rows give 83.
        return (n * rowHeight() + Math.max(0, n - 1));
    }

    private int totalHeight() {
        int n = rowCount();
        // Uses the taller column's rank count. No rows gives 0.
        return (n * rowHeight() + Math.max(0, n - 1));
    }

    private double maxScroll() {
        // Never negative, so content that fits leaves maxScroll at 0, which disables paging and
        // the scrollbar.
        return Math.max(0, totalHeight() - usableHeight());
    }

    private boolean needsScrollbar() { return maxScroll() > 0; }
    private boolean isInsideContent(H host, double mouseX, double mouseY) {
        int left = contentLeft(host);
        int top = contentTop(host);
        return mouseX >= left && mouseX < left + contentWidth()
                && mouseY >= top && mouseY < top + usableHeight();
    }
    private boolean isRowVisible(float rowY, int top, int uh) {
        // Partially visible: used for drawing, where the scissor trims the overhang.
        return rowY + rowHeight() > top && rowY < top + uh;
    }

    private boolean isRowOnScreen(float rowY, int top, int uh) {
        // Fully visible: used for hit testing, so a row cut off by the clip edge cannot be
        // clicked.
        return rowY >= top && rowY + rowHeight() <= top + uh;
    }

    private int rowIndexAt(H host, double mouseY) {
        double relY = mouseY - contentTop(host) + scroll.amount();
        if (relY < 0) return -1;
        return (int) (relY / rowPitch());
    }

    /** The fully on-screen row under the cursor, or null. */
    @Nullable private T hitRow(H host, double mouseX, double mouseY) {
        int top = contentTop(host);
        int uh = usableHeight();
        // Reverse order so the last-drawn row wins where display rects overlap.
        for (int i = rows.size() - 1; i >= 0; i--) {
            T row = rows.get(i);
            float[] p = rowDisplayPos.get(row.cardKey());
            if (p == null) continue;
            float rx = p[0], ry = p[1];
            if (isRowOnScreen(ry, top, uh) && mouseX >= rx && mouseX < rx + rowWidth()
                    && mouseY >= ry && mouseY < ry + rowHeight()) return row;
        }
        return null;
    }

    @Nullable
    private T rowByKey(String key) {
        for (T row : rows) if (row.cardKey().equals(key)) return row;
        return null;
    }

    /** Current column (0 left / 1 right) of the live row {@code key}. */
    private int columnOfRow(String key) {
        // Any key not among the first leftCount rows, including one not in the list, counts as
        // column 1.
        for (int i = 0; i < leftCount; i++) if (rows.get(i).cardKey().equals(key)) return 0;
        return 1;
    }

    private boolean isDraggingRow(T row) {
        // True only after the drag threshold is passed, so a pending press renders and hit-tests
        // normally.
        return rowDragMoved && row.cardKey().equals(draggingRowKey);
    }

    // ── Smooth row reflow ─────────────────────────────────────────
    /** Per-frame step for the row-slide animation: lerp every row's display position toward its live
     *  grid slot and pin the dragged row to the cursor grab point. Smooth only while
     *  {@link #rowAnimSmoothing} is set (an active drag sets it); otherwise snap. */
    private void stepRowAnimations(H host, int top, double mouseX, double mouseY) {
        long nowNanos = System.nanoTime();
        // dt is in seconds. It is 0 on the first frame after buildCards clears rowAnimLastNanos,
        // so that frame snaps instead of lerping across an unknown gap.
        double dt = rowAnimLastNanos == 0L ? 0 : (nowNanos - rowAnimLastNanos) / 1_000_000_000d;
        rowAnimLastNanos = nowNanos;
        // nanoTime differences are only meaningful between readings in the same process. A
        // negative step is treated as no time passed.
        if (dt < 0) dt = 0;
        if (dt > ROW_ANIM_MAX_STEP) dt = ROW_ANIM_MAX_STEP;

        updateDraggedRowPlacement(host, mouseX, mouseY);

        boolean dragging = draggingRowKey != null && rowDragMoved;

        // An active drag engages smoothing; it is released once everything re-settles.
        if (dragging) rowAnimSmoothing = true;

        Set<String> live = liveRowKeysScratch;
        live.clear();
        boolean allAtTarget = true;
        // Frame-rate-independent approach factor; 0 on an instant (dt=0) frame.
        float k = rowAnimSmoothing && dt > 0 ? (float) (1.0 - Math.exp(-ROW_ANIM_OMEGA * dt)) : 0f;

        for (int idx = 0; idx < rows.size(); idx++) {
            T row = rows.get(idx);
            String key = row.cardKey();
            live.add(key);
            // Grid slot: column 1 is offset by one row width plus the gap. Rank r sits r ×
            // rowPitch below top, shifted up by the scroll amount. For example, rank 2 with pitch
            // 21 at scroll 10 gives top + 32.
            float targetX = contentLeft(host) + columnOf(idx) * (float) columnStep();
            float targetY = top - (float) scroll.amount() + rankOf(idx) * (float) rowPitch();
            boolean isDragged = isDraggingRow(row);
            if (isDragged) {
                targetX = (float) (mouseX - rowGrabOffsetX);
                targetY = (float) (mouseY - rowGrabOffsetY);
            }
            float[] p = rowDisplayPos.get(key);
            // A row seen for the first time starts at its target, so freshly built rows appear in
            // place instead of sliding in from the origin.
            if (p == null) {
                p = new float[]{targetX, targetY};
                rowDisplayPos.put(key, p);
            }
            // The dragged row tracks the cursor exactly. Rows also snap on a zero-dt frame or when
            // no drag has engaged smoothing, so scrolling moves rows rigidly.
            if (isDragged || dt <= 0 || !rowAnimSmoothing) {
                p[0] = targetX;
                p[1] = targetY;
            } else {
                p[0] += (targetX - p[0]) * k;
                p[1] += (targetY - p[1]) * k;
                // An exponential approach never lands exactly on the target. Snapping within half
                // a pixel lets allAtTarget become true, so smoothing can switch off.
                if (Math.abs(targetX - p[0]) < 0.5f) p[0] = targetX;
                if (Math.abs(targetY - p[1]) < 0.5f) p[1] = targetY;
            }
            if (p[0] != targetX || p[1] != targetY) allAtTarget = false;
        }
        // Not dragging and everything settled → stop smoothing so the next move starts fresh.
        if (!dragging && allAtTarget) rowAnimSmoothing = false;
        // Drops positions for keys not seen this frame, so the map never outgrows the row list.
        // The scratch set is reused to avoid allocating every frame.
        rowDisplayPos.keySet().removeIf(key -> !live.contains(key));
    }

    /** Draw the lifted dragged row on top (above the clipped list) at its display position. */
    private void renderDraggedRow(GuiGraphics gui, int mouseX, int mouseY) {
        // Nothing is lifted until the press has turned into a real drag.
        if (draggingRowKey == null || !rowDragMoved) return;
        T row = rowByKey(draggingRowKey);
        if (row == null) return;
        float[] drag = rowDisplayPos.get(draggingRowKey);
        if (drag == null) return;
        int rx = Math.round(drag[0]);
        int ry = Math.round(drag[1]);
        drawDraggedRow(gui, row, rx, ry, mouseX, mouseY);
    }

    private void updateDraggedRowPlacement(H host, double mouseX, double mouseY) {}

    @Nullable
    private static <W extends RowCardWidget<?>> W takeByKey(List<W> column, String key) {
        for (int i = 0; i < column.size(); i++) {
            if (column.get(i).cardKey().equals(key)) return column.remove(i);
        }
        return null;
    }

    /** Target column while dragging: hysteresis around the column seam, biased toward the drag-start
     *  column. */
    private int targetColumnAt(H host, double mouseX) {
        int mid = contentLeft(host) + rowWidth() + columnGap() / 2;
        if (draggingRowColumn <= 0) return mouseX >= mid + COLUMN_SWITCH_SLACK ? 1 : 0;
        return mouseX <= mid - COLUMN_SWITCH_SLACK ? 0 : 1;
    }

    /** Hand the current order to {@link #storeRowOrder} in reading order (left, then right, per rank). */
    private void commitRowOrder() {
        List<String> displayOrder = new ArrayList<>();
        int ranks = rowCount();
        for (int r = 0; r < ranks; r++) {
            if (r < leftCount) {
                displayOrder.add(rows.get(r).cardKey());
            }
            int rightIndex = leftCount + r;
            if (rightIndex < rows.size()) {
                displayOrder.add(rows.get(rightIndex).cardKey());
            }
        }
        storeRowOrder(displayOrder);
    }

    // ── Scrollbar ─────────────────────────────────────────────────
    private int scrollbarX(H host) { return host.pageScrollbarLeft(); }
    private int scrollbarThumbTop(H host) {
        int top = contentTop(host);
        int trackH = visibleHeight() - SCROLLBAR_H;
        double max = maxScroll();
        if (trackH <= 0 || max <= 0) return top;
        // The amount is clamped into 0..max so the thumb stays inside the track. At half of max on
        // an 86px track, the thumb top sits 43px below top.
        double amount = Math.max(0, Math.min(scroll.amount(), max));
        return top + (int) Math.round(amount * trackH / max);
    }
    private boolean isHoveringScrollbar(H host, double mouseX, double mouseY) {
        return false;
    }
    private boolean isOverScrollbarColumn(H host, double mouseX) {
        return false;
    }
    private void renderScrollbar(H host, GuiGraphics gui, int mouseX, int mouseY) {}
}
