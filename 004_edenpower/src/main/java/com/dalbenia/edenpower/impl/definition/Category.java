/*
 * Holds one skill category and checks it on construction: all fields must be non-null, the id must
 * be non-blank and at most 128 chars, and the display name and icon may be at most 256 chars each.
 */
package com.dalbenia.edenpower.impl.definition;

import java.util.Objects;

/** 技能分类的带校验的跨线值。 */
public record Category(String displayName, String icon, int order, String id) {
    public Category {
        Objects.requireNonNull(displayName);
        Objects.requireNonNull(icon);
        Objects.requireNonNull(id);
        if (displayName.length() > 256 || icon.length() > 256 || id.isBlank() || id.length() > 128) {
            throw new IllegalArgumentException("分类字段超预算");
        }
    }
}
