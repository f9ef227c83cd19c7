/*
 * Keeps favorited identity ids in an insertion-ordered set. The set is filled lazily from the
 * preferences on first access, and after every toggle the whole set is written back as a list.
 * Each public method calls ensureLoaded first.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.identity.client.IdentityUi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * 身份收藏（仅客户端），通过 {@link IdentityUi#preferences()} 读写。
 *
 * <p>首次访问时加载一次（{@link #ensureLoaded}），每次切换后保存。
 */
public final class IdentityFavoriteTools {
    private IdentityFavoriteTools() {}

    private static final Set<String> FAVORITES = new LinkedHashSet<>();
    private static boolean loaded = false;

    private static void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a failed read is not retried and the set keeps
        // whatever was added.
        loaded = true;
        try {
            for (String fav : IdentityUi.preferences().favorites()) {
                // Null and blank entries are dropped, and duplicates collapse in the set.
                if (fav != null && !fav.isBlank()) FAVORITES.add(fav);
            }
        } catch (RuntimeException ignored) {
            // 读取失败时保持空收藏
        }
    }

    public static boolean isFavorite(@NotNull String professionId) {
        ensureLoaded();
        return FAVORITES.contains(professionId);
    }

    public static void toggle(@NotNull String professionId) {
        ensureLoaded();
        // remove returns false when the id is absent, which triggers the add. Toggling an existing
        // favorite twice brings it back, but now at the end of the order.
        if (!FAVORITES.remove(professionId)) FAVORITES.add(professionId);
        save();
    }

    /** 收藏列表的副本，按加入顺序。 */
    public static @NotNull List<String> favoriteProfessions() {
        ensureLoaded();
        return new ArrayList<>(FAVORITES);
    }

    private static void save() {
        try {
            IdentityUi.preferences().favorites(List.copyOf(FAVORITES));
        } catch (RuntimeException ignored) {
            // 保存失败时忽略
        }
    }
}
