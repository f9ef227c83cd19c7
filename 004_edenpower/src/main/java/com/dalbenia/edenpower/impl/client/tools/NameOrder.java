/*
 * Orders names by Chinese-locale collation at primary strength, so case and accent differences are
 * ignored. Names that collate equal are ordered by a second, stable key, so their order stays
 * fixed.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;

public final class NameOrder {

    /**
     * Collator instances are mutable and not thread-safe, so each thread gets its own.
     */
    private static final ThreadLocal<Collator> COLLATOR = ThreadLocal.withInitial(() -> {
        var value = Collator.getInstance(Locale.CHINA);
        value.setStrength(Collator.PRIMARY);
        return value;
    });

    private NameOrder() {
    }

    public static int compare(String first, String second) {
        return COLLATOR.get().compare(first, second);
    }

    /**
     * The stable function is only consulted when two names collate equal.
     */
    public static <T> Comparator<T> comparing(Function<T, String> name, Function<T, String> stable) {
        return Comparator.comparing(name, NameOrder::compare).thenComparing(stable);
    }
}
