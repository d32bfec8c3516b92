// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: the source, parsed arguments and command of one parse.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brigadier builds a finished CommandContext through a separate CommandContextBuilder; here one
 * mutable class does both, storing raw argument values and node ranges as int pairs rather than
 * parsed arguments and parsed nodes.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final List<int[]> ranges = new ArrayList<>();
    private Command<S> command;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    public Command<S> getCommand() { return command; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        return clazz.cast(value);
    }

    // Used while parsing (the dispatcher and the nodes build the context up).

    public CommandContext<S> copy() {
        CommandContext<S> c = new CommandContext<>(source, input);
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.ranges.addAll(ranges);
        c.command = command;
        return c;
    }

    public void withArgument(String name, Object value) { arguments.put(name, value); }

    public void withNode(CommandNode<S> node, int start, int end) {
        nodes.add(node);
        ranges.add(new int[]{start, end});
    }

    public void withCommand(Command<S> command) { this.command = command; }

    public List<CommandNode<S>> getNodes() { return nodes; }

    /** [start, end) of the text each node consumed, in node order. */
    public List<int[]> getRanges() { return ranges; }
}
