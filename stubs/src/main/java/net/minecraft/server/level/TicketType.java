// Stand-in for Minecraft's TicketType: only the members this project calls.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket; every chunk stays loaded here, so a ticket only names its kind. */
public class TicketType<T> {
    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator, int lifespan) {
        return new TicketType<>(name);
    }

    @Override public String toString() { return name; }
}
