// Stand-in for Sodium's ChunkJobResult: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public final class ChunkJobResult<T> {
    private final T output;

    private ChunkJobResult(T output) {
        this.output = output;
    }

    public static <T> ChunkJobResult<T> successfully(T output) {
        return new ChunkJobResult<>(output);
    }

    public T unwrap() {
        return output;
    }
}
