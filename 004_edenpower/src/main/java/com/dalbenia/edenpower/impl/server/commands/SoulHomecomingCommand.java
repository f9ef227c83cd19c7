/*
 * Registers the /edenpower rift command, which takes owner, rift and applicant UUIDs followed by
 * allow or deny. It forwards the executing player's decision to the soul homecoming effect.
 */
package com.dalbenia.edenpower.impl.server.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;

public final class SoulHomecomingCommand {
    private SoulHomecomingCommand() {
    }

    /**
     * Both terminal literals share one handler and differ only in the action text, "allow" or
     * "deny", that it passes on.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("edenpower")
                .then(Commands.literal("rift")
                        .then(Commands.argument("owner", UuidArgument.uuid())
                                .then(Commands.argument("rift", UuidArgument.uuid())
                                        .then(Commands.argument("applicant", UuidArgument.uuid())
                                                .then(Commands.literal("allow")
                                                        .executes(ctx -> decide(ctx, "allow")))
                                                .then(Commands.literal("deny")
                                                        .executes(ctx -> decide(ctx, "deny")))))));
    }

    /**
     * getPlayerOrException fails with a command syntax error when the source is not a player, such
     * as the console. Otherwise the effect's int result becomes the command's result.
     */
    private static int decide(CommandContext<CommandSourceStack> ctx, String action)
            throws CommandSyntaxException {
        return SoulHomecomingEffect.decideRiftAccess(
                ctx.getSource().getPlayerOrException(),
                UuidArgument.getUuid(ctx, "owner"),
                UuidArgument.getUuid(ctx, "rift"),
                UuidArgument.getUuid(ctx, "applicant"),
                action);
    }
}
