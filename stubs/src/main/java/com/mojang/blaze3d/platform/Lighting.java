// Stand-in for Blaze3D's Lighting (no pixels are drawn here): choosing a lighting setup has no effect.
package com.mojang.blaze3d.platform;

public class Lighting {
    public void setupFor(Entry entry) {
    }

    public enum Entry { ENTITY_IN_UI }
}
