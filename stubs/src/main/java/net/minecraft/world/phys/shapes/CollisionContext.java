// Stand-in for Minecraft's CollisionContext (the game is not available here): who a shape is asked for.
package net.minecraft.world.phys.shapes;

/**
 * A class here; the game's CollisionContext is an interface.
 */
public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    protected CollisionContext() {}

    public static CollisionContext empty() {
        return EMPTY;
    }
}
