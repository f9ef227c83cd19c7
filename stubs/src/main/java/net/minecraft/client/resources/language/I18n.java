// Stand-in for Minecraft's I18n: only the members this project calls.
// No language file is loaded, so the key itself is the format string.
package net.minecraft.client.resources.language;

public class I18n {
    public static String get(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + key;
        }
    }
}
