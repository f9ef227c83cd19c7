// Stand-in for Minecraft's SectionBufferBuilderPack: only the members this project calls.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    @Override
    public void close() {
    }
}
