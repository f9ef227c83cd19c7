// Stand-in for Minecraft's Resource: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** One file in a pack. */
public class Resource {
    private final Path file;

    public Resource(Path file) {
        this.file = file;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
