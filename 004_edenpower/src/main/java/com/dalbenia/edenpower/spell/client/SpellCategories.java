/*
 * Holds the spell page's category filter and decides whether a spell id belongs to a category. The
 * chosen filter lives in one static field, and select resets anything not among the five options
 * to "all". matches tests an id either by unlock state from SpellProjection or by cast type from
 * SpellPageViews.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.presentation.ContentCategory;
import com.dalbenia.edenpower.spell.SpellDefinitions;

import java.util.List;

/** 法术页面分类筛选：全部、瞬发、吟唱、已解锁、未解锁。 */
public final class SpellCategories {
    public static final String ALL = "all", INSTANT = "instant", CHANT = "chant", UNLOCKED = "unlocked",
        LOCKED = "locked";
    private static final List<ContentCategory> OPTIONS = List.of(ContentCategory.of(ALL), ContentCategory.of(INSTANT),
        ContentCategory.of(CHANT),ContentCategory.of(UNLOCKED),ContentCategory.of(LOCKED));private static String selected=ALL;
    public static String selected(){return selected;}
    public static void select(String id){selected=OPTIONS.stream().anyMatch(option->option.id().equals(id))?id:ALL;}
    private SpellCategories(){}public static List<ContentCategory> options(){return OPTIONS;}
    public static String category(String id){
        // Ids that SpellDefinitions does not know get an empty category, and a null cast type does
        // too.
        if(!SpellDefinitions.contains(id))return "";
        ActiveSkillCastType type=SpellPageViews.views().castType(id);return type==null?"":
            type==ActiveSkillCastType.INSTANT?INSTANT:CHANT;
    }
    public static boolean matches(String selected,String id){
        if(!SpellDefinitions.contains(id))return false;
        if(ALL.equals(selected))return true;if(UNLOCKED.equals(selected))return SpellProjection.isUnlocked(id);
        if(LOCKED.equals(selected))return!SpellProjection.isUnlocked(id);
        // Any other filter string matches nothing. For example, "chant" matches only when
        // category(id) also returns "chant".
        return(INSTANT.equals(selected)||CHANT.equals(selected))&&selected.equals(category(id));
    }
}
