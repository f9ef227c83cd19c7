/*
 * Gives static page code one installed Source for the live skill list, bookmark lookups and
 * whether purchases are enabled. install() accepts a single non-null source and rejects a second
 * one. source() throws until a source is installed.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.List;
import java.util.Objects;

/** 静态页面设施读取能力页面实时状态的来源。 */
public final class AbilityPageState {
    private static volatile Source source;

    private AbilityPageState() {}

    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("能力页面查询已装配");
        }
        source = value;
    }

    public static Source source() {
        if (source == null) {
            throw new IllegalStateException("能力页面查询尚未装配");
        }
        return source;
    }

    public interface Source {
        List<Skill> skills();

        boolean bookmarked(String skill);

        boolean purchaseEnabled();
    }
}
