// Stand-in for Brigadier's CommandDispatcher (the library is not available here): parses typed command text and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Input without the leading slash; words are separated by single spaces. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                reader.skip();
            }
            node = next(node, reader, arguments, source);
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw reader.error(node == root ? "Unknown command" : "Unknown or incomplete command");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Literal children are tried before arguments; the first child that reads a whole word wins. */
    private CommandNode<S> next(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> children = node.getChildren().stream()
                .filter(c -> c.canUse(source))
                .sorted(Comparator.comparing(c -> !(c instanceof LiteralCommandNode)))
                .toList();
        CommandSyntaxException error = reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
        // If a later word fails under the chosen child, its siblings are never tried again;
        // Brigadier parses every candidate branch and keeps the best of them.
        for (CommandNode<S> child : children) {
            try {
                child.parse(reader, arguments);
                if (!reader.canRead() || reader.peek() == ' ') {
                    return child;
                }
                error = reader.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) {
                    error = e;
                }
            }
            reader.setCursor(start);
        }
        throw error;
    }
}
