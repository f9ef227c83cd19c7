/*
 * TabRegistration is an immutable record of one main tab, built through Builder. Id, icon and
 * title key must be non-blank, the default page factory non-null, the list page factory is
 * optional, and order defaults to 100. Pages come from the factories each time createPage or
 * createListPage is called, and a factory that returns null raises NullPointerException.
 */
package com.dalbenia.edenpower.impl.client.view;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * 客户端内部主标签页注册实体。
 */
public final class TabRegistration<H> {

    private final String id;
    private final String icon;
    private final String titleKey;
    private final Supplier<? extends MainTabPage<H>> page;
    @Nullable
    private final Supplier<? extends MainTabPage<H>> listPage;
    private final int order;

    private TabRegistration(Builder<H> builder) {
        id = builder.id;
        icon = builder.icon;
        titleKey = builder.titleKey;
        page = builder.page;
        listPage = builder.listPage;
        order = builder.order;
    }

    public String id() { return id; }
    public String icon() { return icon; }
    public String titleKey() { return titleKey; }
    /**
     * The supplier is called on every invocation of this method.
     */
    public MainTabPage<H> createPage() { return Objects.requireNonNull(page.get(), "页面工厂返回空值"); }

    @Nullable
    public MainTabPage<H> createListPage() {
        // Returns null when no list factory was set, and hasListPage lets callers check that
        // first.
        return listPage == null ? null : Objects.requireNonNull(listPage.get(), "清单工厂返回空值");
    }

    public boolean hasListPage() { return listPage != null; }
    public int order() { return order; }

    public static <H> Builder<H> builder(String id, String icon, String titleKey,
                                         Supplier<? extends MainTabPage<H>> page) {
        return new Builder<>(id, icon, titleKey, page);
    }

    public static final class Builder<H> {

        private final String id;
        private final String icon;
        private final String titleKey;
        private final Supplier<? extends MainTabPage<H>> page;
        private Supplier<? extends MainTabPage<H>> listPage;
        /**
         * The order stays 100 unless order() is called.
         */
        private int order = 100;

        private Builder(String id, String icon, String titleKey, Supplier<? extends MainTabPage<H>> page) {
            this.id = required(id, "页签 id");
            this.icon = required(icon, "页签图标");
            this.titleKey = required(titleKey, "页签名字");
            this.page = Objects.requireNonNull(page, "页签默认页面工厂不能为空");
        }

        /**
         * Null is accepted and leaves the tab without a list page.
         */
        public Builder<H> listPage(@Nullable Supplier<? extends MainTabPage<H>> listPage) {
            this.listPage = listPage;
            return this;
        }

        public Builder<H> order(int order) {
            this.order = order;
            return this;
        }

        public TabRegistration<H> build() {
            return new TabRegistration<>(this);
        }

        private static String required(String value, String name) {
            // Null and whitespace-only values are rejected, and the error message names the field.
            if (value == null || value.isBlank()) throw new IllegalArgumentException(name + "不能为空");
            return value;
        }
    }
}
