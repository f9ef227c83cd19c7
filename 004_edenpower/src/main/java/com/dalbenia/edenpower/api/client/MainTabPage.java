package com.dalbenia.edenpower.api.client;

import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 主界面顶部 tab 的内容页回调。
 */
public interface MainTabPage extends com.dalbenia.edenpower.impl.client.view.MainTabPage<MainGUI> {
    /** 构建所有 card。必须实现。 */
    void buildCards(MainGUI host);

    /**
     * 页面主内容的绘制钩子
     * @param host 主 gui 类实例
     * @param gui 绘制图像
     * @param mouseX x
     * @param mouseY y
     */
    default void render(MainGUI host, GuiGraphics gui, int mouseX, int mouseY) {}

    /**
     * 在 card 之前渲染的钩子
     * @param host 主 gui 类实例
     * @param gui 绘制图像
     * @param mouseX x
     * @param mouseY y
     */
    default void renderBehindCards(MainGUI host, GuiGraphics gui, int mouseX, int mouseY) {}
    /**
     * 卡片放下钩子
     * @param host 主 gui 类实例
     * @param card 被放下的 card
     * @param mouseX x
     * @param mouseY y
     * @return 是否阻止后续逻辑
     */
    default boolean onCardDropped(MainGUI host, CardWidget card, double mouseX, double mouseY) { return false; }
    /**
     * tooltip 渲染钩子
     * @param host 主 gui 类实例
     * @param gui 绘制图像
     * @param mouseX x
     * @param mouseY y
     */
    default void renderTooltip(MainGUI host, GuiGraphics gui, int mouseX, int mouseY) {}

    /**
     * 在停靠面板区域绘制页面内容。返回 true 表示页面已接管面板绘制。
     *
     * @param host       主 gui 类实例
     * @param gui        绘制图像
     * @param dockLeft   面板左边 x
     * @param dockTop    面板上边 y
     * @param dockWidth  面板宽度
     * @param dockHeight 面板高度
     * @param mouseX     当前鼠标 x
     * @param mouseY     当前鼠标 y
     * @return true 表示本 tab 已接管渲染
     */
    default boolean renderDocked(MainGUI host, GuiGraphics gui,
                                 int dockLeft, int dockTop, int dockWidth, int dockHeight,
                                 int mouseX, int mouseY) { return false; }

    /**
     * 卡片 hover 时的 tooltip 渲染钩子。
     */
    default void renderHoverTooltip(MainGUI host, GuiGraphics gui, int mouseX, int mouseY) {}

    /**
     * 拖拽结束时页面有机会把本轮排好的卡片顺序落到实际数据模型。
     * 由各页面自行负责 key→model 映射。
     */
    default void commitCardOrder(MainGUI host, List<String> orderedKeys) {}

    /**
     * 鼠标点击时触发，返回 true 表示本次按键已被页面消费。
     */
    default boolean mouseClicked(MainGUI host, double mouseX, double mouseY, int button) { return false; }

    /**
     * 此页面是否允许 MainGUI 通用的视图模式切换。
     */
    default boolean canToggleViewMode() { return true; }

    /**
     * 拖拽事件，返回 true 表示本次拖拽已被页面消化。
     */
    default boolean mouseDragged(MainGUI host, double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /**
     * 鼠标松开时触发，返回 true 表示本次释放已被页面消化。
     */
    default boolean mouseReleased(MainGUI host, double mouseX, double mouseY, int button) { return false; }

    /**
     * 鼠标滚轮事件，返回 true 表示本次滚轮已被页面消化。
     */
    default boolean mouseScrolled(MainGUI host, double mouseX, double mouseY, double scrollY) { return false; }

    /**
     * 回到顶部按钮点击回调。返回 true 表示本次点击已被本 tab 接管。
     */
    default boolean returnToTop(MainGUI host) { return false; }

    /** 是否显示分页控件。 */
    default boolean hasPaging() { return false; }

    /**
     * 是否使用整页渲染，而不是默认的卡片布局。
     */
    default boolean usesFullPage() { return false; }
}
