// Stand-in for FML's ModFileInfo: only the members this project calls.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
