// Stand-in for Minecraft's DimensionDataStorage: only the members this project calls. Saved data by name,
// read from and written to <folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            if (file(name).exists()) {
                try {
                    data = factory.deserializer().apply(readTagFromDisk(name, factory.type(), 0).getCompound("data"), registries);
                } catch (IOException e) {
                    // Only IOException is caught here, and silently; Minecraft catches any
                    // exception while reading and logs it.
                    data = null;
                }
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public CompoundTag readTagFromDisk(String name, Object type, int version) throws IOException {
        File file = file(name);
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        // Type and version are ignored, so no data upgrade runs; Minecraft upgrades the tag from
        // its stored data version.
        return NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) data.save(file(name), registries);
        });
    }
}
