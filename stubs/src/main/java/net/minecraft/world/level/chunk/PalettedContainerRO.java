// Stand-in for Minecraft's PalettedContainerRO: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> filter);
}
