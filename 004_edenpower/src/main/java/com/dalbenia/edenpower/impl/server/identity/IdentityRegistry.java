/*
 * Holds the frozen, validated catalogue of identities. install copies and checks the list once,
 * and lookups throw until it has run. The list keeps the input order and the map gives lookup by
 * id; both are published together through one volatile field.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.dalbenia.edenpower.impl.identity.Identity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IdentityRegistry {
    private record Catalog(List<Identity> all, Map<String, Identity> byId) {}

    private static volatile Catalog catalog;

    private IdentityRegistry() {
    }

    public static synchronized void install(List<Identity> identities) {
        if (catalog != null) {
            throw new IllegalStateException("身份目录已冻结");
        }
        // List.copyOf throws NullPointerException for a null list or null elements, and later
        // changes to the caller's list do not reach the catalogue.
        List<Identity> immutable = List.copyOf(identities);
        if (immutable.isEmpty()) {
            throw new IllegalArgumentException("身份目录不能为空");
        }
        Map<String, Identity> byId = new LinkedHashMap<>();
        for (Identity identity : immutable) {
            String id = identity.getId();
            // Ids must start with a lowercase letter and be 1 to 64 characters of lowercase
            // letters, digits or underscores: "miner_2" passes, while "Miner" and "2miner" fail.
            if (id == null || !id.matches("[a-z][a-z0-9_]{0,63}")
                    || identity.getDisplayName().isBlank()
                    || identity.getDescription().isBlank()) {
                throw new IllegalArgumentException("非法身份定义：" + id);
            }
            // A duplicate id fails the whole install and leaves the catalogue unset.
            if (byId.putIfAbsent(id, identity) != null) {
                throw new IllegalArgumentException("身份重复：" + id);
            }
        }
        catalog = new Catalog(immutable, Collections.unmodifiableMap(byId));
    }

    private static Catalog current() {
        Catalog value = catalog;
        if (value == null) {
            throw new IllegalStateException("身份目录尚未装配");
        }
        return value;
    }

    public static List<Identity> getAll() {
        return current().all();
    }

    public static Identity getById(String id) {
        // Null or blank ids return null without reading the catalogue, so they work even before
        // install; unknown ids also return null.
        return id == null || id.isBlank() ? null : current().byId().get(id);
    }
}
