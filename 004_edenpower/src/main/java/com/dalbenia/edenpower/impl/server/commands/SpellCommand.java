/*
 * Builds the /edenpower spell command tree, limited to permission level 2, for locking or
 * unlocking spells on a player and for setting or resetting a spell's level or proficiency. Lock
 * and unlock go through the unlock service one id at a time. Level and proficiency changes go
 * through spell administration, whose returned status picks the feedback message. Suggestions and
 * the all form both draw their ids from skillIds.
 */
package com.dalbenia.edenpower.impl.server.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.dalbenia.edenpower.impl.core.skill.SkillValueLookup;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.server.skills.active.SpellAdministration;
import com.dalbenia.edenpower.spell.SpellDefinitions;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

public final class SpellCommand {
    private SpellCommand() {
    }

    /**
     * The permission check on the spell literal covers every subcommand beneath it. Lock and
     * unlock share one builder, as do the level and proficiency variants of reset and set.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("edenpower")
                .then(Commands.literal("spell")
                        .requires(source -> source.hasPermission(2))
                        .then(action("unlock", true))
                        .then(action("lock", false))
                        .then(Commands.literal("reset")
                                .then(reset("level"))
                                .then(reset("proficiency")))
                        .then(Commands.literal("set")
                                .then(set("level"))
                                .then(set("proficiency"))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, boolean unlock) {
        return Commands.literal(name)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("all").executes(context -> applyAll(
                                context.getSource(),
                                EntityArgument.getPlayer(context, "player"), unlock)))
                        .then(Commands.argument("skill_id", StringArgumentType.string())
                                .suggests((context, builder) -> suggestSkills(builder))
                                .executes(context -> applyOne(
                                        context.getSource(),
                                        EntityArgument.getPlayer(context, "player"),
                                        StringArgumentType.getString(context, "skill_id"),
                                        unlock))));
    }

    /**
     * Reset reuses the set path with the reset flag raised and a value of 0, leaving spell
     * administration to apply the reset for the chosen field.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reset(String field) {
        return Commands.literal(field)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("skill_id", StringArgumentType.string())
                                .suggests((context, builder) -> suggestSkills(builder))
                                .executes(context -> changeProgress(
                                        context.getSource(),
                                        EntityArgument.getPlayer(context, "player"),
                                        StringArgumentType.getString(context, "skill_id"), field, true, 0))));
    }

    /**
     * The value argument accepts only integers of 0 or more, so negatives are rejected while
     * parsing. Any upper limit comes back from spell administration as a status.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> set(String field) {
        return Commands.literal(field)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("skill_id", StringArgumentType.string())
                                .suggests((context, builder) -> suggestSkills(builder))
                                .then(Commands.argument("value", IntegerArgumentType.integer(0)).executes(context ->
                                        changeProgress(context.getSource(),
                                                EntityArgument.getPlayer(context, "player"),
                                                StringArgumentType.getString(context, "skill_id"), field, false,
                                                IntegerArgumentType.getInteger(context, "value"))))));
    }

    private static int changeProgress(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player,
            String rawId, String field, boolean reset, int value) {
        // The field literal is mapped to the enum by exact text, so any name other than level is
        // treated as proficiency.
        SpellAdministration.Result result = SpellAdministration.change(
                player,
                rawId,
                field.equals("level") ? SpellAdministration.Field.LEVEL : SpellAdministration.Field.PROFICIENCY,
                reset,
                value);
        if (result.status() != SpellAdministration.Status.APPLIED) {
            // Out-of-range and invalid values share one message that quotes the maximum from the
            // result. Any status without its own case falls back to the unknown-skill message,
            // showing the id as typed.
            Component failure = switch (result.status()) {
                case LEVEL_OUT_OF_RANGE, INVALID_VALUE -> Component.translatable(
                        "command.eden_power.spell.level_out_of_range", result.maximum());
                case NOT_UNLOCKED -> Component.translatable("command.eden_power.spell.not_unlocked");
                default -> Component.translatable("command.eden_power.spell.unknown_skill", rawId);
            };
            source.sendFailure(failure);
            return 0;
        }
        // Adds an explicit plus sign for non-negative deltas: 5 shows as +5 and 0 as +0, while -3
        // already carries its sign.
        String deltaText = (result.manaDelta() >= 0 ? "+" : "") + result.manaDelta();
        // The true flag broadcasts the change to other operators. For set, the reset suffix is an
        // empty component.
        source.sendSuccess(() -> Component.translatable(
                "command.eden_power.spell.changed",
                player.getDisplayName(), Component.translatable(result.displayName()),
                result.before(), result.level(), result.proficiency(), deltaText,
                reset ? Component.translatable("command.eden_power.spell.reset_suffix") : Component.empty()), true);
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestSkills(SuggestionsBuilder builder) {
        // Matching uses the lower-cased remaining input with a leading quote dropped, so typing
        // "fi or fi both match ids starting with fi.
        String prefix = builder.getRemainingLowerCase();
        if (prefix.startsWith("\"")) prefix = prefix.substring(1);
        for (String id : skillIds()) {
            if (id.startsWith(prefix)) {
                // Brigadier's unquoted strings cannot contain a colon, so namespaced ids such as
                // ns:fire are suggested in quotes to stay parseable.
                builder.suggest(id.indexOf(':') >= 0 ? "\"" + id + "\"" : id);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Returns a sorted, unmodifiable list. Spell definition ids that the server lookup cannot
     * resolve, or that resolve to a non-spell skill, are dropped.
     */
    static List<String> skillIds() {
        return SpellDefinitions.ids().stream()
                .filter(id -> definition(id) != null)
                .sorted()
                .toList();
    }

