// Stand-in for Minecraft's GameRules: only the members this project calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory");

    private final Map<Key<?>, Boolean> booleans = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) {
        return booleans.getOrDefault(key, false);
    }

    /**
     * Minecraft's GameRules has no such setter, since a rule there is changed through its value
     * object; this stub simply stores the flag in the map.
     */
    public void setBoolean(Key<BooleanValue> key, boolean value) {
        booleans.put(key, value);
    }

    public record Key<T>(String getId) {
    }

    public static class BooleanValue {
    }
}
