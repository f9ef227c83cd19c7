// Stand-in for FML's LoadingModList: only the members this project calls.
package net.neoforged.fml.loading;

import java.util.HashMap;
import java.util.Map;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();
    private final Map<String, ModFileInfo> files = new HashMap<>();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The host adds each mod file it loads. */
    public void add(String modId, ModFileInfo file) {
        files.put(modId, file);
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
