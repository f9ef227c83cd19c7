// Stand-in for Minecraft's SharedConstants: only the members this project calls.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion("1.21.1", new DataVersion(3955));

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }

    public record WorldVersion(String getName, DataVersion getDataVersion) {}

    public record DataVersion(int getVersion) {}
}
