// Stand-in for FML's ModFile: only the members this project calls.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    public Path findResource(String path) {
        return root.resolve(path);
    }
}
