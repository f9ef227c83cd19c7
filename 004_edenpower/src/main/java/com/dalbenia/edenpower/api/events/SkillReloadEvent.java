/*
 * Carries no data; listeners react only to its being posted.
 */
package com.dalbenia.edenpower.api.events;

import net.neoforged.bus.api.Event;

public class SkillReloadEvent extends Event {
}
