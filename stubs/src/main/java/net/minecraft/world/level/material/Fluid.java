// Stand-in for Minecraft's Fluid (the game is not available here): a fluid type such as water or lava.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    public Fluid(float sourceHeight) {
        this.defaultState = new FluidState(this, sourceHeight);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
