// Stand-in for Brigadier's LiteralMessage (the library is not available here).
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
