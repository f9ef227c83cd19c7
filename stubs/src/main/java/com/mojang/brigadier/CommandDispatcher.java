// Stand-in for Brigadier's CommandDispatcher: only the members this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses input through it, runs the command found and suggests what may follow. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal's tree under the root, merged with any node of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node under the root after merging, which may be an earlier node of the same
        // name, unlike Brigadier, which returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            // These messages are this stub's own, not Brigadier's built-in unknown command and
            // incorrect argument exceptions.
            throw CommandSyntaxException.create(parse.getContext().getRange().isEmpty() ? "No command by that name" : "This command does not take that argument", reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw CommandSyntaxException.create("No command by that name", reader);
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        CommandContext<S> context = new CommandContext<>(source, command, new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>(), null, StringRange.at(0));
        return parseNodes(root, new StringReader(command), context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(contextSoFar.getSource())) continue;
            CommandContext<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException from parse escapes here, unlike Brigadier, which wraps it in
                // a syntax error recorded for this child.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.create("An argument must be followed by a space or the end of the line", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.setCommand(child.getCommand());
            // Redirects are never followed, unlike Brigadier, which goes on parsing at a
            // redirect's target and needs only one more character there.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty()));
        return potentials.get(0);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** Suggestions for the node the cursor stands in, from each child of the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContext<S> context = parse.getContext();
        List<CommandNode<S>> nodes = context.getNodes();
        List<StringRange> ranges = context.getNodeRanges();
        CommandNode<S> parent = root;
        int start = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (ranges.get(i).getEnd() < cursor) {
                parent = nodes.get(i);
                start = ranges.get(i).getEnd() + 1;
            } else {
                start = ranges.get(i).getStart();
                break;
            }
        }
        String full = parse.getReader().getString();
        String truncated = full.substring(0, cursor);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(truncated, Math.min(start, cursor))));
            } catch (CommandSyntaxException ignored) {
                // A child that cannot suggest here adds nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(v -> Suggestions.merge(full, futures.stream().map(CompletableFuture::join).toList()));
    }
}
