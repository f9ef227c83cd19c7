/*
 * Builds the fixed list of belt radial menu entries once, at class load. A list position is its
 * menu slot, read through at. The bestiary entry is added only when the codex feature reports
 * available, and that shifts the slot of every later entry by one.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.bootstrap.CodexClientFeatureLoader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Entries of the belt radial function menu, built once as an immutable list. */
public final class FunctionMenuEntries {
    /**
     * An entry with a null tabKey has opensTab false, and the belt menu does nothing when it is
     * activated.
     */
    public record Entry(@Nullable String tabKey, String titleKey, @Nullable ResourceLocation icon) {
        public boolean opensTab(){
            return this.tabKey != null;
        }

        @Nullable
        public String tabKey(){
            return this.tabKey;
        }

        @Nullable
        public ResourceLocation icon(){
            return this.icon;
        }
    }

    /**
     * The title key and icon path both derive from the arguments: tab("identity", "tab_identity")
     * gives gui.eden_power.Tab.identity and eden_power:textures/gui/icons/tab_identity.png.
     */
    private static Entry tab(String key, String iconName){
        return new Entry(key, "gui.eden_power.Tab." + key,
                ResourceLocation.fromNamespaceAndPath("eden_power",
                        "textures/gui/icons/" + iconName + ".png"));
    }

    public static final List<Entry> ALL;

    static {
        ArrayList<Entry> result = new ArrayList<>();
        result.add(tab("identity", "tab_identity"));
        result.add(tab("ability", "tab_ability"));
        // Bestiary appears only when the codex client feature is available.
        if(CodexClientFeatureLoader.available()){
            result.add(tab("bestiary", "tab_bestiary"));
        }
        result.add(new Entry("eden_power:active_skill", "gui.eden_power.Tab.active_skill",
                ResourceLocation.parse("eden_power:textures/gui/icons/tab_active_skill.png")));
        result.add(new Entry("eden_power:pets", "pet.eden_power.title",
                ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/tab_pet.png")));
        ALL = List.copyOf(result);
    }

    @Nullable
    public static Entry at(int slot){
        // Out-of-range slots, including -1 for no hover, return null.
        return slot >= 0 && slot < ALL.size() ? ALL.get(slot) : null;
    }

    private FunctionMenuEntries(){
    }
}
