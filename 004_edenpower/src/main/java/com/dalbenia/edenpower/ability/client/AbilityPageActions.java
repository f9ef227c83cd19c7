/*
 * Provides one process-wide Sink through which the ability page handles clicks, predicts and sends
 * the six actions, and reports bookmark changes. install() accepts a single non-null sink and
 * rejects a second one, and sink() throws until one is installed.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.Objects;

/** 能力页通过统一动作出口与真实玩家状态交互。 */
public final class AbilityPageActions {
    public enum Action {BUY, REFUND, BOOKMARK, BUY_MAX, REFUND_MAX, TOGGLE}

    public interface Sink {
        void click();

        void predict(Skill skill, Action action);

        void send(String skill, Action action);

        void bookmarksChanged();
    }

    private static volatile Sink sink;

    private AbilityPageActions() {}

    public static synchronized void install(Sink value) {
        Objects.requireNonNull(value);
        if (sink != null) {
            throw new IllegalStateException("能力页面动作已装配");
        }
        sink = value;
    }

    public static Sink sink() {
        if (sink == null) {
            throw new IllegalStateException("能力页面动作尚未装配");
        }
        return sink;
    }
}
