/*
 * Gives the content origin and scrollbar left edge that list tabs need.
 */
package com.dalbenia.edenpower.impl.client.view;

/**
 * 列表型标签页需要的最小布局契约。
 */
public interface RowPageHost {

    int pageContentLeft();

    int pageContentTop();

    int pageScrollbarLeft();
}
