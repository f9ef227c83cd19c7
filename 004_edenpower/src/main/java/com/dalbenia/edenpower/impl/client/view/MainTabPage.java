/*
 * MainTabPage is the contract for a main tab page with host type H. Every method except buildCards
 * has a default, so a page overrides only the lifecycle, category, paging, rendering and input
 * hooks it needs. Most boolean hooks default to false, meaning the event was not consumed or the
 * feature is absent, while canToggleViewMode defaults to true. openSubject is the one default that
 * throws.
 */
package com.dalbenia.edenpower.impl.client.view;

import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.tools.ContentPageState;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 主标签页统一契约。
 */
public interface MainTabPage<H> {

    // ==================== 生命周期 ====================

    default void openSubject(H host, String subject) {
        // This throws for pages without a detail view. PageDeck routes open calls only to a
        // contribution's detail page.
        throw new UnsupportedOperationException("页面不支持详情");
    }

    default void closeSubject(H host) {
    }

    default void synchronize() {
    }

    /**
     * 投影轮询入口；返回 true 表示需要重建。
     */
    default boolean pollProjection(H host, boolean activeAtApplicationBoundary) {
        // PageDeck.pollProjections ORs this result across all pages, so a single true triggers a
        // rebuild.
        return false;
    }

    default void reposition(int contentLeft, int contentTop) {
    }

    default String backHintKey() {
        return "";
    }

    // ==================== 卡片、预览域与滚动 ====================

    void buildCards(H host);

    default List<ContentCategory> contentCategories(H host) {
        return List.of();
    }

    default String selectedContentCategory() {
        // The default key "all" goes with the empty list from contentCategories.
        return "all";
    }

    default void selectContentCategory(String key) {
    }

    default int cardColumns() {
        return 4;
    }

    default boolean hasPaging() {
        return false;
    }

    default ContentPageState contentPageState() {
        // The single-page default matches hasPaging returning false.
        return ContentPageState.SINGLE;
    }

    default boolean canTurnPage(boolean next) {
        return false;
    }

    default boolean turnPage(H host, boolean next) {
        return false;
    }

    // ==================== 渲染 ====================

    default boolean usesFullPage() {
        // PageDeck treats a detail page that returns true as covering the whole page: select picks
        // it over the card and row pages, and detailOpen reports true.
        return false;
    }

    default void render(H host, GuiGraphics gui, int mouseX, int mouseY) {
    }

    default void renderBehindCards(H host, GuiGraphics gui, int mouseX, int mouseY) {
    }

    default boolean onCardDropped(H host, CardWidget card, double mouseX, double mouseY) {
        // Returning false leaves the drop unhandled.
        return false;
    }

    default void renderTooltip(H host, GuiGraphics gui, int mouseX, int mouseY) {
    }

    default boolean renderDocked(H host, GuiGraphics gui, int x, int y, int w, int h, int mouseX, int mouseY) {
        return false;
    }

    default void renderHoverTooltip(H host, GuiGraphics gui, int mouseX, int mouseY) {
    }

    // ==================== 交互 ====================

    default void commitCardOrder(H host, List<String> orderedIds) {
    }

    default boolean modalOpen() {
        return false;
    }

    default boolean mouseClicked(H host, double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean canToggleViewMode() {
        // This is the only boolean default that returns true.
        return true;
    }

    default boolean mouseDragged(H host, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseReleased(H host, double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseScrolled(H host, double mouseX, double mouseY, double delta) {
        return false;
    }

    default boolean returnToTop(H host) {
        return false;
    }

    default boolean charTyped(H host, char codepoint, int modifiers) {
        return false;
    }

    default boolean keyPressed(H host, int keyCode, int scanCode, int modifiers) {
        return false;
    }
}
