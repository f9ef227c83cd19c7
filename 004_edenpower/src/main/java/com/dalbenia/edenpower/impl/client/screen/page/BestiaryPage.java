/*
 * Lists bestiary mobs from ClientCodexCache as cards four to a row, and can replace the list with
 * a full-page BestiaryDetailWidget for one mob. pollProjection watches the cache version and
 * points version, refreshing or dropping the open detail. It also starts full snapshot requests
 * and, while the page is visible, throttled observation cooldown requests. Opening a detail sends
 * openDetail with a new token, and closing or losing it sends closeDetail with that token. While a
 * detail is open, rendering, tooltips, the docked panel and mouse input go to it, and categories
 * and view toggling are hidden.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.CodexCategories;
import com.dalbenia.edenpower.codex.client.CodexDock;
import com.dalbenia.edenpower.codex.client.CodexRequests;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.models.BestiaryEntry;
import com.dalbenia.edenpower.impl.client.screen.BestiaryDetailWidget;
import com.dalbenia.edenpower.impl.client.screen.BestiaryWidget;
import com.dalbenia.edenpower.impl.client.tools.BestiaryTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.MainTabSearchTools;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class BestiaryPage<H extends DomainPageHost> implements MainTabPage<H> {

    /**
     * Version seen at the last poll; -1 makes the first poll differ unless the cache itself
     * reports -1.
     */
    private int projectionVersion = -1;
    private int pointsVersion = -1;
    /**
     * nanoTime deadline for the next cooldown request, compared by subtraction so nanoTime
     * wraparound still orders correctly.
     */
    private long nextObservationRequest;
    private static final int CARDS_PER_ROW = 4;
    @Nullable
    private BestiaryDetailWidget detail;
    /**
     * Token of the most recent openDetail request; 0 until the first open, and closeDetail is only
     * sent when it is positive.
     */
    private long detailToken;

    @Override
    public boolean pollProjection(H host, boolean visible) {
        if (this.projectionVersion != ClientCodexCache.getVersion()) {
            this.projectionVersion = ClientCodexCache.getVersion();
            boolean hadDetail = this.detail != null;
            this.syncDetailData();
            // Rebuilds the shown card list when the sync dropped the open detail.
            if (visible && hadDetail && this.detail == null) host.refreshList();
        }
        // The stored points version is updated even when the page is hidden or a detail is open,
        // so such a change is not reported by a later poll.
        boolean pointsChanged = this.pointsVersion != ClientCodexCache.getPointsVersion();
        this.pointsVersion = ClientCodexCache.getPointsVersion();
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // The cache decides whether a full request is due for the current connection, which is
        // null when not connected.
        if (ClientCodexCache.beginFullRequest(listener == null ? null : listener.getConnection(), System.nanoTime())) {
            CodexRequests.sink().fullSnapshot();
        }
        if (visible) this.requestObservationCooldowns();
        // Reports a rebuild only for a points change while the card list, not a detail, is on
        // screen.
        return pointsChanged && visible && detail == null;
    }

    // Asks for observation cooldowns at most once per second.
    private void requestObservationCooldowns() {
        long now = System.nanoTime();
        // Example: a request at time t sets the deadline to t + 1 s, so a call at t + 0.5 s
        // returns here without sending.
        if (now - nextObservationRequest < 0L) return;
        nextObservationRequest = now + 1_000_000_000L;
        CodexRequests.sink().observationCooldowns();
    }

    @Override
    public void openSubject(H host, String subject) {
        // Malformed subjects and mobs missing from the cache are ignored, leaving the page
        // unchanged.
        ResourceLocation id = ResourceLocation.tryParse(subject);
        CodexEntry entry = id == null ? null : ClientCodexCache.getFor(id);
        if (entry != null) this.open(host, id, entry);
    }

    @Override
    public void closeSubject(H host) {
        this.close(host);
    }

    @Override
    public void synchronize() {
        this.syncDetailData();
    }

    @Override
    public String backHintKey() {
        // Empty key when no detail is open, so no back hint applies to the list.
        return this.usesFullPage() ? "gui.eden_power.dock.footer.back_bestiary" : "";
    }

    @Override
    public void buildCards(H host) {
        BestiaryEntry currentRow = null;
        int countInRow = 0;
        // Search results are further filtered by the selected category; 9 matching mobs give rows
        // of 4, 4 and 1.
        for (ResourceLocation id : MainTabSearchTools.matchingBestiaryMobs(host.searchQuery())) {
            CodexEntry data = ClientCodexCache.getFor(id);
            if (!CodexCategories.matches(id, data)) continue;
            if (currentRow == null || countInRow >= CARDS_PER_ROW) {
                currentRow = new BestiaryEntry();
                host.scrollView().AddEntry(currentRow);
                countInRow = 0;
            }
            currentRow.addWidget(new BestiaryWidget(host, id, data));
            countInRow++;
        }
    }

    @Override
    public List<ContentCategory> contentCategories(H host) {
        // No category choices are offered while a detail fills the page.
        return detail == null ? CodexCategories.options() : List.of();
    }

    @Override
    public String selectedContentCategory() {
        return CodexCategories.selected();
    }

    @Override
    public void selectContentCategory(String id) {
        CodexCategories.select(id);
    }

    @Override
    public boolean usesFullPage() {
        return detail != null;
    }

    @Override
    public boolean canToggleViewMode() {
        return detail == null;
    }

    @Override
    public void render(H host, GuiGraphics gui, int mouseX, int mouseY) {
        if (detail != null) detail.render(gui, mouseX, mouseY);
    }

    @Override
    public boolean renderDocked(H host, GuiGraphics gui, int left, int top, int width, int height, int mouseX, int mouseY) {
        if (detail == null) return false;
        // Docked panel shows the detail's tooltip elements at the cursor; with no detail the
        // host's default docked content is left alone.
        List<Either<FormattedText, TooltipComponent>> elements = detail.getTooltip(mouseX, mouseY);
        return CodexDock.renderElements(gui, host.font(), elements,
                BestiaryTextEnvironment.revision(), left, top, width, height);
    }

    @Override
    public boolean mouseClicked(H host, double mouseX, double mouseY, int button) {
        // Mouse handlers return false with no detail open, so the host handles list interaction.
        return detail != null && detail.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(H host, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return detail != null && detail.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(H host, double mouseX, double mouseY, int button) {
        return detail != null && detail.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(H host, double mouseX, double mouseY, double delta) {
        return detail != null && detail.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public void renderHoverTooltip(H host, GuiGraphics gui, int mouseX, int mouseY) {
        if (detail == null) return;
        List<Either<FormattedText, TooltipComponent>> elements = detail.getTooltip(mouseX, mouseY);
        // Draws a tooltip only when the detail has elements at the cursor, with no item attached.
        if (!elements.isEmpty()) gui.renderComponentTooltipFromElements(host.font(), elements, mouseX, mouseY, ItemStack.EMPTY);
    }

    public void open(H host, ResourceLocation mobId, CodexEntry data) {
        // Sized and placed from the host's page content position and domain area at open time;
        // reposition moves it later.
        this.detail = new BestiaryDetailWidget(host, mobId, data, host.pageContentLeft(), host.pageContentTop(),
                host.domainAreaWidth(), host.domainAreaHeight());
        // Tokens stay positive; wrap back to 1 on overflow.
        this.detailToken = this.detailToken == Long.MAX_VALUE ? 1L : this.detailToken + 1L;
        // The server side is told which mob's detail is open under this token.
        CodexRequests.sink().openDetail(mobId, this.detailToken);
    }

    public void close(H host) {
        // closeDetail is only sent for an open detail with an issued token, then the host rebuilds
        // the list now that the full page is gone.
        if (this.detail != null && this.detailToken > 0L) CodexRequests.sink().closeDetail(this.detailToken);
        this.detail = null;
        host.refreshList();
    }

    @Override
    public void reposition(int domainAreaLeft, int domainAreaTop) {
        if (detail != null) detail.reposition(domainAreaLeft, domainAreaTop);
    }

    /**
     * Refreshes the open detail from the cache, or closes it when its mob has vanished from the
     * cache; it does not rebuild the list itself, which pollProjection does when visible.
     */
    public void syncDetailData() {
        if (this.detail == null) return;
        CodexEntry data = ClientCodexCache.getFor(this.detail.getMobId());
        if (data == null) {
            if (this.detailToken > 0L) CodexRequests.sink().closeDetail(this.detailToken);
            this.detail = null;
        }
        else this.detail.refresh(data);
    }
}
