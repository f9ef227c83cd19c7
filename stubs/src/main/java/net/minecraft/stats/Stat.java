// Stand-in for Minecraft's Stat: only the members this project calls.
package net.minecraft.stats;

public final class Stat<T> {
    private final StatType<T> type;
    private final T value;
    private final StatFormatter formatter;

    Stat(StatType<T> type, T value, StatFormatter formatter) {
        this.type = type;
        this.value = value;
        this.formatter = formatter;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    public String format(int amount) { return formatter.format(amount); }
    /**
     * Minecraft's toString differs; this gives the type name, a colon, then the value.
     */
    @Override public String toString() { return type.getName() + ":" + value; }
}
