// Stand-in for Brigadier's LiteralCommandNode (the library is not available here): a fixed word such as "drones".
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.getString().startsWith(literal, start)) {
            reader.setCursor(start + literal.length());
            if (!reader.canRead() || reader.peek() == ' ') {
                return;
            }
            reader.setCursor(start);
        }
        throw reader.error("Expected literal " + literal);
    }
}
