// Stand-in for Minecraft's SoundType (the game is not available here): the sound family of a block.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");

    /**
     * Only the place sound; Minecraft's also has break, step, hit and fall sounds.
     */
    private final SoundEvent placeSound;

    private SoundType(String family) {
        this.placeSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + family + ".place"));
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
