// Stand-in for Blaze3D's InputConstants (the game is not available here): the kinds of input a key mapping binds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYBOARD, MOUSE }
}
