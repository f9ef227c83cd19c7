// Stand-in for Minecraft's StreamEncoder: only the members this project calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