    private static SkillView definition(String id) {
        SkillView skill = SkillValueLookup.serverSkill(id);
        // Returns null both for unknown ids and for skills owned by anything other than SPELL, so
        // callers treat the two alike.
        return skill != null && skill.getOwner() == SkillOwner.SPELL ? skill : null;
    }

    private static int applyOne(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player,
            String rawId, boolean unlock) {
        // Lower-cases with the root locale so matching does not depend on the server's default
        // locale. The failure message still shows the id as typed.
        String id = rawId.toLowerCase(Locale.ROOT);
        SkillView skill = definition(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("command.eden_power.spell.unknown_skill", rawId));
            return 0;
        }
        boolean changed = change(player, id, unlock);
        Component skillName = Component.translatable(skill.getDisplayName());
        // A false result from the unlock service is reported as already unlocked or locked, is not
        // broadcast, and returns 0.
        if (!changed) {
            source.sendSuccess(() -> Component.translatable(unlock ? "command.eden_power.spell.already_unlocked"
                    : "command.eden_power.spell.already_locked", player.getDisplayName(), skillName), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(unlock ? "command.eden_power.spell.unlocked_one"
                : "command.eden_power.spell.locked_one", player.getDisplayName(), skillName), true);
        return 1;
    }

    private static int applyAll(
            CommandSourceStack source,
            net.minecraft.server.level.ServerPlayer player,
            boolean unlock) {
        List<String> ids = skillIds();
        int changed = 0;
        for (String id : ids) if (change(player, id, unlock)) changed++;
        // The counter is copied into an effectively final local because the feedback lambda cannot
        // capture a variable still being changed.
        int count = changed;
        // Reports both the changed and unchanged counts, so 10 spells with 7 changed yields 7 and
        // 3. The message is broadcast only when something changed.
        source.sendSuccess(() -> Component.translatable(
                unlock ? "command.eden_power.spell.unlocked_all"
                        : "command.eden_power.spell.locked_all",
                player.getDisplayName(), count, ids.size() - count), count > 0);
        return count;
    }

    private static boolean change(
            net.minecraft.server.level.ServerPlayer player,
            String id,
            boolean unlock) {
        // Unlocking uses the unlock service's command-specific entry point, while locking uses its
        // plain lock method.
        return unlock
                ? com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService.unlockByCommand(player, id)
                : com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService.lock(player, id);
    }
}
