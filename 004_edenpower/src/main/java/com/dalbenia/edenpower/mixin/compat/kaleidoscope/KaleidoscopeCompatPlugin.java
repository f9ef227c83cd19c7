/*
 * Decides at mixin-config load which Kaleidoscope Cookery compat mixins to register. onLoad looks
 * up the cookery mod file and gives selectMixins a check for whether a class exists there.
 * selectMixins stores the sorted names of matching mixins in enabled, and getMixins hands that
 * list to Mixin. shouldApplyMixin then allows each application only by package prefix and exact
 * target. Because enabled starts empty, no mixin is listed until onLoad has run.
 */
package com.dalbenia.edenpower.mixin.compat.kaleidoscope;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Enables Kaleidoscope Cookery mixins only for target classes present in the installed mod file. */
public final class KaleidoscopeCompatPlugin implements IMixinConfigPlugin {
    private static final String PACKAGE = "com.dalbenia.edenpower.mixin.";
    private static final String TARGET_PACKAGE = "com.github.ysbbbbbb.kaleidoscopecookery.blockentity.kitchen.";
    /**
     * Maps each mixin's simple name to the fully qualified class it patches; only these four
     * mixins can ever be enabled.
     */
    private static final Map<String, String> TARGETS = Map.of(
            "KaleidoscopePotMixin", TARGET_PACKAGE + "PotBlockEntity",
            "KaleidoscopeStockpotMixin", TARGET_PACKAGE + "StockpotBlockEntity",
            "KaleidoscopeSteamerMixin", TARGET_PACKAGE + "SteamerBlockEntity",
            "KaleidoscopeShawarmaSpitMixin", TARGET_PACKAGE + "ShawarmaSpitBlockEntity");
    private List<String> enabled = List.of();

    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList mods = LoadingModList.get();
        // A null mod list or an absent mod gives a null cookery, and selectMixins then returns
        // empty before the predicate, which dereferences cookery, is ever called.
        ModFileInfo cookery = mods == null ? null : mods.getModFileById("kaleidoscope_cookery");
        // Turns a binary class name into its resource path, e.g. "a.b.PotBlockEntity" becomes
        // "a/b/PotBlockEntity.class", and checks it is a regular file inside the mod jar.
        enabled = selectMixins(cookery != null, name ->
                Files.isRegularFile(cookery.getFile().findResource(name.replace('.', '/') + ".class")));
    }

    /**
     * Keeps the keys whose target class passes classExists and sorts them, so the list order is
     * fixed even though Map.of iteration order is unspecified.
     */
    static List<String> selectMixins(boolean installed, Predicate<String> classExists) {
        if (!installed) return List.of();
        return TARGETS.entrySet().stream()
                .filter(entry -> classExists.test(entry.getValue()))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    @Override
    public List<String> getMixins() {
        return enabled;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // For example, "com.dalbenia.edenpower.mixin.KaleidoscopePotMixin" leaves
        // "KaleidoscopePotMixin", which applies only if enabled lists it and the target is
        // PotBlockEntity; names outside PACKAGE are refused.
        if (!mixinClassName.startsWith(PACKAGE)) return false;
        String name = mixinClassName.substring(PACKAGE.length());
        return enabled.contains(name) && targetClassName.equals(TARGETS.get(name));
    }

    /**
     * A null refmap lets Mixin fall back to the config's own refmap setting.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) { }
    @Override public void preApply(String name, ClassNode node, String mixin, IMixinInfo info) { }
    @Override public void postApply(String name, ClassNode node, String mixin, IMixinInfo info) { }
}
