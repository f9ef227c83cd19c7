/*
 * Adds a font, the current search text and a scroll view to the row page layout contract.
 */
package com.dalbenia.edenpower.impl.client.view;

import com.dalbenia.edenpower.impl.client.models.CustomScrollView;

import net.minecraft.client.gui.Font;

/**
 * 收藏类页面的宿主契约：字体、搜索词和滚动视图。
 */
public interface CollectionPageHost extends RowPageHost {

    Font font();

    String searchQuery();

    CustomScrollView scrollView();
}
