/*
 * Immutable description of a main-screen tab: id, icon, title key, default page, an optional list
 * page and a sort order. Callers obtain a Builder from the static builder method, which checks the
 * four required values, optionally set listPage and order, then call build. The result is what
 * EdenPowerClientAPI.registerTab queues or forwards.
 */
package com.dalbenia.edenpower.api.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 第三方 mod 的主界面页签注册描述。由 {@link Builder} 构造。
 * <p>
 * 列表模式的页面可通过 {@link Builder#listPage} 指定；
 * 不需要列表模式的页面不调用该方法即可。
 * </p>
 */
public final class TabRegistration {
    private final String id;
    private final String icon;
    private final String titleKey;
    private final MainTabPage page;
    @Nullable
    private final MainTabPage listPage;
    private final int order;

    /**
     * Copies the builder's current values, so changing the builder afterwards does not alter built
     * instances. Calling build twice gives two independent registrations.
     */
    private TabRegistration(@NotNull Builder builder) {
        this.id = builder.id;
        this.icon = builder.icon;
        this.titleKey = builder.titleKey;
        this.page = builder.page;
        this.listPage = builder.listPage;
        this.order = builder.order;
    }

    @NotNull public String id() { return id; }
    @NotNull public String icon() { return icon; }
    @NotNull public String titleKey() { return titleKey; }
    @NotNull public MainTabPage page() { return page; }
    @Nullable public MainTabPage listPage() { return listPage; }
    public int order() { return order; }

    /**
     * 开始构造一份页签注册。四个必填参数 id / icon / titleKey / 默认页面在此校验，
     * 缺一即抛 IllegalArgumentException。
     */
    @NotNull
    public static Builder builder(@NotNull String id, @NotNull String icon,
                                  @NotNull String titleKey, @NotNull MainTabPage page) {
        return new Builder(id, icon, titleKey, page);
    }

    /**
     * TabRegistration 的流式构造器。必填参数由 {@link TabRegistration#builder} 静态入口 gate，
     * {@link #build()} 仅返回不可变实例。
     */
    public static final class Builder {
        private final String id;
        private final String icon;
        private final String titleKey;
        private final MainTabPage page;
        @Nullable private MainTabPage listPage;
        /**
         * Used whenever order is never called on the builder.
         */
        private int order = 100;

        private Builder(@NotNull String id, @NotNull String icon,
                        @NotNull String titleKey, @NotNull MainTabPage page) {
            // The @NotNull annotations are not enforced at run time, so null is checked
            // explicitly. isBlank also rejects whitespace, so an id of " " throws just like "".
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("页签 id 不能为空");
            }
            if (icon == null || icon.isBlank()) {
                throw new IllegalArgumentException("页签图标不能为空");
            }
            if (titleKey == null || titleKey.isBlank()) {
                throw new IllegalArgumentException("页签名字不能为空");
            }
            // Page is checked only for null; the list page is optional and left unchecked.
            if (page == null) {
                throw new IllegalArgumentException("页签的默认页面不能为空");
            }
            this.id = id;
            this.icon = icon;
            this.titleKey = titleKey;
            this.page = page;
        }

        @NotNull
        public Builder listPage(@Nullable MainTabPage listPage) {
            // Accepts null, which clears a list page set earlier; listPage() then returns null.
            this.listPage = listPage; return this;
        }

        @NotNull
        public Builder order(int order) { this.order = order; return this; }

        @NotNull
        public TabRegistration build() { return new TabRegistration(this); }
    }
}
