/*
 * Builds the attribute dock lines for the local player. collect() checks the installed Preferences
 * and gathers the player's syncable attributes keyed by registry id. select() then turns them into
 * label and value lines in one of two ways. In whitelist mode it follows the configured order and
 * appends the always-visible attributes; in blacklist mode it shows everything not blocked, sorted
 * by id. install() must run once before collect(), which throws otherwise.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.client.tools.DetailNumbers;
import com.dalbenia.edenpower.impl.client.tooltips.AttributeDock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** 玩家属性栏的装配。 */
public final class PlayerAttributeDetails {
    private static volatile Preferences preferences;
    /**
     * In whitelist mode these are appended after the configured entries, so they show even when
     * not listed. Blacklist mode ignores this list.
     */
    private static final List<ResourceLocation> ALWAYS_VISIBLE_ATTRIBUTES = List.of(
            ResourceLocation.fromNamespaceAndPath("eden_power", "max_mana"),
            ResourceLocation.fromNamespaceAndPath("eden_power", "skill_haste"),
            ResourceLocation.fromNamespaceAndPath("eden_power", "cast_speed"),
            ResourceLocation.fromNamespaceAndPath("eden_power", "spell_power"),
            ResourceLocation.fromNamespaceAndPath("eden_power", "channel_move_speed"));

    private PlayerAttributeDetails() {}

    public interface Preferences {
        boolean visible();
        String mode();
        List<? extends String> configured();
    }

    public static synchronized void install(Preferences value) {
        Objects.requireNonNull(value);
        if (preferences != null) {
            throw new IllegalStateException("属性栏偏好已装配");
        }
        preferences = value;
    }

    public static List<AttributeDock.Line> collect() {
        if (preferences == null) {
            throw new IllegalStateException("属性栏偏好尚未装配");
        }
        // A hidden dock or a missing player yields an empty list rather than an error.
        if (!preferences.visible()) {
            return List.of();
        }
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return List.of();
        }
        Map<ResourceLocation, AttributeInstance> instances = new LinkedHashMap<>();
        // The LinkedHashMap keeps the player's attribute order. Attributes with no registry id are
        // skipped.
        for (AttributeInstance instance : mc.player.getAttributes().getSyncableAttributes()) {
            var id = BuiltInRegistries.ATTRIBUTE.getKey(instance.getAttribute().value());
            if (id != null) {
                instances.put(id, instance);
            }
        }
        // Only the mode "blacklist", in any letter case, selects blacklist; any other mode value
        // is treated as whitelist.
        return select(instances, preferences.configured(), "blacklist".equalsIgnoreCase(preferences.mode()));
    }

    private static List<AttributeDock.Line> select(Map<ResourceLocation, AttributeInstance> instances,
                                                   List<? extends String> configured, boolean blacklist) {
        List<AttributeDock.Line> lines = new ArrayList<>();
        if (!blacklist) {
            List<ResourceLocation> shown = new ArrayList<>();
            for (String raw : configured) {
                // Unparseable ids and attributes the player lacks are skipped. Lines follow the
                // configured order, and an id listed twice produces two lines.
                var id = ResourceLocation.tryParse(raw);
                var instance = id == null ? null : instances.get(id);
                if (instance != null) {
                    lines.add(line(instance));
                    shown.add(id);
                }
            }
            for (var id : ALWAYS_VISIBLE_ATTRIBUTES) {
                // An always-visible id that already appears in the configuration is not added a
                // second time.
                if (!shown.contains(id)) {
                    var instance = instances.get(id);
                    if (instance != null) {
                        lines.add(line(instance));
                    }
                }
            }
        } else {
            Set<ResourceLocation> blocked = new HashSet<>();
            for (String raw : configured) {
                var id = ResourceLocation.tryParse(raw);
                if (id != null) {
                    blocked.add(id);
                }
            }
            // Unparseable blacklist entries were ignored above. The remaining ids sort by their
            // string form, so "eden_power:max_mana" comes before "eden_power:spell_power".
            List<ResourceLocation> ids = new ArrayList<>(instances.keySet());
            ids.removeAll(blocked);
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            for (var id : ids) {
                lines.add(line(instances.get(id)));
            }
        }
        return lines;
    }

    private static AttributeDock.Line line(AttributeInstance instance) {
        // The label is the attribute's translated description. The value is the instance's current
        // value with its modifiers, narrowed to float.
        return new AttributeDock.Line(Component.translatable(instance.getAttribute().value().getDescriptionId()),
                DetailNumbers.valueSmartFormat((float) instance.getValue()));
    }
}
