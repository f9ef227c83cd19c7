// Stand-in for Minecraft's UuidArgument: only the members this project calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.uuid.invalid", "That is not a UUID"));
    private static final Pattern ALLOWED = Pattern.compile("^([-A-Fa-f0-9]+)");

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        var m = ALLOWED.matcher(reader.getRemaining());
        if (m.find()) {
            try {
                UUID id = UUID.fromString(m.group(1));
                reader.setCursor(reader.getCursor() + m.group(1).length());
                return id;
            } catch (IllegalArgumentException ignored) {
                // Falls through to the error below.
            }
        }
        throw ERROR_INVALID_UUID.createWithContext(reader);
    }
}
