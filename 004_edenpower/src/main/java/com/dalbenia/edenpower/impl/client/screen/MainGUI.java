/*
 * Main window screen that draws a 301 by 174 plate with a tab row above the card area and a
 * toolbar below it. A draggable player status panel sits to its left and a detail dock to its
 * right, all in its own scaled UI coordinate space. Rendering and input convert screen coordinates
 * through the layout computed in init. They then go to popups, the category menu, tabs and
 * toolbar, and last to the current tab page taken from the page deck. Tab selection, tab order and
 * per-tab search queries live in the static WINDOW_TABS, so they outlive each screen instance.
 * Grid pages build cards into one scroll view whose state is cached per tab key and restored on
 * tab switches, and search typing is debounced before the list is rebuilt.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.blaze3d.platform.Window;
import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.identity.client.IdentityProjection;
import com.dalbenia.edenpower.identity.client.IdentitySelectionDraft;
import com.dalbenia.edenpower.impl.bootstrap.MainPagesComposition;
import com.dalbenia.edenpower.impl.bootstrap.MainWindowComposition;
import com.dalbenia.edenpower.impl.bootstrap.PetClientFeatureLoader;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.models.CustomTabButton;
import com.dalbenia.edenpower.impl.client.models.RandomClickEditBox;
import com.dalbenia.edenpower.impl.client.tools.ContentPageState;
import com.dalbenia.edenpower.impl.client.tools.HdTextures;
import com.dalbenia.edenpower.impl.client.tools.ListModeState;
import com.dalbenia.edenpower.impl.client.tools.MainUiLayout;
import com.dalbenia.edenpower.impl.client.tools.StatusPanelPosition;
import com.dalbenia.edenpower.impl.client.tools.TabRegistry;
import com.dalbenia.edenpower.impl.client.tools.UiHitTest;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tools.UiScaleSettings;
import com.dalbenia.edenpower.impl.client.tools.ViewModes;
import com.dalbenia.edenpower.impl.client.tooltips.AttributeDock;
import com.dalbenia.edenpower.impl.client.tooltips.DockPanel;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;
import com.dalbenia.edenpower.impl.client.view.PageDeck;
import com.dalbenia.edenpower.impl.client.view.TabRegistration;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.Category;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.network.CJourneyReadPayload;
import com.dalbenia.edenpower.presentation.CategoryMenuLayout;
import com.dalbenia.edenpower.presentation.ContentCategory;
import com.dalbenia.edenpower.presentation.MainWindowTabs;
import com.dalbenia.edenpower.spell.client.SpellPageHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainGUI extends Screen implements IdentityHost, SpellPageHost, DomainPageHost, CollectionPageHost {

    /**
     * Domain, identity and page-content accessors all describe the card area: a fixed 262 by 106
     * size whose origin is the plate origin plus (19, 34), so (19, 34) in UI units once init has
     * zeroed leftPos and topPos.
     */
    @Override public int domainAreaWidth() { return CARD_AREA_W; }
    @Override public int domainAreaHeight() { return CARD_AREA_H; }

    @Override
    public Component spellSlotKeyLabel(int slot) {
        // Indexes ACTIVE_SKILL_SLOT_KEYS directly, so slot must be valid for that list; an unbound
        // key is labelled with a plus sign instead of its translated name.
        KeyMapping k = MainKeybind.ACTIVE_SKILL_SLOT_KEYS.get(slot);
        return k.isUnbound() ? Component.literal("+") : k.getTranslatedKeyMessage();
    }

    @Override
    public void renderSpellKeybindHover(net.minecraft.client.gui.GuiGraphics gui, int slot,
                                        int left, int top, int width, int height) {
        ActiveSkillKeybindPopup.renderHover(this, gui, slot, left, top, width, height);
    }

    /**
     * Built once for the class, so every MainGUI instance reads and changes the same selection,
     * order, row paging and stored search queries.
     */
    private static final MainWindowTabs WINDOW_TABS = MainWindowComposition.tabs();

    @Override public int identityAreaWidth() { return CARD_AREA_W; }

    @Override public int identityAreaHeight() { return CARD_AREA_H; }

    @Override public int pageContentLeft() { return leftPos() + CARD_AREA_X; }

    @Override public int pageContentTop() { return topPos() + CARD_AREA_Y; }

    @Override public int pageScrollbarLeft() { return leftPos() + SCROLLBAR_X; }

    private static final ResourceLocation background =
            ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/background.png");
    /**
     * The plate is 301 by 174 UI units; the width is also public as PANEL_WIDTH.
     */
    public static final int PANEL_WIDTH = 301;
    private final int imageWidth = PANEL_WIDTH;
    private final int imageHeight = 174;

    /**
     * Vertical slots inside the plate: tabs start 14 units down and are 20 tall, the 106-tall
     * content follows, and the toolbar slot starts at 14 + 20 + 106 = 140, which equals
     * CONTENT_BOTTOM_LINE.
     */
    private static final int TAB_H = 20;
    private static final int CONTENT_HEIGHT = 106;
    private static final int SLOT_PAD_Y = 14;
    private static final int TOP_SLOT_Y = SLOT_PAD_Y;
    private static final int BOTTOM_SLOT_Y = TOP_SLOT_Y + TAB_H + CONTENT_HEIGHT;
    /**
     * Tabs are not made narrower than 17 units, and neighbours keep a 2-unit gap when the row has
     * room.
     */
    private static final int TAB_MIN_W = 17;
    private static final int TAB_MIN_GAP = 2;
    /**
     * A press must move 3 UI units on either axis before it turns into a tab or status panel drag;
     * smaller motion is still treated as a click on release.
     */
    private static final int DRAG_THRESHOLD = 3;
    /**
     * Easing rate per second for tab positions; see updateTabAnimations for the per-frame fraction
     * it yields.
     */
    private static final double TAB_ANIM_OMEGA = 22.0;

    /**
     * Upper bound on the frame time fed to easing: after a 1-second stall a frame still closes
     * only 1 - e^-1.1, about 67 percent, of the gap.
     */
    private static final double TAB_ANIM_MAX_STEP = 0.05;

    /**
     * Left edges of up to eight laid-out slots, relative to leftPos; tabX returns the eighth edge
     * for any later slot.
     */
    private final int[] tabPositions = new int[8];
    /**
     * Current tab width and the x range a dragged tab may occupy, refreshed by
     * computeTabPositions.
     */
    private int tabWidth = TAB_MIN_W;
    private int tabRowLeft = CONTENT_LEFT_LINE;
    private int tabRowRight = CONTENT_RIGHT_LINE;

    /**
     * Animated x of each tab button keyed by tab key, in UI units including leftPos; init clears
     * it and updateTabAnimations eases it toward the slot.
     */
    private final Map<String, Float> tabDisplayX = new HashMap<>();

    /**
     * nanoTime of the previous animated frame; zero makes the next frame snap tabs instead of
     * easing.
     */
    private long tabAnimLastNanos;

    /**
     * Tab row paging arrows use 10 by 13 hit boxes at these x offsets, 4 units below the tab top,
     * both when drawn and when clicked.
     */
    private static final int TAB_ARROW_LEFT_X = 7;
    private static final int TAB_ARROW_RIGHT_X = 285;
    /**
     * Plate origin in UI coordinates; init sets both to zero, and on-screen placement comes from
     * uiOriginX/Y and uiScale in the render transform.
     */
    private int leftPos, topPos;

    /**
     * Spreads count tabs across the 262-unit span between the content lines, first flush left and
     * last flush right. For 4 tabs, w = (262 - 3 * 2) / 4 = 64 and each step is (262 - 64) / 3 =
     * 66, giving 19, 85, 151, 217, so the last tab ends at 281. A width under 17 is raised to 17;
     * with no tabs the row shrinks to one minimum-width span at the left line.
     */
    private void computeTabPositions(int count) {
        int left = CONTENT_LEFT_LINE;
        int right = CONTENT_RIGHT_LINE;
        int avail = right - left;
        if (count <= 0) {
            tabWidth = TAB_MIN_W;
            tabRowLeft = left;
            tabRowRight = left + tabWidth;
            return;
        }
        // One tab has no gaps and takes the whole 262-unit span.
        int gaps = count - 1;
        int w = gaps > 0 ? (avail - gaps * TAB_MIN_GAP) / count : avail;
        if (w < TAB_MIN_W) w = TAB_MIN_W;
        tabWidth = w;
        tabRowLeft = left;
        tabRowRight = right;
        // Only eight positions fit; for more tabs, later slots share the last stored edge through
        // tabX.
        for (int i = 0; i < count && i < tabPositions.length; i++) {
            tabPositions[i] = gaps > 0
                    ? left + Math.round((float) i * (avail - w) / gaps) : left;
        }
    }

    /**
     * Negative indices map to the first slot and indices past the array to the last, so callers
     * cannot index out of range.
     */
    private int tabX(int i) {
        if (i < 0) return tabPositions[0];
        if (i >= tabPositions.length) i = tabPositions.length - 1;
        return tabPositions[i];
    }

    /**
     * Factor from UI units to screen GUI units, set from the layout in init and applied in the
     * render transform; screen sizes and drag deltas are divided by it.
     */
    private float uiScale = 1.0F;

    /**
     * Device pixels per UI unit from the layout, handed to HiRes every frame.
     */
    private float unitPixels = 1.0F;

    /**
     * Screen-space translation of the UI origin from the layout; the status panel clamp and scroll
     * view drag bounds use it to find the visible screen in UI units.
     */
    private float uiOriginX;
    private float uiOriginY;

    private MainUiLayout uiLayout;

    /**
     * True while preserveViewDuringResize rebuilds the screen, so init keeps the current tab and
     * leaves the list rebuild to the resize path.
     */
    private boolean resizingLayout;

    public static final int SKILL_DOCK_W = 76;
    public static final int WINDOW_GAP = 4;
    /**
     * Width fitted into the window: 80-unit status panel outset, 301 plate, 4 gap and 76 dock, 461
     * in total.
     */
    private final int totalUiWidth = (STATUS_PANEL_OUTSET_X + imageWidth + WINDOW_GAP + SKILL_DOCK_W);

    private final net.minecraft.client.gui.screens.Screen parentScreen;

    /**
     * Tab requested through forTab; initialTabApplied makes init select it only once, so later
     * re-inits keep the user's choice.
     */
    private @Nullable String initialTab;

    private boolean initialTabApplied;

    private CustomScrollView scrollView;

    private EditBox searchBar;

    private final ContentCategoryMenu categoryMenu = new ContentCategoryMenu();

    /**
     * Set when a click opens, uses or closes the category menu so the matching release is
     * consumed; drags are ignored while it is set.
     */
    private boolean categorySwallowRelease;

    /**
     * At most eight grids are kept: removeEldestEntry evicts the oldest once a put brings the size
     * to nine.
     */
    private static final int GRID_CACHE_LIMIT = 8;

    // Access-ordered cache of grid snapshots per tab, dropping the least recently used entry.
    private final LinkedHashMap<String, CustomScrollView.Snapshot> gridSnapshots =
            new LinkedHashMap<>(GRID_CACHE_LIMIT, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CustomScrollView.Snapshot> eldest) {
                    return size() > GRID_CACHE_LIMIT;
                }
            };

    /**
     * Tab key whose grid the scroll view currently shows, or null while it shows a full page or is
     * mid-rebuild; cacheDisplayedGrid saves under this key.
     */
    private @Nullable String displayedGridKey;

    /**
     * Search rebuilds wait 120 ms after the last keystroke; each keystroke pushes the deadline
     * forward.
     */
    private static final long SEARCH_DEBOUNCE_NANOS = 120_000_000L;

    /**
     * Non-null while a debounced search waits; rebuilds and snapshot restores clear it so a stale
     * request is dropped.
     */
    private @Nullable String pendingSearchQuery;
    private long pendingSearchDueNanos;

    private final PageDeck<MainGUI> pages = MainPagesComposition.create();

    private final PlayerStatusPanel playerPanel = new PlayerStatusPanel(this);

    /**
     * Content rectangle edges relative to the plate origin, x 19 to 281 and y 34 to 140; they
     * bound the baseline scissor and the tab row.
     */
    private static final int CONTENT_LEFT_LINE = 19;
    private static final int CONTENT_RIGHT_LINE = 281;
    private static final int CONTENT_TOP_LINE = 34;
    private static final int CONTENT_BOTTOM_LINE = 140;
    public static final int CARD_GRID_WIDTH = 262;

    /**
     * The card area matches the content rectangle: origin (19, 34), 262 by 106.
     */
    public static final int CARD_AREA_X = 19;
    public static final int CARD_AREA_Y = 34;
    public static final int CARD_AREA_W = 262;
    public static final int CARD_AREA_H = 106;
    public static final int CONTENT_GAP = 4;

    public static final int SCROLLBAR_WIDTH = 7;

    /**
     * The 7-wide scrollbar starts at the right content line, x 281, and ends at 288 inside the
     * 301-wide plate.
     */
    public static final int SCROLLBAR_X = 281;

    /**
     * One entry per visible tab button, rebuilt by addButtons; the animator and runTabAction find
     * tabs here by key.
     */
    private final List<TabSpec> tabSpecs = new ArrayList<>();
    /**
     * Tab drag state: pressed key, whether the threshold was passed, press point, current pointer
     * x, and the pointer's offset from the tab's left edge at press time.
     */
    private @Nullable String tabPressedKey;
    private boolean tabMoved;
    private int tabPressX, tabPressY;
    private int tabDragX;
    private int tabGrabOffset;

    /**
     * Status panel offset from its home left of the plate, plus press, moved and grab state for
     * dragging; the offset is clamped to the screen and committed to StatusPanelPosition on
     * release.
     */
    private int statusPanelOffsetX;
    private int statusPanelOffsetY;
    private boolean statusPanelPressed;
    private boolean statusPanelMoved;
    private int statusPanelPressX, statusPanelPressY;
    private int statusPanelGrabX, statusPanelGrabY;

    private final IdentitySelectionDraft identitySelection = new IdentitySelectionDraft();

    /**
     * Open keybind popup or null; while set it consumes clicks, keys, key releases, typed
     * characters and scrolling.
     */
    private ActiveSkillKeybindPopup pendingKeybind;
    /**
     * Release swallow flags for the keybind popup and the identity confirm popup, each cleared by
     * the next release.
     */
    private boolean keybindSwallowRelease;
    private boolean professionConfirmSwallowRelease;

    /**
     * Journey notices sent by this screen instance: the main one once, the spell one once, and
     * each codex id once, with at most 512 ids remembered.
     */
    private boolean journeyMainShown;
    private boolean journeySpellShown;
    private final java.util.Set<net.minecraft.resources.ResourceLocation> journeyCodexShown = new java.util.HashSet<>();

    /**
     * The status panel's home is 80 units left of the plate and level with its top; the home
     * offsets are the negated outsets.
     */
    private static final int STATUS_PANEL_OUTSET_X = 80;
    private static final int STATUS_PANEL_OUTSET_Y = 0;
    private static final int STATUS_PANEL_HOME_X = -STATUS_PANEL_OUTSET_X;
    private static final int STATUS_PANEL_HOME_Y = -STATUS_PANEL_OUTSET_Y;

    /**
     * Ties a tab key to its button and click action so presses handled outside the widget run the
     * same action.
     */
    private record TabSpec(String key, CustomTabButton button, Runnable action) { }

    /**
     * True when the main tab is identity and no contributed tab is selected over it.
     */
    public boolean isProfessionPage() {
        return "identity".equals(WINDOW_TABS.mainTab())
                && WINDOW_TABS.contributedTab() == null;
    }

    /**
     * Switches between identity and the ability listing; tabKeyOf maps ALL to the ability tab.
     */
    public void toggleProfessionPage() {
        if (isProfessionPage()) {
            selectMainCategory(Enums.SortingCategory.ALL);
        } else {
            selectMainCategory(Enums.SortingCategory.IDENTITY);
        }
    }

    private boolean isBestiaryPage() {
        return "bestiary".equals(WINDOW_TABS.mainTab())
                && WINDOW_TABS.contributedTab() == null;
    }

    private boolean isActiveSkillPage() {
        return "eden_power:active_skill".equals(WINDOW_TABS.contributedTab());
    }

    public MainGUI() {
        this(null);
    }

    public MainGUI(@Nullable net.minecraft.client.gui.screens.Screen parentScreen) {
        super(Component.translatable("gui.eden_power.title"));
        this.parentScreen = parentScreen;
    }

    /**
     * Sets the tab for init, which selects it after restoreLastTab so it takes precedence over the
     * remembered tab.
     */
    public static MainGUI forTab(@NotNull String tabKey) {
        MainGUI screen = new MainGUI();
        screen.initialTab = tabKey;
        return screen;
    }

    /**
     * Every category tab shares the ability page; list mode applies only when the tab has a view
     * mode state, lists are allowed, and that state is in list mode.
     */
    private MainTabPage<MainGUI> currentPage() {
        String key = currentTabKey();
        ListModeState mode = ViewModes.of(key);
        return pages.select(
                MainWindowTabs.isCategoryKey(key) ? "ability" : key,
                mode != null && listModeOn(mode));
    }

    private static boolean listModeOn(ListModeState state) {
        return UiInteractionSettings.isListAllowed() && state.isListMode();
    }

    @Override public CustomScrollView scrollView() { return scrollView; }

    @Override public String searchQuery() { return searchBar == null ? "" : searchBar.getValue(); }

    public int leftPos() { return leftPos; }

    public int topPos() { return topPos; }

    @Override public Font font() { return font; }

    /**
     * Scissors to the content rectangle at the plate's current position; each call must be paired
     * with disableContentBaselineClip.
     */
    public void enableContentBaselineClip(GuiGraphics gui) {
        gui.enableScissor(leftPos + CONTENT_LEFT_LINE, topPos + CONTENT_TOP_LINE,
                leftPos + CONTENT_RIGHT_LINE, topPos + CONTENT_BOTTOM_LINE);
    }

    public void disableContentBaselineClip(GuiGraphics gui) {
        gui.disableScissor();
    }

    @Override
    protected void init() {
        super.init();
        // Order matters: scale and origin must exist before the status panel offset is clamped,
        // tab positions before buttons, and the scroll view and search bar before syncPageData and
        // refreshList fill them.
        uiScale = computeUiScale();
        HdTextures.applyNearestFiltering();
        HdTextures.applySmoothFiltering();
        uiOriginX = uiLayout.originX();
        uiOriginY = uiLayout.originY();
        leftPos = 0;
        topPos = 0;
        // Outside a resize, the remembered tab is restored first so an explicit initialTab or the
        // forced identity tab can override it.
        if (!resizingLayout) {
            WINDOW_TABS.restoreLastTab();
        }
        if (initialTab != null) {
            if (!initialTabApplied) {
                WINDOW_TABS.select(initialTab);
                initialTabApplied = true;
            }
        } else if (!resizingLayout
                && IdentityProjection.isProfessionSynced()
                && IdentityProjection.getProfession().isEmpty()) {
            // Reached only with no requested tab, outside a resize, when the profession is synced
            // and empty.
            WINDOW_TABS.forceMain("identity");
        }
        // When lists are not allowed, every view mode is forced back to grid.
        if (!UiInteractionSettings.isListAllowed()) {
            ViewModes.showGridEverywhere();
        }
        // Zeroed frame time and cleared positions make the first frame snap the new buttons into
        // their slots.
        tabAnimLastNanos = 0L;
        tabDisplayX.clear();
        // Saved offsets are clamped to the current screen, which needs uiScale and uiOrigin set
        // above.
        statusPanelOffsetX = clampStatusPanelOffsetX(StatusPanelPosition.getOffsetX());
        statusPanelOffsetY = clampStatusPanelOffsetY(StatusPanelPosition.getOffsetY());
        statusPanelPressed = false;
        statusPanelMoved = false;
        addButtons();
        // An existing scroll view means this is a re-init; its snapshots are dropped along with it
        // because addScrollView replaces it.
        if (scrollView != null) {
            gridSnapshots.clear();
            displayedGridKey = null;
        }
        addScrollView();
        addSearchBar();
        playerPanel.init();
        // Pages are placed at the card area origin, (19, 34) since leftPos and topPos are zero.
        pages.reposition(leftPos + CARD_AREA_X, topPos + CARD_AREA_Y);
        syncPageData();
        // During a resize, preserveViewDuringResize refreshes after it has restored the query.
        if (!resizingLayout) {
            refreshList();
        }
    }

    /**
     * Fits the 461 by 174 UI into the window's pixel size at its GUI scale and the user
     * multiplier, keeps the layout for origins and coordinate conversion, and returns the layout's
     * scale.
     */
    private float computeUiScale() {
        Window window = Minecraft.getInstance().getWindow();
        int width = window.getWidth();
        int height = window.getHeight();
        double guiScale = window.getGuiScale();
        int totalUiWidth = this.totalUiWidth;
        uiLayout = MainUiLayout.fit(width, height, guiScale, totalUiWidth, imageHeight,
                STATUS_PANEL_OUTSET_X, UiScaleSettings.getMultiplier());
        unitPixels = uiLayout.unitPixels();
        return uiLayout.guiScale();
    }

    @Override
    public void resize(net.minecraft.client.Minecraft minecraft, int width, int height) {
        preserveViewDuringResize(() -> super.resize(minecraft, width, height));
    }

    /**
     * Captures query, focus and scroll before the rebuild and reapplies them after, because init
     * builds a new search bar and scroll view. Pending tab presses are dropped since their buttons
     * are replaced. The flag is reset in finally so a failing rebuild does not leave init in
     * resize mode.
     */
    private void preserveViewDuringResize(Runnable rebuild) {
        String query = searchBar != null ? searchBar.getValue() : "";
        boolean focused = searchBar != null && getFocused() == searchBar;
        double scroll = scrollView != null ? scrollView.getScrollAmount() : 0.0D;
        tabPressedKey = null;
        tabMoved = false;
        resizingLayout = true;
        try {
            rebuild.run();
            if (searchBar != null) {
                searchBar.setValue(query);
                if (focused) {
                    setFocused(searchBar);
                }
            }
            // refreshList sets scroll to zero, so the saved amount is applied after it.
            refreshList();
            if (scrollView != null) {
                scrollView.setScrollAmount(scroll);
            }
        } finally {
            resizingLayout = false;
        }
    }

    /**
     * Screen-to-UI conversion through the layout; the int variants floor, so -0.5 maps to -1
     * rather than 0.
     */
    private double toUiX(double screenX) { return uiLayout.toUiX(screenX); }

    private double toUiY(double screenY) { return uiLayout.toUiY(screenY); }

    private int uiMouseX(double screenX) { return (int) Math.floor(toUiX(screenX)); }

    private int uiMouseY(double screenY) { return (int) Math.floor(toUiY(screenY)); }

    /**
     * Screen size in UI units.
     */
    private float uiScreenWidth() { return width / uiScale; }

    private float uiScreenHeight() { return height / uiScale; }

    /**
     * Polls the page for new projection data each frame and on init; on a change, all cached grids
     * are dropped and the current list is rebuilt keeping its scroll.
     */
    private void syncPageData() {
        String key = currentTabKey();
        if (pages.pollProjections(this,
                MainWindowTabs.isCategoryKey(key) ? "ability" : key)) {
            gridSnapshots.clear();
            displayedGridKey = null;
            refreshList(false);
        }
    }

    @Override
    public void journeyDomainShown(net.minecraft.resources.ResourceLocation id) {
        journeyCodexShown(id);
    }

    /**
     * Sends one codex notice per id, only after the main notice went out and while connected. The
     * id is recorded after sending, so a call without a connection can succeed later; once 512 ids
     * are recorded no more are sent.
     */
    public void journeyCodexShown(net.minecraft.resources.ResourceLocation id) {
        if (!journeyMainShown || journeyCodexShown.size() >= 512
                || journeyCodexShown.contains(id)) return;
        if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.dalbenia.edenpower.network.CJourneyReadPayload("codex", id.toString()));
        journeyCodexShown.add(id);
    }

    /**
     * Sends at most one spell notice per screen instance, under the same conditions as the codex
     * notice.
     */
    public void journeySpellShown(String id) {
        if (!journeyMainShown || journeySpellShown) return;
        if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.dalbenia.edenpower.network.CJourneyReadPayload("spell", id));
        journeySpellShown = true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int screenMouseX, int screenMouseY, float partialTick) {
        // Per frame: mouse to UI units, poll page data, fire a due search, advance tab animations,
        // and move the search bar to its toolbar slot. The background is then drawn in screen
        // space and the panel inside a translate-and-scale transform; finally ends the pose, HiRes
        // and viewport even when panel rendering throws.
        HdTextures.applyNearestFiltering();
        HdTextures.applySmoothFiltering();
        int mouseX = uiMouseX(screenMouseX);
        int mouseY = uiMouseY(screenMouseY);
        syncPageData();
        applyPendingSearch();
        updateTabAnimations();
        if (searchBar != null) {
            searchBar.setX(toolbarLeft() + TOOLBAR_SEARCH_X);
            searchBar.setY(toolbarTop() + toolbarSearchY());
        }
        super.renderBackground(guiGraphics, screenMouseX, screenMouseY, partialTick);
        com.dalbenia.edenpower.impl.client.tools.UiViewport.activate(
                uiOriginX, uiOriginY, uiScale, width, height);
        com.dalbenia.edenpower.impl.client.tools.HiRes.begin(unitPixels);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(uiOriginX, uiOriginY, 0.0F);
        guiGraphics.pose().scale(uiScale, uiScale, 1.0F);
        try {
            // The main notice goes out on the first frame that has a connection, and it gates the
            // codex and spell notices.
            if (!journeyMainShown
                    && Minecraft.getInstance().getConnection() != null) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new CJourneyReadPayload("main", ""));
                journeyMainShown = true;
            }
            renderPanel(guiGraphics, mouseX, mouseY, partialTick);
        } finally {
            guiGraphics.pose().popPose();
            com.dalbenia.edenpower.impl.client.tools.HiRes.end();
            com.dalbenia.edenpower.impl.client.tools.UiViewport.deactivate();
        }
    }

    private void renderPanel(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The category menu is closed when a popup or page modal takes over or when the page
        // offers no categories.
        if (categoryMenu.open()
                && (pendingKeybind != null || identitySelection.open()
                || currentPage().modalOpen() || currentPage().contentCategories(this).isEmpty())) {
            categoryMenu.close();
        }

        int menuMouseX = mouseX;
        int menuMouseY = mouseY;
        // While the menu is open, other elements get a far-off pointer so nothing beneath shows
        // hover; the status panel and the menu still get the real position.
        if (categoryMenu.open()) {
            mouseX = -10000;
            mouseY = -10000;
        }

        ModTooltipStyle.drawPanelPlate(guiGraphics, leftPos, topPos, imageWidth, imageHeight,
                ModTooltipStyle.PanelKind.MAIN);

        // Full-page views hide and deactivate the card grid so it neither draws nor takes input.
        if (scrollView != null) {
            boolean useCardGrid = !currentPage().usesFullPage();
            scrollView.visible = useCardGrid;
            scrollView.active = useCardGrid;
        }

        // Draw order: page background, widgets with tabs and grid, page foreground, toolbar,
        // search text, toolbar buttons, status panel, confirm popup, keybind popup, tooltips, and
        // the category menu last.
        currentPage().renderBehindCards(this, guiGraphics, mouseX, mouseY);

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        currentPage().render(this, guiGraphics, mouseX, mouseY);

        renderToolbarBackdrop(guiGraphics);

        if (searchBar != null) {
            searchBar.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        renderCustomButtons(guiGraphics, mouseX, mouseY);

        // The status panel is raised 1100 in z, above the 800 that tooltips use.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, STATUS_PANEL_LIFT_Z);
        try {
            playerPanel.render(guiGraphics, menuMouseX, menuMouseY, partialTick);
        } finally {
            guiGraphics.pose().popPose();
        }

        renderProfessionConfirm(guiGraphics, mouseX, mouseY);

        if (pendingKeybind != null) {
            pendingKeybind.render(this, guiGraphics, overlayLeft(), overlayTop(), overlayW(), overlayH(), mouseX, mouseY);
        }

        renderTooltips(guiGraphics, mouseX, mouseY);

        categoryMenu.render(guiGraphics, font, categoryMenuLeft(), categoryMenuTop(),
                menuMouseX, menuMouseY, currentPage().contentCategories(this),
                currentPage().selectedContentCategory());
    }

    private static final float STATUS_PANEL_LIFT_Z = 1_100.0F;

    private static final float FLOATING_TOOLTIP_LIFT_Z = 2.0F;

    /**
     * Tooltips are raised 800 in z and clamped to the whole UI from the status panel home to the
     * dock's right edge: x -80, width 301 + 4 + 76 = 381, height 174. While a tab or the status
     * panel is dragged, only an empty dock is drawn. The dock is filled before floating tooltips,
     * and its result decides whether card and page tooltips still float. The finally block undoes
     * clamp and pose on early returns too.
     */
    private void renderTooltips(GuiGraphics gui, int mouseX, int mouseY) {
        gui.pose().pushPose();
        gui.pose().translate(0.0F, 0.0F, 800.0F);

        com.dalbenia.edenpower.impl.client.tools.UiViewport.setTooltipClamp(
                -STATUS_PANEL_OUTSET_X, -STATUS_PANEL_OUTSET_Y,
                imageWidth + WINDOW_GAP + SKILL_DOCK_W, imageHeight);
        try {
        if (isDraggingUi()) {
            AttributeDock.renderEmpty(gui, font, skillDockLeft(), skillDockTop(),
                    SKILL_DOCK_W, imageHeight);
            return;
        }

        CardWidget hoveredCard = scrollView != null && scrollView.visible
                && scrollView.isMouseOver(mouseX, mouseY)
                ? scrollView.getHoveredCard(mouseX, mouseY) : null;
        boolean docked = renderSkillDock(gui, mouseX, mouseY, hoveredCard);
        // An open keybind popup or a hovered active skill key suppresses floating tooltips and
        // leaves only the dock.
        if (pendingKeybind != null) return;
        if (isOverActiveSkillKey(mouseX, mouseY)) return;

        // Floating tooltips are collected, drawn together under one extra z lift, and flushed
        // before the page tooltip draws.
        List<Consumer<GuiGraphics>> draws = new ArrayList<>();
        collectTooltipElements(draws, mouseX, mouseY, hoveredCard, docked);
        gui.pose().pushPose();
        gui.pose().translate(0.0F, 0.0F, FLOATING_TOOLTIP_LIFT_Z);
        try {
            for (Consumer<GuiGraphics> draw : draws) {
                draw.accept(gui);
            }
            gui.flush();
        } finally {
            gui.pose().popPose();
        }

        currentPage().renderTooltip(this, gui, mouseX, mouseY);
        } finally {
            com.dalbenia.edenpower.impl.client.tools.UiViewport.clearTooltipClamp();
            gui.pose().popPose();
        }
    }

    /**
     * Fills the right-hand dock with the first taker: identity selection, keybind popup, page
     * content for a hovered active skill key, the hovered card, then the page; otherwise an empty
     * attribute dock. With the pointer on an active skill key, the page's answer is returned as is
     * and no empty dock is drawn. Footer lines apply for this call and are cleared in finally.
     */
    private boolean renderSkillDock(GuiGraphics gui, int mouseX, int mouseY,
                                    @Nullable CardWidget hoveredCard) {
        int left = skillDockLeft(), top = skillDockTop();
        int width = SKILL_DOCK_W, height = imageHeight;
        DockPanel.setFrameFooter(dockFooterLines());
        try {
        if (identitySelection.renderDocked(gui, font, left, top, width, height)) return true;
        if (pendingKeybind != null) {
            pendingKeybind.renderDocked(this, gui, left, top, width, height);
            return true;
        }
        if (isOverActiveSkillKey(mouseX, mouseY)) {
            return currentPage().renderDocked(this, gui, left, top, width, height, mouseX, mouseY);
        }
        if (hoveredCard != null
                && hoveredCard.renderDocked(gui, font, left, top, width, height, mouseX, mouseY)) {
            return true;
        }
        if (currentPage().renderDocked(this, gui, left, top, width, height, mouseX, mouseY)) {
            return true;
        }
        AttributeDock.renderEmpty(gui, font, left, top, width, height);
        return false;
        } finally {
            DockPanel.clearFrameFooter();
        }
    }

    /**
     * Footer hints: the page's back hint when it has one, a scroll hint when there is more than
     * one page, and a mode hint when the tab can toggle between grid and list.
     */
    private java.util.List<Component> dockFooterLines() {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        MainTabPage<MainGUI> page = currentPage();
        if (!page.backHintKey().isEmpty()) {
            lines.add(Component.translatable(page.backHintKey()));
        }
        if (currentPageHasPaging()) {
            lines.add(Component.translatable("gui.eden_power.dock.footer.scroll"));
        }
        if (UiInteractionSettings.isListAllowed() && ViewModes.of(currentTabKey()) != null
                && currentPage().canToggleViewMode()) {
            lines.add(Component.translatable("gui.eden_power.dock.footer.mode"));
        }
        return lines;
    }

    /**
     * Full pages report paging themselves; a grid pages when its scroll view can scroll at all.
     */
    private boolean currentPageHasPaging() {
        MainTabPage<MainGUI> page = currentPage();
        if (page.usesFullPage()) return page.hasPaging();
        return scrollView != null && scrollView.getMaxScroll() > 0;
    }

    private static void addTooltip(List<Consumer<GuiGraphics>> draws,
                                   Consumer<GuiGraphics> draw) {
        draws.add(draw);
    }

    /**
     * Each hit test runs in UI coordinates and queues a draw. Tab tooltips take the category name
     * for category tabs, else the registered title, the contributed title, or a key built from the
     * tab key; drag and mode hints are joined by a full-width space.
     */
    private void collectTooltipElements(List<Consumer<GuiGraphics>> draws, int mouseX, int mouseY,
                                        @Nullable CardWidget hoveredCard, boolean docked) {
        addTooltip(draws, g -> playerPanel.renderTooltip(g, mouseX, mouseY));

        if (hoveredCard != null && !docked) {
            addTooltip(draws, g -> hoveredCard.renderFloating(g, font, mouseX, mouseY,
                    (graphics, tooltipLines) -> renderModTooltip(graphics, tooltipLines, null, null,
                            mouseX, mouseY)));
        }

        if (UiHitTest.contains(mouseX, mouseY,
                toolbarLeft() + TOOLBAR_SORT_TYPE_X, toolbarTop() + toolbarContentY(TOOLBAR_SORT_Y, TOOLBAR_SORT_H), TOOLBAR_SORT_W, TOOLBAR_SORT_H)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.eden_power.category.title"));
            var categories = currentPage().contentCategories(this);
            String selected = currentPage().selectedContentCategory();
            categories.stream().filter(option -> option.id().equals(selected)).findFirst()
                    .ifPresent(option -> lines.add(Component.translatable(option.titleKey())
                            .withStyle(ChatFormatting.GOLD)));
            lines.add(Component.translatable(categories.isEmpty()
                    ? "gui.eden_power.category.unavailable" : "gui.eden_power.category.hint")
                    .withStyle(ChatFormatting.GRAY));
            addTooltip(draws, g -> renderModTooltip(g, lines, null, null, mouseX, mouseY));
        }

        if (UiHitTest.contains(mouseX, mouseY, toolbarLeft() + TOOLBAR_PAGE_PREV_X,
                toolbarTop() + toolbarContentY(TOOLBAR_PAGE_Y, TOOLBAR_PAGE_H), TOOLBAR_PAGE_W, TOOLBAR_PAGE_H)) {
            addTooltip(draws, g -> renderModTooltip(g,
                    List.of(Component.translatable("gui.eden_power.toolbar.previous_page")),
                    null, null, mouseX, mouseY));
        }
        if (UiHitTest.contains(mouseX, mouseY, toolbarLeft() + TOOLBAR_PAGE_NEXT_X,
                toolbarTop() + toolbarContentY(TOOLBAR_PAGE_Y, TOOLBAR_PAGE_H), TOOLBAR_PAGE_W, TOOLBAR_PAGE_H)) {
            addTooltip(draws, g -> renderModTooltip(g,
                    List.of(Component.translatable("gui.eden_power.toolbar.next_page")),
                    null, null, mouseX, mouseY));
        }

        // The search help tooltip shows only while the field is blank.
        if (UiHitTest.contains(mouseX, mouseY, toolbarLeft() + TOOLBAR_SEARCH_X, toolbarTop() + toolbarSearchY(),
                TOOLBAR_SEARCH_W, TOOLBAR_SEARCH_H) && searchBar.getValue().isBlank()) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.translatable("gui.tuzs_skills.sorting_tooltip.header")
                    .withStyle(ChatFormatting.BLUE));
            tooltip.add(Component.empty());
            tooltip.add(Component.translatable("gui.tuzs_skills.sorting_tooltip.body")
                    .withStyle(ChatFormatting.GRAY));
            addTooltip(draws, g -> renderModTooltip(g, tooltip, null, null, mouseX, mouseY));
        }

        int tabCount = WINDOW_TABS.visibleCount();
        for (int slot = 0; slot < tabCount; slot++) {
            String tabKey = WINDOW_TABS.keyAt(slot);
            if (tabKey == null) continue;
            int tabLeft = leftPos + tabX(slot);
            if (UiHitTest.contains(mouseX, mouseY, tabLeft, tabTop(), tabWidth, TAB_H)) {
                MutableComponent hint = null;
                if (UiInteractionSettings.isDraggingAllowed()) {
                    hint = Component.translatable("gui.eden_power.Tab.drag_hint");
                }
                if (UiInteractionSettings.isListAllowed() && ViewModes.of(tabKey) != null) {
                    MutableComponent modeHint = Component.translatable("gui.eden_power.Tab.mode_hint");
                    hint = hint == null ? modeHint : hint.append(Component.literal("　"))
                            .append(modeHint);
                }
                final Component tabHint = hint;
                String categoryId = MainWindowTabs.categoryId(tabKey);
                if (categoryId != null) {
                    Category category = ClientCache.getCategory(categoryId);
                    if (category != null) {
                        addTooltip(draws, g -> renderModTooltip(g,
                                List.of(Component.translatable(category.displayName())),
                                null, tabHint, mouseX, mouseY));
                    }
                } else {
                    TabRegistration<MainGUI> registered = TabRegistry.get(tabKey);
                    String contributedTitle = PetClientFeatureLoader.tabTitle(tabKey);
                    String titleKey = registered != null ? registered.titleKey()
                            : !contributedTitle.isEmpty() ? contributedTitle
                            : "gui.eden_power.Tab." + tabKey;
                    addTooltip(draws, g -> renderModTooltip(g,
                            List.of(Component.translatable(titleKey)), null, tabHint, mouseX, mouseY));
                }
            }
        }

        if (!docked) {
            MainTabPage<MainGUI> page = currentPage();
            addTooltip(draws, g -> page.renderHoverTooltip(this, g, mouseX, mouseY));
        }
    }

    /**
     * Wraps lines, icon and hint into one ModTooltipData element drawn through the vanilla tooltip
     * path; empty lines draw nothing.
     */
    private void renderModTooltip(GuiGraphics gui, List<Component> lines, @Nullable ResourceLocation icon,
                                  @Nullable Component hint, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        var element = Either.<FormattedText, TooltipComponent>right(
                new ModTooltipData(lines, icon, hint));
        gui.renderComponentTooltipFromElements(font, List.of(element), mouseX, mouseY, ItemStack.EMPTY);
    }

    /**
     * True once a pressed status panel or tab has passed the drag threshold.
     */
    private boolean isDraggingUi() {
        return (statusPanelPressed && statusPanelMoved)
                || (tabPressedKey != null && tabMoved);
    }

    /**
     * Lays out slots for the visible tab count and creates one button per visible key, capturing
     * the key for its active check and action. Missing animated positions are seeded with the slot
     * x, and positions of keys no longer visible are removed.
     */
    private void addButtons() {
        tabSpecs.clear();
        int tabCount = WINDOW_TABS.visibleCount();
        computeTabPositions(tabCount);
        for (int slot = 0; slot < tabCount; slot++) {
            String tabKey = WINDOW_TABS.keyAt(slot);
            // A null key leaves its slot empty, yet the slot still counts in the layout.
            if (tabKey == null) continue;
            String key = tabKey;
            Runnable action = tabAction(key);
            float targetX = leftPos + tabX(slot);
            tabDisplayX.putIfAbsent(key, targetX);
            CustomTabButton btn = new CustomTabButton(leftPos + tabX(slot), tabTop(), tabWidth,
                    () -> isTabActive(key), b -> action.run(), tabIcon(key), 1.0F);
            addRenderableWidget(btn);
            tabSpecs.add(new TabSpec(key, btn, action));
        }
        tabDisplayX.keySet().removeIf(tabKey -> WINDOW_TABS.slotOf(tabKey) < 0);
    }

    private static boolean isTabActive(String key) {
        return WINDOW_TABS.isActive(key);
    }

    /**
     * Saves the shown grid under the key it was built for; callers do this before the selection
     * changes. Full pages and a null key are skipped.
     */
    private void cacheDisplayedGrid() {
        if (scrollView == null || displayedGridKey == null || currentPage().usesFullPage()) return;
        gridSnapshots.put(displayedGridKey, scrollView.snapshot());
    }

    /**
     * A grid page with a cached snapshot is restored without rebuilding, and the pending search is
     * dropped; otherwise the page is rebuilt, invalidating its cache entry only for grid pages.
     */
    private void showSelectedPage(boolean resetScroll) {
        MainTabPage<MainGUI> page = currentPage();
        String key = currentTabKey();
        if (!page.usesFullPage()) {
            CustomScrollView.Snapshot snapshot = gridSnapshots.get(key);
            if (snapshot != null) {
                pendingSearchQuery = null;
                scrollView.restoreSnapshot(snapshot, resetScroll);
                displayedGridKey = key;
                return;
            }
        }
        rebuildPage(resetScroll, !page.usesFullPage());
    }

    /**
     * Order: cache the outgoing grid while it is still current, select, load the new tab's stored
     * query into the search bar, then show the page from the top.
     */
    private Runnable tabAction(String key) {
        return () -> {
            cacheDisplayedGrid();
            WINDOW_TABS.select(key);
            syncSearchBarToCurrentTab();
            showSelectedPage(true);
        };
    }

    /**
     * Runs the action of the tab with this key, with a click sound; a key without a button does
     * nothing.
     */
    private void runTabAction(@NotNull String key) {
        for (TabSpec spec : tabSpecs) {
            if (spec.key().equals(key)) {
                playUiClick();
                spec.action().run();
                return;
            }
        }
    }

    private void selectMainCategory(Enums.SortingCategory category) {
        cacheDisplayedGrid();
        WINDOW_TABS.selectMain(tabKeyOf(category));
        syncSearchBarToCurrentTab();
        showSelectedPage(true);
    }

    /**
     * Caches the grid in its old mode, flips the mode and selects the tab; when ensureVisible
     * shifts the tab row, widgets are rebuilt so buttons match the new slots.
     */
    private void toggleTabViewMode(String tabKey) {
        var state = ViewModes.of(tabKey);
        if (state == null) return;
        cacheDisplayedGrid();
        state.toggle();
        WINDOW_TABS.select(tabKey);
        boolean tabRowMoved = WINDOW_TABS.ensureVisible(tabKey);
        syncSearchBarToCurrentTab();
        showSelectedPage(true);
        if (tabRowMoved) rebuildWidgets();
        playUiClick();
    }

    private void toggleCurrentViewMode() {
        toggleTabViewMode(currentTabKey());
    }

    private String currentTabKey() {
        return WINDOW_TABS.currentKey();
    }

    /**
     * Maps the three main tab keys to sorting categories; any other key gives null.
     */
    private static @Nullable
    com.dalbenia.edenpower.impl.core.skill.Enums.SortingCategory categoryOfTab(String tabKey) {
        if ("ability".equals(tabKey)) return com.dalbenia.edenpower.impl.core.skill.Enums.SortingCategory.ALL;
        if ("identity".equals(tabKey)) return com.dalbenia.edenpower.impl.core.skill.Enums.SortingCategory.IDENTITY;
        if ("bestiary".equals(tabKey)) return com.dalbenia.edenpower.impl.core.skill.Enums.SortingCategory.BESTIARY;
        return null;
    }

    /**
     * Reverse mapping; ALL and any other category fall to ability.
     */
    private static String tabKeyOf(com.dalbenia.edenpower.impl.core.skill.Enums.SortingCategory category) {
        return switch (category) {
            case IDENTITY -> "identity";
            case BESTIARY -> "bestiary";
            default -> "ability";
        };
    }

    /**
     * Loads the selected tab's stored query; an equal value is not set again, so the responder
     * does not schedule a needless search.
     */
    private void syncSearchBarToCurrentTab() {
        if (searchBar == null) return;
        String stored = WINDOW_TABS.searchQuery();
        if (!searchBar.getValue().equals(stored)) {
            searchBar.setValue(stored);
        }
    }

    /**
     * Icon lookup order: registered tab, contributed tab, category icon (barrier texture when the
     * category is not cached), then a built-in icon per main tab with ability as default.
     */
    private static String tabIcon(String key) {
        TabRegistration<MainGUI> registered = TabRegistry.get(key);
        if (registered != null) return registered.icon();
        String contributedIcon = PetClientFeatureLoader.tabIcon(key);
        if (!contributedIcon.isEmpty()) return contributedIcon;
        String categoryId = MainWindowTabs.categoryId(key);
        if (categoryId != null) {
            Category category = ClientCache.getCategory(categoryId);
            return category != null ? category.icon()
                    : "minecraft:textures/item/barrier.png";
        }
        return switch (key) {
            case "identity" -> "eden_power:textures/gui/icons/tab_identity.png";
            case "bestiary" -> "eden_power:textures/gui/icons/tab_bestiary.png";
            default -> "eden_power:textures/gui/icons/tab_ability.png";
        };
    }

    /**
     * Toolbar controls are placed from the toolbar origin; the page label sits left of the
     * category button at the sort button size, and the arrows get their enabled flag from
     * canTurnContentPage.
     */
    private void renderCustomButtons(GuiGraphics gui, int mouseX, int mouseY) {
        int barLeft = toolbarLeft();
        int barTop = toolbarTop();
        int sortY = toolbarContentY(TOOLBAR_SORT_Y, TOOLBAR_SORT_H);
        int pageY = toolbarContentY(TOOLBAR_PAGE_Y, TOOLBAR_PAGE_H);
        ModTooltipStyle.drawToolbarPageIndicator(gui, font, barLeft + TOOLBAR_PAGE_NUMBER_X,
                barTop + sortY, TOOLBAR_SORT_W, TOOLBAR_SORT_H, currentContentPageState().label());

        boolean hoverType = UiHitTest.contains(mouseX, mouseY,
                barLeft + TOOLBAR_SORT_TYPE_X, barTop + sortY, TOOLBAR_SORT_W, TOOLBAR_SORT_H);
        ModTooltipStyle.drawToolbarButton(gui, barLeft + TOOLBAR_SORT_TYPE_X, barTop + sortY,
                TOOLBAR_SORT_W, TOOLBAR_SORT_H, ModTooltipStyle.ICON_CATEGORY,
                hoverType || categoryMenu.open(), !currentPage().contentCategories(this).isEmpty());
        boolean hoverPreviousPage = UiHitTest.contains(mouseX, mouseY, barLeft + TOOLBAR_PAGE_PREV_X,
                barTop + pageY, TOOLBAR_PAGE_W, TOOLBAR_PAGE_H);
        ModTooltipStyle.drawArrowPointButton(gui, barLeft + TOOLBAR_PAGE_PREV_X, barTop + pageY,
                TOOLBAR_PAGE_W, false, hoverPreviousPage, canTurnContentPage(false));
        boolean hoverNextPage = UiHitTest.contains(mouseX, mouseY, barLeft + TOOLBAR_PAGE_NEXT_X,
                barTop + pageY, TOOLBAR_PAGE_W, TOOLBAR_PAGE_H);
        ModTooltipStyle.drawArrowPointButton(gui, barLeft + TOOLBAR_PAGE_NEXT_X, barTop + pageY,
                TOOLBAR_PAGE_W, true, hoverNextPage, canTurnContentPage(true));

        // Tab row arrows are drawn only when the row can page that way, using the same hit boxes
        // as mouseClicked.
        if (WINDOW_TABS.canPageRight()) {
            drawPageArrow(gui, leftPos + TAB_ARROW_RIGHT_X, tabTop() + 4, true,
                    UiHitTest.contains(mouseX, mouseY, leftPos + TAB_ARROW_RIGHT_X, tabTop() + 4, 10, 13));
        }
        if (WINDOW_TABS.canPageLeft()) {
            drawPageArrow(gui, leftPos + TAB_ARROW_LEFT_X, tabTop() + 4, false,
                    UiHitTest.contains(mouseX, mouseY, leftPos + TAB_ARROW_LEFT_X, tabTop() + 4, 10, 13));
        }
    }

    private void drawPageArrow(GuiGraphics gui, int x, int y, boolean right, boolean hovered) {
        ModTooltipStyle.drawPageArrowButton(gui, x, y, 10, 13, right, hovered);
    }

    /**
     * Frame time comes from nanoTime, clamped to 0 to 0.05 s. A dragged tab follows the pointer
     * within the row; the others target their slot, or the row start when not visible.
     */
    private void updateTabAnimations() {
        long now = System.nanoTime();
        double dt = tabAnimLastNanos == 0L ? 0.0 : (now - tabAnimLastNanos) / 1_000_000_000.0;
        tabAnimLastNanos = now;
        if (dt < 0.0) dt = 0.0;
        if (dt > TAB_ANIM_MAX_STEP) dt = TAB_ANIM_MAX_STEP;

        for (TabSpec spec : tabSpecs) {
            String key = spec.key();
            boolean draggingThis = tabMoved && key.equals(tabPressedKey);
            spec.button().setDragging(draggingThis);
            float target;
            if (draggingThis) {
                target = tabDragX - tabGrabOffset;

                // Keeps the dragged tab's left edge between tabRowLeft and tabRowRight - tabWidth.
                float maxX = tabRowRight - tabWidth;
                if (target < tabRowLeft) target = tabRowLeft;
                if (target > maxX) target = maxX;
            } else {
                int slot = WINDOW_TABS.slotOf(key);
                target = leftPos + (slot >= 0 ? tabX(slot) : tabRowLeft);
            }
            float current = tabDisplayX.getOrDefault(key, target);

            // Exponential easing toward the target slot; snapped while dragging or on the first frame.
            if (draggingThis || dt <= 0.0) {
                current = target;
            } else {
                // At 60 fps, dt near 0.0167 s gives step 1 - e^-0.367, about 0.31 of the gap per
                // frame; within half a unit the tab snaps so easing ends.
                float step = (float) (1.0 - Math.exp(-TAB_ANIM_OMEGA * dt));
                current += (target - current) * step;
                if (Math.abs(target - current) < 0.5F) current = target;
            }
            tabDisplayX.put(key, current);
            spec.button().setX(Math.round(current));
            spec.button().setY(tabTop());
        }
    }

    @Override
    public void openDomainDetail(net.minecraft.resources.ResourceLocation mobId) {
        openBestiaryDetail(mobId);
    }

    /**
     * Null ids are ignored; otherwise the outgoing grid is cached, the main tab becomes bestiary,
     * and the detail opens for the id string.
     */
    public void openBestiaryDetail(net.minecraft.resources.ResourceLocation mobId) {
        if (mobId == null) return;
        cacheDisplayedGrid();
        WINDOW_TABS.selectMain("bestiary");
        syncSearchBarToCurrentTab();
        pages.open("bestiary", this, mobId.toString());
    }

    @Override
    public void closeDomainDetail() { closeBestiarySubPage(); }

    public void closeBestiarySubPage() {
        pages.close("bestiary", this);
    }

    @Override
    public void openProfessionRecord(Identity profession) {
        // Same flow for the identity tab, opening the record of the given profession's id.
        if (profession == null) return;
        cacheDisplayedGrid();
        WINDOW_TABS.selectMain("identity");
        syncSearchBarToCurrentTab();
        pages.open("identity", this, profession.getId());
    }

    public void closeProfessionRecord() {
        pages.close("identity", this);
    }

    public boolean isProfessionRecordOpen() {
        return pages.detailOpen("identity");
    }

    /**
     * The search well is min(11, 20 - 5) = 11 tall, drawn 4 units below the toolbar top.
     */
    private void renderToolbarBackdrop(GuiGraphics gui) {
        int x = toolbarLeft();
        int y = toolbarTop();
        ModTooltipStyle.drawToolbarPlate(gui, x, y, TOOLBAR_W, TOOLBAR_H);
        int wellHeight = Math.min(TOOLBAR_SEARCH_H, TOOLBAR_H - 5);
        ModTooltipStyle.drawSearchPlate(gui, x + TOOLBAR_SEARCH_X,
                y + 4, TOOLBAR_SEARCH_W, wellHeight);
    }

    /**
     * With the flag false, toolbarContentY returns offsets unchanged and the search bar sits at y
     * 4; when true, offsets mirror inside the 20-unit height, so sort y 5 with height 9 becomes 20
     * - 5 - 9 = 6.
     */
    private static final boolean TOOLBAR_FLIPPED_Y = false;

    private boolean toolbarFlippedVertically() {
        return TOOLBAR_FLIPPED_Y;
    }

    private int toolbarLeft() {
        return leftPos + TOOLBAR_X;
    }

    private int tabTop() {
        return topPos + TOP_SLOT_Y;
    }

    private int toolbarTop() {
        return topPos + BOTTOM_SLOT_Y;
    }

    private int toolbarContentY(int y, int height) {
        return toolbarFlippedVertically() ? TOOLBAR_H - y - height : y;
    }

    private int toolbarSearchY() {
        if (!toolbarFlippedVertically()) return TOOLBAR_SEARCH_Y;
        return 6;
    }

    private static final int TOOLBAR_W = 262;

    private static final int TOOLBAR_H = 20;
    private static final int TOOLBAR_X = CARD_AREA_X;

    /**
     * A status panel offset within 6 units of zero on an axis snaps to home on that axis.
     */
    private static final int STATUS_PANEL_SNAP_DISTANCE = 6;
    private static final int TOOLBAR_SIDE_PAD = 6;
    private static final int TOOLBAR_PAGE_W = 7;
    private static final int TOOLBAR_PAGE_H = 7;
    private static final int TOOLBAR_SORT_W = 15;
    private static final int TOOLBAR_SORT_H = 9;
    private static final int TOOLBAR_SEARCH_H = 11;
    /**
     * Toolbar x layout within 262 units: previous arrow at 6, next at 6 + 7 + 4 = 17, search at 17
     * + 7 + 6 = 30, category button at 262 - 15 - 6 = 241, page label at 241 - 2 - 15 = 224, so
     * search is 224 - 6 - 30 = 188 wide.
     */
    private static final int TOOLBAR_PAGE_PREV_X = TOOLBAR_SIDE_PAD;
    private static final int TOOLBAR_PAGE_NEXT_X = TOOLBAR_PAGE_PREV_X + TOOLBAR_PAGE_W + 4;
    private static final int TOOLBAR_SORT_TYPE_X = TOOLBAR_W - TOOLBAR_SORT_W - TOOLBAR_SIDE_PAD;
    private static final int TOOLBAR_PAGE_NUMBER_X = TOOLBAR_SORT_TYPE_X - 2 - TOOLBAR_SORT_W;
    private static final int TOOLBAR_SEARCH_X = TOOLBAR_PAGE_NEXT_X + TOOLBAR_PAGE_W + TOOLBAR_SIDE_PAD;
    private static final int TOOLBAR_SEARCH_W = TOOLBAR_PAGE_NUMBER_X - TOOLBAR_SIDE_PAD - TOOLBAR_SEARCH_X;
    private static final int TOOLBAR_PAGE_Y = 6;
    private static final int TOOLBAR_SORT_Y = 5;
    private static final int TOOLBAR_SEARCH_Y = 4;

    private boolean isHoveringToolbar(int mouseX, int mouseY) {
        if (UiHitTest.contains(mouseX, mouseY, toolbarLeft(), toolbarTop(), TOOLBAR_W, TOOLBAR_H)) {
            return true;
        }
        return isOverSearchBar(mouseX, mouseY);
    }

    /**
     * The search hit box is the field height plus 2 units.
     */
    private boolean isOverSearchBar(int mouseX, int mouseY) {
        return searchBar != null && UiHitTest.contains(mouseX, mouseY,
                toolbarLeft() + TOOLBAR_SEARCH_X, toolbarTop() + toolbarSearchY(), TOOLBAR_SEARCH_W, TOOLBAR_SEARCH_H + 2);
    }

    /**
     * Status panel position: home is 80 units left of the plate, plus the user offset.
     */
    public int panelLeft() { return leftPos - STATUS_PANEL_OUTSET_X + statusPanelOffsetX; }

    public int panelTop() { return topPos - STATUS_PANEL_OUTSET_Y + statusPanelOffsetY; }

    /**
     * The dock starts 4 units right of the plate, at x 305 from the plate origin.
     */
    public int skillDockLeft() {
        return leftPos + imageWidth + WINDOW_GAP;
    }

    public int skillDockTop() { return topPos; }

    private boolean isHoveringStatusPanel(int mouseX, int mouseY) {
        return UiHitTest.contains(mouseX, mouseY, panelLeft(), panelTop(), PlayerStatusPanel.WIDTH, imageHeight);
    }

    public boolean isStatusPanelDragging() {
        return statusPanelPressed && statusPanelMoved;
    }

    /**
     * Keeps the panel on the visible screen, in UI units relative to the UI origin: min keeps the
     * left edge inside, max the right edge. When the screen is narrower than the panel, max(min,
     * max) lets min win so the left edge stays visible. Example: origin 200 px at scale 2 gives
     * screenLeft -100, so min = -100 + 80 = -20 and panelLeft can reach -100.
     */
    private int clampStatusPanelOffsetX(int offset) {
        int screenLeft = (int) Math.ceil(-uiOriginX / uiScale);
        int screenRight = (int) Math.floor(uiScreenWidth() - uiOriginX / uiScale);
        int min = screenLeft - STATUS_PANEL_HOME_X;
        int max = screenRight - PlayerStatusPanel.WIDTH - STATUS_PANEL_HOME_X;
        return Math.max(min, Math.min(Math.max(min, max), offset));
    }

    /**
     * Same rule vertically, using the plate height as the panel height.
     */
    private int clampStatusPanelOffsetY(int offset) {
        int screenTop = (int) Math.ceil(-uiOriginY / uiScale);
        int screenBottom = (int) Math.floor(uiScreenHeight() - uiOriginY / uiScale);
        int min = screenTop - STATUS_PANEL_HOME_Y;
        int max = screenBottom - imageHeight - STATUS_PANEL_HOME_Y;
        return Math.max(min, Math.min(Math.max(min, max), offset));
    }

    /**
     * Clamps first, then snaps: 5 becomes 0 and returns the panel home on that axis, while -7
     * stays.
     */
    private void setStatusPanelOffset(int offsetX, int offsetY) {
        int x = clampStatusPanelOffsetX(offsetX);
        int y = clampStatusPanelOffsetY(offsetY);
        if (Math.abs(x) <= STATUS_PANEL_SNAP_DISTANCE) x = 0;
        if (Math.abs(y) <= STATUS_PANEL_SNAP_DISTANCE) y = 0;
        statusPanelOffsetX = x;
        statusPanelOffsetY = y;
    }

    /**
     * Toolbar click dispatch: the search field gets focus and the click, then the category button
     * and the previous and next arrows are tested; empty toolbar space does nothing, though the
     * caller still consumes the click.
     */
    private void toolbarClickAction(double mouseX, double mouseY) {
        int mX = (int) mouseX;
        int mY = (int) mouseY;
        if (searchBar != null && isOverSearchBar(mX, mY)) {
            setFocused(searchBar);
            // Button 0 is passed so the field treats it as a left click.
            searchBar.mouseClicked(mouseX, mouseY, 0);
            return;
        }

        int sortY = toolbarContentY(TOOLBAR_SORT_Y, TOOLBAR_SORT_H);
        int pageY = toolbarContentY(TOOLBAR_PAGE_Y, TOOLBAR_PAGE_H);
        if (UiHitTest.contains(mX, mY, toolbarLeft() + TOOLBAR_SORT_TYPE_X,
                toolbarTop() + sortY, TOOLBAR_SORT_W, TOOLBAR_SORT_H)) {
            toggleCategoryMenu();
            return;
        }
        if (UiHitTest.contains(mX, mY, toolbarLeft() + TOOLBAR_PAGE_PREV_X,
                toolbarTop() + pageY, TOOLBAR_PAGE_W, TOOLBAR_PAGE_H)) {
            turnContentPage(false);
            return;
        }
        if (UiHitTest.contains(mX, mY, toolbarLeft() + TOOLBAR_PAGE_NEXT_X,
                toolbarTop() + pageY, TOOLBAR_PAGE_W, TOOLBAR_PAGE_H)) {
            turnContentPage(true);
        }
    }

    private ContentPageState currentContentPageState() {
        MainTabPage<MainGUI> page = currentPage();
        if (page.usesFullPage()) {
            return page.contentPageState();
        }
        return scrollView != null ? scrollView.contentPageState()
                : ContentPageState.SINGLE;
    }

    /**
     * Paging is blocked while a popup or page modal is open; full pages decide for themselves and
     * grids ask the scroll view.
     */
    private boolean canTurnContentPage(boolean forward) {
        MainTabPage<MainGUI> page = currentPage();
        if (pendingKeybind != null || identitySelection.open() || page.modalOpen()) {
            return false;
        }
        if (page.usesFullPage()) return page.canTurnPage(forward);
        return scrollView != null && scrollView.canTurnPage(forward);
    }

    /**
     * The click sound plays only when a page actually changed.
     */
    private void turnContentPage(boolean forward) {
        if (!canTurnContentPage(forward)) return;
        MainTabPage<MainGUI> page = currentPage();
        boolean changed;
        if (page.usesFullPage()) changed = page.turnPage(this, forward);
        else changed = scrollView.turnPage(forward);
        if (changed) {
            playUiClick();
        }
    }

    /**
     * The UI click plays only when a player exists.
     */
    private static void playUiClick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            com.dalbenia.edenpower.impl.client.SoundPlayer.PlayUIClick();
        }
    }

    /**
     * The category menu is anchored 64 units from the card area's right edge and 4 below its top:
     * (217, 38) from the plate origin.
     */
    private int categoryMenuLeft() { return leftPos + CARD_AREA_X
            + CARD_AREA_W - 64; }

    private int categoryMenuTop() { return topPos + CARD_AREA_Y + CONTENT_GAP; }

    private boolean overCategoryToggle(double x, double y) {
        return UiHitTest.contains((int) Math.floor(x), (int) Math.floor(y),
                toolbarLeft() + TOOLBAR_SORT_TYPE_X, toolbarTop() + toolbarContentY(TOOLBAR_SORT_Y, TOOLBAR_SORT_H), TOOLBAR_SORT_W, TOOLBAR_SORT_H);
    }

    /**
     * Does nothing when the page has no categories; otherwise focus leaves the search bar and the
     * release is swallowed.
     */
    private void toggleCategoryMenu() {
        java.util.List<ContentCategory> categories = currentPage().contentCategories(this);
        if (categories.isEmpty()) return;
        setFocused(null);
        categoryMenu.toggle(categories);
        categorySwallowRelease = true;
        playUiClick();
    }

    /**
     * While the menu is open, every click is consumed here. A left click on the toggle closes it;
     * a click outside the menu closes it silently. A click inside goes to the menu, and a returned
     * category id is applied to the page, all cached grids are dropped because the filter changed,
     * and the list is rebuilt from the top.
     */
    private boolean clickCategoryMenu(double mouseX, double mouseY, int button) {
        if (!categoryMenu.open()) return false;
        categorySwallowRelease = true;
        setFocused(null);
        if (overCategoryToggle(mouseX, mouseY)) {
            if (button == 0) {
                categoryMenu.close();
                playUiClick();
            }
            return true;
        }

        // Menu hit tests use coordinates relative to the menu's top-left corner.
        double x = mouseX - categoryMenuLeft();
        double y = mouseY - categoryMenuTop();
        if (!CategoryMenuLayout.inside(x, y)) {
            categoryMenu.close();
            return true;
        }
        String selected = categoryMenu.click(x, y, button, currentPage().contentCategories(this));
        if (selected != null) {
            currentPage().selectContentCategory(selected);
            gridSnapshots.clear();
            displayedGridKey = null;
            refreshList();
            currentPage().returnToTop(this);
        }
        if (button == 0) playUiClick();
        return true;
    }

    /**
     * Created at the card area with row pitch 34 and the 325 by 325 background atlas. Drag bounds
     * are the visible screen in UI units, floored at top-left and ceiled at bottom-right to cover
     * partial units. Dropped cards go to whichever page is current at drop time.
     */
    private void addScrollView() {
        scrollView = new CustomScrollView(minecraft, leftPos + CARD_AREA_X, topPos + CARD_AREA_Y,
                CARD_AREA_W, CARD_AREA_H, CARD_ROW_PITCH,
                background,
                325, 325,
                142, 149, 149, 149,
                SCROLLBAR_WIDTH, 16);
        scrollView.setCardDropListener((card, mouseX, mouseY) ->
                currentPage().onCardDropped(this, card, mouseX, mouseY));
        scrollView.setDragBounds((int) Math.floor(-uiOriginX / uiScale),
                (int) Math.floor(-uiOriginY / uiScale),
                (int) Math.ceil(uiScreenWidth() - uiOriginX / uiScale),
                (int) Math.ceil(uiScreenHeight() - uiOriginY / uiScale));
        addRenderableWidget(scrollView);
    }

    /**
     * Drawn without a border on the toolbar's search plate. With KEEP_SEARCH_QUERY the stored
     * query is loaded first; each change stores the query for the current tab and schedules a
     * debounced refresh.
     */
    private void addSearchBar() {
        searchBar = new RandomClickEditBox(font,
                toolbarLeft() + TOOLBAR_SEARCH_X, toolbarTop() + toolbarSearchY(), TOOLBAR_SEARCH_W, TOOLBAR_SEARCH_H,
                Component.translatable("gui.eden_power.search.hint"));
        searchBar.setBordered(false);
        searchBar.setTextColor(0x00FFFFFF);
        if (Config.KEEP_SEARCH_QUERY.getAsBoolean()) searchBar.setValue(WINDOW_TABS.searchQuery());
        searchBar.setResponder(s -> {
            WINDOW_TABS.setSearchQuery(s);
            pendingSearchQuery = s;
            pendingSearchDueNanos = System.nanoTime() + SEARCH_DEBOUNCE_NANOS;
        });
        addWidget(searchBar);
    }

    @Override
    public void refreshList() {
        refreshList(true);
    }

    /**
     * Drops cached grids that can list favourites: ability, bestiary and every category tab. The
     * current list is rebuilt, keeping scroll, only when the favourites category is selected; the
     * others rebuild when next shown, since their snapshots are gone.
     */
    public void refreshBookmarks() {
        gridSnapshots.remove("ability");
        gridSnapshots.remove("bestiary");
        gridSnapshots.keySet().removeIf(MainWindowTabs::isCategoryKey);
        if ("favorites".equals(currentPage().selectedContentCategory())) {
            refreshList(false);
        }
    }

    /**
     * Rebuilds the current list keeping its scroll position.
     */
    public void refreshCurrentAndBookmarks() {
        refreshList(false);
    }

    @Override
    public void onDomainFavoriteToggled() {
        onBestiaryFavoriteToggled();
    }

    public void onBestiaryFavoriteToggled() {
        refreshBookmarks();
    }

    @Override
    public void onProfessionFavoriteToggled() { refreshBookmarks(); }

    /**
     * Runs every frame and fires once the debounce deadline has passed.
     */
    private void applyPendingSearch() {
        if (pendingSearchQuery == null) return;
        if (System.nanoTime() < pendingSearchDueNanos) return;
        pendingSearchQuery = null;
        refreshList();
    }

    /**
     * A refresh also evicts the current tab's cached grid.
     */
    private void refreshList(boolean resetScroll) {
        rebuildPage(resetScroll, true);
    }

    /**
     * Clears the scroll view and lets the page build its cards, after setting columns and width
     * for the page's column count. Scroll is reset or restored to its amount before clearing. Only
     * grid pages set the displayed key, so full pages are not cached. Does nothing before the
     * scroll view exists.
     */
    private void rebuildPage(boolean resetScroll, boolean invalidateCurrentGrid) {
        if (scrollView == null) return;
        pendingSearchQuery = null;
        String pageKey = currentTabKey();
        MainTabPage<MainGUI> page = currentPage();
        if (invalidateCurrentGrid) {
            gridSnapshots.remove(pageKey);
        }
        displayedGridKey = null;
        double previousScroll = scrollView.getScrollAmount();
        scrollView.clearEntries();
        int cardColumns = page.cardColumns();
        scrollView.setColumns(cardColumns);
        scrollView.setWidth(CustomScrollView.widthForColumns(cardColumns));
        page.buildCards(this);
        scrollView.setScrollAmount(resetScroll ? 0.0D : previousScroll);
        if (!page.usesFullPage()) displayedGridKey = pageKey;
    }

    @Override
    public void onProfessionCardClicked(Identity profession, int slotNumber) {
        // A card click only picks the profession into the draft; the confirm popup completes or
        // cancels it.
        identitySelection.choose(profession);
    }

    private void closeProfessionConfirm() {
        identitySelection.close();
    }

    /**
     * Closes the confirm popup when the pointer is outside the overlay; returns true only when it
     * closed it.
     */
    private boolean closeProfessionConfirmIfPointerAway(double screenX, double screenY) {
        if (!identitySelection.open()) return false;
        if (UiHitTest.contains(uiMouseX(screenX), uiMouseY(screenY),
                overlayLeft(), overlayTop(), overlayW(), overlayH())) return false;
        closeProfessionConfirm();
        return true;
    }

    private void confirmPendingProfession() {
        identitySelection.confirm();
    }

    private void renderProfessionConfirm(GuiGraphics gui, int mouseX, int mouseY) {
        identitySelection.render(gui, font, overlayLeft(), overlayTop(), overlayW(), overlayH(), mouseX, mouseY);
    }

    @Override
    public void openActiveSkillKeybind(int slot) {
        // Opens only on the active skill page and for slots 0 to 11; a confirm popup is closed,
        // focus cleared, and the opening click's release swallowed.
        if (!isActiveSkillPage()) return;
        if (slot < 0 || slot >= 12) return;
        closeProfessionConfirm();
        setFocused(null);
        pendingKeybind = new ActiveSkillKeybindPopup(slot);
        keybindSwallowRelease = true;
    }

    private boolean isOverActiveSkillKey(int x, int y) {
        if (!isActiveSkillPage()) return false;
        // Finds the slot under the pointer, then checks the key area within that slot.
        return SpellWheelSlotPanel.isOverKey(this,
                SpellWheelSlotPanel.slotIndexAt(this, x, y), x, y);
    }

    private void closeKeybindIfPointerAway(double screenX, double screenY) {
        if (pendingKeybind == null) return;
        if (UiHitTest.contains(uiMouseX(screenX), uiMouseY(screenY),
                overlayLeft(), overlayTop(), overlayW(), overlayH())) return;
        pendingKeybind = null;
    }

    /**
     * Popup overlay, relative to the plate: x 19, y 34 + 4 = 38, 262 by 98.
     */
    private int overlayLeft() { return leftPos + CARD_AREA_X; }

    private int overlayTop() { return topPos + CARD_AREA_Y + WINDOW_GAP; }

    private int overlayW() { return CARD_AREA_W; }

    private int overlayH() {
        return CONFIRM_POPUP_H;
    }

    public static final int CONFIRM_POPUP_W = 262;

    public static final int CONFIRM_POPUP_H = 98;

    private static final int CARD_ROW_PITCH = 34;

    /**
     * Centres a w-wide region of the background atlas inside a btnS-square button at the given
     * scale; positions are divided by scale because the blit runs in the scaled pose. Example: w
     * 16, scale 0.5, btnS 16 gives size 8 and offset 4, so a button at (100, 50) blits at (208,
     * 108) and lands at (104, 54).
     */
    static void renderIcon(GuiGraphics gui, float scale, int u, int v, int w, int h, int btnX, int btnY, int btnS) {
        float scaledSize = w * scale;
        float offset = ((float) btnS - scaledSize) / 2.0F;
        float targetVisualX = (float) btnX + offset;
        float targetVisualY = (float) btnY + offset;
        int drawX = (int) (targetVisualX / scale);
        int drawY = (int) (targetVisualY / scale);
        gui.pose().pushPose();
        gui.pose().scale(scale, scale, 1.0F);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.blit(background, drawX, drawY, u, v, w, h, 325, 325);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
    }

    /**
     * Moving the pointer off the overlay dismisses the confirm and keybind popups.
     */
    public void mouseMoved(double screenX, double screenY) {
        closeProfessionConfirmIfPointerAway(screenX, screenY);
        closeKeybindIfPointerAway(screenX, screenY);
    }

    /**
     * Handles clicks in UI coordinates in priority order, each consuming the click: page modal,
     * keybind popup, confirm popup, category menu, search bar right click, status panel press,
     * status panel, toolbar, tab row arrows, right-click view toggles, tab presses, page, right
     * click on the card area; the rest goes to the widgets.
     */
    @Override
    public boolean mouseClicked(double screenX, double screenY, int button) {
        double mouseX = toUiX(screenX);
        double mouseY = toUiY(screenY);
        int mX = (int) Math.floor(mouseX);
        int mY = (int) Math.floor(mouseY);
        // A modal page may decline a click, letting it fall through.
        if (currentPage().modalOpen() && currentPage().mouseClicked(this, mouseX, mouseY, button)) {
            return true;
        }
        closeKeybindIfPointerAway(screenX, screenY);

        // Every click while the keybind popup stays open is consumed with a sound; the popup
        // closes when its handler returns true.
        if (pendingKeybind != null) {
            keybindSwallowRelease = true;
            if (pendingKeybind.mouseClicked(overlayLeft(), overlayTop(),
                    overlayW(), overlayH(), mX, mY, button)) {
                pendingKeybind = null;
            }
            SoundPlayer.PlayUIClick();
            return true;
        }

        // With the pointer off the popup, the helper closes it and the click continues below; on
        // the popup, left clicks confirm, cancel, or close it anywhere else, and other buttons are
        // just consumed.
        if (identitySelection.open() && !closeProfessionConfirmIfPointerAway(screenX, screenY)) {
            int popupLeft  = overlayLeft();
            int popupTop   = overlayTop();
            int popupW     = overlayW();
            int popupH     = overlayH();
            professionConfirmSwallowRelease = true;

            if (button == 0) {
                if (IdentityConfirmPopup.isOverConfirm(popupLeft, popupTop, popupW, popupH, mX, mY)) {
                    SoundPlayer.PlayUIClick();
                    confirmPendingProfession();
                    return true;
                }
                if (IdentityConfirmPopup.isOverCancel(popupLeft, popupTop, popupW, popupH, mX, mY)) {
                    SoundPlayer.PlayUIClick();
                    closeProfessionConfirm();
                    return true;
                }
                SoundPlayer.PlayUIClick();
                closeProfessionConfirm();
            }
            return true;
        }

        if (clickCategoryMenu(mouseX, mouseY, button)) return true;

        boolean overSearchBar = isOverSearchBar(mX, mY);
        // A right click on the search field clears and focuses it; the responder stores the empty
        // query and schedules a refresh.
        if (overSearchBar && button == 1) {
            playUiClick();
            searchBar.setValue("");
            setFocused(searchBar);
            return true;
        }
        // Clicks elsewhere take focus off the search field.
        if (!overSearchBar) setFocused(null);

        // A left press on the status panel begins a possible drag; release decides whether it was
        // a click.
        if (button == 0 && UiInteractionSettings.isDraggingAllowed()
                && isHoveringStatusPanel(mX, mY)) {
            statusPanelPressed = true;
            statusPanelMoved = false;
            statusPanelPressX = mX;
            statusPanelPressY = mY;
            statusPanelGrabX = mX - panelLeft();
            statusPanelGrabY = mY - panelTop();
            setFocused(null);
            return true;
        }
        if (playerPanel.mouseClicked(mouseX, mouseY, button)) return true;

        if (button == 0 && isHoveringToolbar(mX, mY)) {
            toolbarClickAction(mouseX, mouseY);
            return true;
        }

        // Paging the tab row changes which keys are visible, so widgets are rebuilt.
        if (button == 0 && WINDOW_TABS.canPageRight() && UiHitTest.contains(mX, mY, leftPos + TAB_ARROW_RIGHT_X,
                tabTop() + 4, 10, 13)) {
            WINDOW_TABS.pageRight();
            rebuildWidgets();
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) SoundPlayer.PlayUIClick();
            return true;
        }
        if (button == 0 && WINDOW_TABS.canPageLeft() && UiHitTest.contains(mX, mY, leftPos + TAB_ARROW_LEFT_X,
                tabTop() + 4, 10, 13)) {
            WINDOW_TABS.pageLeft();
            rebuildWidgets();
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) SoundPlayer.PlayUIClick();
            return true;
        }

        // Right click on a tab toggles its view mode, except for bestiary or identity while its
        // detail page is open.
        if (button == 1 && UiInteractionSettings.isListAllowed()) {
            int slot = tabSlotAt(mX, mY);
            if (slot >= 0) {
                String tabKey = WINDOW_TABS.keyAt(slot);
                if (ViewModes.of(tabKey) != null
                        && (!"bestiary".equals(tabKey) || !pages.detailOpen("bestiary"))
                        && (!"identity".equals(tabKey) || !isProfessionRecordOpen())) {
                    toggleTabViewMode(tabKey);
                    return true;
                }
            }
        }

        if (button == 0) {
            int slot = tabSlotAt(mX, mY);
            if (slot >= 0) {
                String key = WINDOW_TABS.keyAt(slot);
                if (key != null) {
                    // With dragging off, a left click selects the tab at once; with it on, the
                    // press is recorded and selection waits for release.
                    if (!UiInteractionSettings.isDraggingAllowed()) {
                        runTabAction(key);
                        return true;
                    }
                    tabPressedKey = key;
                    tabMoved = false;
                    tabPressX = mX;
                    tabPressY = mY;
                    // The grab offset keeps the same point of the tab under the pointer while
                    // dragging.
                    tabGrabOffset = mX - (leftPos + tabX(slot));
                    tabDragX = mX;
                    setFocused(null);
                    return true;
                }
            }
        }

        if (currentPage().mouseClicked(this, mouseX, mouseY, button)) return true;

        if (button == 1 && UiInteractionSettings.isListAllowed()
                && UiHitTest.contains(mX, mY, leftPos + CARD_AREA_X, topPos + CARD_AREA_Y, CARD_AREA_W, CARD_AREA_H)) {
            toggleCurrentViewMode();
            return true;
        }

        // Widgets are laid out in UI coordinates, so the converted position is passed on.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Returns the first visible slot whose box contains the point, or -1; it tests slot positions,
     * not animated ones.
     */
    private int tabSlotAt(int mouseX, int mouseY) {
        int count = WINDOW_TABS.visibleCount();
        for (int slot = 0; slot < count; slot++) {
            if (UiHitTest.contains(mouseX, mouseY, leftPos + tabX(slot), tabTop(), tabWidth, TAB_H)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns the slot whose centre is nearest; with 4 tabs 64 wide the centres are 51, 117, 183
     * and 249, so x 160 picks slot 2. Ties keep the lower slot, and no tabs gives 0.
     */
    private int tabSlotForDrag(int centerX) {
        int count = WINDOW_TABS.visibleCount();
        if (count <= 0) return 0;
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int slot = 0; slot < count; slot++) {
            int slotCenter = leftPos + tabX(slot) + tabWidth / 2;
            int dist = Math.abs(centerX - slotCenter);
            if (dist < bestDist) {
                bestDist = dist;
                best = slot;
            }
        }
        return best;
    }

    @Override
    public boolean mouseDragged(double screenX, double screenY, int button, double screenDragX, double screenDragY) {
        // Drags are consumed while the category menu, a popup or a pending swallowed release is
        // active.
        if (categoryMenu.open() || categorySwallowRelease) return true;
        closeProfessionConfirmIfPointerAway(screenX, screenY);
        closeKeybindIfPointerAway(screenX, screenY);
        if (identitySelection.open() || professionConfirmSwallowRelease
                || pendingKeybind != null || keybindSwallowRelease) {
            return true;
        }
        double mouseX = toUiX(screenX), mouseY = toUiY(screenY);
        // Screen drag deltas become UI units by dividing by uiScale.
        double dragX = screenDragX / uiScale, dragY = screenDragY / uiScale;

        if (button == 0 && statusPanelPressed) {
            if (!UiInteractionSettings.isDraggingAllowed()) return true;
            if (!statusPanelMoved && (Math.abs((int) mouseX - statusPanelPressX) >= DRAG_THRESHOLD
                    || Math.abs((int) mouseY - statusPanelPressY) >= DRAG_THRESHOLD)) {
                statusPanelMoved = true;
            }
            if (statusPanelMoved) {
                // The new offset puts the grab point under the pointer, relative to the plate
                // origin; setStatusPanelOffset then clamps and snaps it.
                setStatusPanelOffset((int) mouseX - statusPanelGrabX - leftPos,
                        (int) mouseY - statusPanelGrabY - topPos);
            }
            return true;
        }

        if (button == 0 && tabPressedKey != null) {
            if (!UiInteractionSettings.isDraggingAllowed()) return true;
            if (!tabMoved && (Math.abs((int) mouseX - tabPressX) >= DRAG_THRESHOLD
                    || Math.abs((int) mouseY - tabPressY) >= DRAG_THRESHOLD)) {
                tabMoved = true;
            }
            if (tabMoved) {
                // Each step moves the tab in WINDOW_TABS to the slot nearest its current centre,
                // so the other buttons ease into their new slots.
                tabDragX = (int) mouseX;
                WINDOW_TABS.moveToSlot(tabPressedKey,
                        tabSlotForDrag(tabDragX - tabGrabOffset + tabWidth / 2));
            }
            return true;
        }

        if (currentPage().mouseDragged(this, mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double screenX, double screenY, int button) {
        // Swallow flags are checked in order and each consumes one release; releases are also
        // consumed while the menu or a popup is open.
        if (categorySwallowRelease) {
            categorySwallowRelease = false;
            return true;
        }
        if (categoryMenu.open()) return true;
        if (keybindSwallowRelease) {
            keybindSwallowRelease = false;
            return true;
        }
        if (pendingKeybind != null) return true;
        if (professionConfirmSwallowRelease) {
            professionConfirmSwallowRelease = false;
            return true;
        }
        if (identitySelection.open()) return true;
        double mouseX = toUiX(screenX), mouseY = toUiY(screenY);

        if (button == 0 && statusPanelPressed) {
            // A moved panel commits its offset; an unmoved press reaches the panel as a click now,
            // because the press itself was consumed.
            boolean moved = statusPanelMoved;
            statusPanelPressed = false;
            statusPanelMoved = false;
            if (moved) {
                StatusPanelPosition.commit(statusPanelOffsetX, statusPanelOffsetY);
                playUiClick();
            } else {
                playerPanel.mouseClicked(mouseX, mouseY, button);
            }
            return true;
        }

        if (button == 0 && tabPressedKey != null) {
            String key = tabPressedKey;
            boolean moved = tabMoved;
            tabPressedKey = null;
            tabMoved = false;
            // A drag saves the new tab order; a plain press runs the tab action.
            if (moved) {
                WINDOW_TABS.saveOrder();
                playUiClick();
            } else {
                runTabAction(key);
            }
            return true;
        }

        if (currentPage().mouseReleased(this, mouseX, mouseY, button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double screenX, double screenY, double scrollX, double scrollY) {
        // Scrolling is consumed while the menu or a popup is open, then offered to the page before
        // the widgets.
        if (categoryMenu.open()) return true;
        if (pendingKeybind != null) return true;
        if (identitySelection.open()) return true;
        double mouseX = toUiX(screenX), mouseY = toUiY(screenY);
        if (currentPage().mouseScrolled(this, mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 closes the category menu, keybind popup, confirm popup or search focus,
        // whichever is checked first; other keys are consumed while the menu is open.
        if (categoryMenu.open()) {
            if (keyCode == 256) categoryMenu.close();
            return true;
        }
        // A page modal takes every key.
        if (currentPage().modalOpen()) {
            currentPage().keyPressed(this, keyCode, scanCode, modifiers);
            return true;
        }

        // Contributed features get keys before popups and the search bar.
        if (PetClientFeatureLoader.consumeScreenKey(this, keyCode, scanCode, modifiers)) {
            return true;
        }

        if (pendingKeybind != null) {
            if (keyCode == 256) {
                pendingKeybind = null;
            } else if (pendingKeybind.listening()) {
                // While listening, any key other than 256 is captured as the new binding.
                pendingKeybind.capture(com.mojang.blaze3d.platform.InputConstants.getKey(keyCode, scanCode));
            }
            return true;
        }
        if (keyCode == 256 && identitySelection.open()) {
            closeProfessionConfirm();
            return true;
        }

        if (keyCode == 256 && searchBar.isFocused()) {
            setFocused(null);
            return true;
        }
        // A focused search field takes typing; keys it does not handle go to the base screen.
        if (searchBar.isFocused()) {
            return searchBar.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (MainKeybind.RETURN_TO_TOP_KEY.matches(keyCode, scanCode)) {
            // Pages that handle return-to-top report true; otherwise the grid scrolls to zero.
            if (!currentPage().returnToTop(this) && scrollView != null) {
                scrollView.setScrollAmount(0.0D);
            }
            return true;
        }
        // Key codes 268 and 269 scroll the grid to the top and to its maximum.
        if (keyCode == 268) {
            scrollView.setScrollAmount(0.0D);
            return true;
        }
        if (keyCode == 269) {
            scrollView.setScrollAmount(scrollView.getMaxScroll());
            return true;
        }
        // The inventory key closes this screen, returning to the parent when there is one.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            closeOrReturnToParent();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void closeOrReturnToParent() {
        if (minecraft == null) return;
        // A null parent closes the GUI entirely.
        minecraft.setScreen(parentScreen);
    }

    @Override
    public void onClose() {
        // The base screen's close path also returns to the parent.
        closeOrReturnToParent();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A page modal takes typed characters, and an open keybind popup swallows them.
        if (currentPage().modalOpen()) {
            currentPage().charTyped(this, codePoint, modifiers);
            return true;
        }
        return pendingKeybind != null || super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Key releases are swallowed while the keybind popup is open.
        return pendingKeybind != null || super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // An open bestiary detail is closed, so the server stops sending that page's changes.
        if (pages.detailOpen("bestiary")) closeBestiarySubPage();
        // Popup state is cleared, and unless KEEP_SEARCH_QUERY is set the stored per-tab queries
        // are too.
        pendingKeybind = null;
        keybindSwallowRelease = false;
        if (!Config.KEEP_SEARCH_QUERY.getAsBoolean()) WINDOW_TABS.clearSearchQueries();
        PetClientFeatureLoader.screenClosed();
        super.removed();
    }

    /**
     * No blur is drawn behind the screen.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    /**
     * render draws the background itself through super.renderBackground before the UI transform;
     * this empty override keeps other calls from drawing it again.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

}
