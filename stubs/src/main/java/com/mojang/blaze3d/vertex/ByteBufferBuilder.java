// Stand-in for Minecraft's ByteBufferBuilder: only the members this project calls.
// No vertex bytes are ever written, so there is never anything to build.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    public Result build() {
        return null;
    }

    public void clear() {
    }

    public void discard() {
    }

    @Override
    public void close() {
    }

    public static class Result implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
