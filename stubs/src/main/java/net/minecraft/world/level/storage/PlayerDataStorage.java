// Stand-in for Minecraft's PlayerDataStorage: only the members this project calls.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;

/** The players' own files: playerdata/<uuid>.dat, the player's saved entity data, compressed. */
public class PlayerDataStorage {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
    }

    public File getPlayerDir() { return playerDir; }

    /** Written beside the file first, then moved over it, so a failed write leaves the last file whole. */
    public void save(Player player) {
        try {
            Path dir = playerDir.toPath();
            Files.createDirectories(dir);
            Path written = Files.createTempFile(dir, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), written);
            Files.move(written, dir.resolve(player.getStringUUID() + ".dat"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Could not write the player file of {}", player.getName().getString(), e);
        }
    }
}
