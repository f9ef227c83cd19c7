/*
 * Holds the journey rules the server sends as a bit field and rewrites advancement description
 * components to the key those rules select. DESCRIPTIONS maps each default description key back to
 * its node, so description can recognise a default key and swap it. accept replaces the rules and
 * refreshes an open advancements screen.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class JourneyClientRules {
    private static JourneyRules rules = JourneyRules.DEFAULT;
    private static final Map<String, JourneyNode> DESCRIPTIONS = new HashMap<>();

    static {
        for (JourneyNode node : JourneyNode.values()) {
            DESCRIPTIONS.put(JourneyRules.DEFAULT.descriptionKey(node), node);
        }
    }

    private JourneyClientRules() {
    }

    public static void accept(long bits) {
        JourneyRules next = new JourneyRules(bits);
        // Unchanged bits skip the screen rebuild.
        if (next.equals(rules)) {
            return;
        }

        rules = next;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof AdvancementsScreen screen && minecraft.getConnection() != null) {
            // Clearing the screen and setting it as the listener again makes it rebuild its
            // advancements with the new descriptions.
            screen.onAdvancementsCleared();
            minecraft.getConnection().getAdvancements().setListener(screen);
        }
    }

    public static void clear() {
        rules = JourneyRules.DEFAULT;
    }

    public static Component description(Component original) {
        // Off the client thread the original is returned unchanged.
        if (!Minecraft.getInstance().isSameThread()) {
            return original;
        }
        if (!(original.getContents() instanceof TranslatableContents text)) {
            return original;
        }
        JourneyNode node = DESCRIPTIONS.get(text.getKey());
        if (node == null) {
            return original;
        }

        String key = rules.descriptionKey(node);
        // When the key already matches, the same instance is returned and no new component is
        // created.
        return key.equals(text.getKey()) ? original : Component.translatable(key);
    }
}
