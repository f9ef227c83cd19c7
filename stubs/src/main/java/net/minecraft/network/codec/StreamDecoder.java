// Stand-in for Minecraft's StreamDecoder: only the members this project calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
