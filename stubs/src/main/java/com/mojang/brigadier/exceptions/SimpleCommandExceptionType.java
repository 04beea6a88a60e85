// Stand-in for Brigadier's SimpleCommandExceptionType (the library is not available here): one fixed command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public record SimpleCommandExceptionType(Message message) implements CommandExceptionType {
    public CommandSyntaxException create() {
        return new CommandSyntaxException(this, message);
    }

    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(this, message, reader.getString(), reader.getCursor());
    }
}
