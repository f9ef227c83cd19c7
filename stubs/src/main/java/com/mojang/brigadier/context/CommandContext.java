// Stand-in for Brigadier's CommandContext: only the members this project calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a parse found so far: the nodes passed, their arguments and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<CommandNode<S>> nodes;
    private final List<StringRange> nodeRanges;
    private Command<S> command;
    private StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, List<CommandNode<S>> nodes,
            List<StringRange> nodeRanges, Command<S> command, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.nodeRanges = nodeRanges;
        this.command = command;
        this.range = range;
    }

    /** A copy that one more node's parse may change without touching this one. */
    public CommandContext<S> copy() {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), new ArrayList<>(nodes), new ArrayList<>(nodeRanges), command, range);
    }

    /**
     * This context is changed in place by setCommand, addNode and withArgument, unlike Brigadier,
     * whose CommandContext is immutable and is assembled by a CommandContextBuilder.
     */
    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public void addNode(CommandNode<S> node, StringRange nodeRange) {
        nodes.add(node);
        nodeRanges.add(nodeRange);
        range = nodes.size() == 1 ? nodeRange : StringRange.between(range.getStart(), nodeRange.getEnd());
    }

    public void withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    /**
     * Gives plain nodes, with their ranges kept apart in getNodeRanges, where Brigadier gives
     * ParsedCommandNode entries that each hold a node and its range.
     */
    public List<CommandNode<S>> getNodes() { return nodes; }
    public List<StringRange> getNodeRanges() { return nodeRanges; }
    public StringRange getRange() { return range; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("This command has no argument named " + name);
        Object result = argument.getResult();
        Class<?> boxed = type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
        if (!boxed.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + type);
        }
        return (V) result;
    }
}
