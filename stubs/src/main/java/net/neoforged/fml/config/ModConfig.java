// Stand-in for FML's ModConfig: only the members this project calls.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A registered config: its spec and its TOML file under the config directory. */
public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedFileConfig data;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the file (writing the defaults where it is missing or wrong), hands it to the spec and
     * posts ModConfigEvent.Loading the first time, Reloading after that, on the mod's bus.
     */
    public void load() {
        Path path = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean reload = data != null;
        if (reload) data.close();
        data = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        data.load();
        if (spec.correct(data) > 0) data.save();
        spec.acceptConfig(data);
        container.getEventBus().post(reload ? new ModConfigEvent.Reloading(this) : new ModConfigEvent.Loading(this));
    }
}
