// Stand-in for Minecraft's InactiveProfiler: only the members this project calls.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    @Override public void push(String name) {}
    @Override public void pop() {}
}
