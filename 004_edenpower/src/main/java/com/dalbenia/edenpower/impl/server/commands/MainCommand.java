package com.dalbenia.edenpower.impl.server.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalCommand;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class MainCommand {
    private MainCommand() {
    }

    /**
     * Builds the /edenpower root, registered before the other edenpower builders. Brigadier keeps
     * the requirement of the node registered first, so the root sets none: rift and crystal list
     * are open to every player, and each admin subcommand carries its own permission.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("edenpower")
                .then(DeathCrystalCommand.register());
    }
}
