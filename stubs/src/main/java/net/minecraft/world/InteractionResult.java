// Stand-in for Minecraft's InteractionResult (the game is not available here): the outcome of a use or interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS(true),
    CONSUME(true),
    FAIL(false),
    PASS(false),
    TRY_WITH_EMPTY_HAND(false);

    private final boolean consumes;

    InteractionResult(boolean consumes) {
        this.consumes = consumes;
    }

    public boolean consumesAction() {
        return consumes;
    }
}
