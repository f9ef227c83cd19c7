// Stand-in for Minecraft's Advancement: only the members this project calls.
package net.minecraft.advancements;

import java.util.Set;

/** An advancement is done when every one of its criteria is. */
public record Advancement(Set<String> criteria) {
}
