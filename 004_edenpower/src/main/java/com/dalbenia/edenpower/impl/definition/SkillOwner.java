/*
 * Enumerates two skill owner kinds, ABILITY and SPELL.
 */
package com.dalbenia.edenpower.impl.definition;

public enum SkillOwner {
    ABILITY,
    SPELL,
}
