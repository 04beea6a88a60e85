// Stand-in for Brigadier's CommandExceptionType (the library is not available here).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
