// Stand-in for Minecraft's WeightedEntry: only the members this project calls.
package net.minecraft.util.random;

public interface WeightedEntry {
    record Wrapper<T>(T data, int weight) implements WeightedEntry {
        public T getData() { return data; }
    }
}
