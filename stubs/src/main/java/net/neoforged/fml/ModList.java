// Stand-in for FML's ModList: only the members this project calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

/** The mods the host loaded; null until the host sets it. */
public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> mods) {
        mods.forEach(mod -> this.mods.put(mod.getModId(), mod));
    }

    public static ModList get() {
        return instance;
    }

    /** Called by the host once it knows which mods are loaded. */
    public static ModList init(List<ModContainer> mods) {
        return instance = new ModList(mods);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }
}
