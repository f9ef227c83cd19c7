/*
 * Per-channel predicate over a damage context, written as a functional interface so a lambda can
 * serve as the filter.
 */
package com.dalbenia.edenlib.api.damage;

/** 通道级伤害过滤器。 */
@FunctionalInterface
public interface DamageFilter {
    boolean test(DamageContext context);
}
