/*
 * Stores one level lookup and answers spell level queries through it. install may run only once,
 * and level throws until it has.
 */
package com.dalbenia.edenpower.spell.client;

import java.util.Objects;
import java.util.function.ToIntFunction;

/** 法术界面等级查询的一次性装配点。 */
public final class SpellClientLevels {
    private static volatile ToIntFunction<String> source;private SpellClientLevels(){}

    public static synchronized void install(ToIntFunction<String> levels){
        Objects.requireNonNull(levels);if(source!=null)throw new IllegalStateException("法术界面等级已装配");source=levels;
    }
    public static int level(String id){
        ToIntFunction<String> levels=source;if(levels==null)throw new IllegalStateException("法术界面等级尚未装配");
        return levels.applyAsInt(id);
    }
}
