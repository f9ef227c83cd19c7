/*
 * Returns the identities as an unmodifiable list sorted by translated display name, then by id,
 * without reordering the input.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.identity.Identity;

import java.util.List;

import net.minecraft.network.chat.Component;

/** 身份卡片的显示顺序。 */
public final class IdentityCardOrder {
    private IdentityCardOrder() {}

    /** 按翻译后的显示名排序，再以 id 作为次序依据。 */
    public static List<Identity> orderForDisplay(List<Identity> all) {
        // Names are translated at call time, so the order follows the active language.
        return all.stream()
                .sorted(NameOrder.comparing(
                        id -> Component.translatable(id.getDisplayName()).getString(),
                        Identity::getId))
                .toList();
    }
}
