// Stand-in for Minecraft's Goal (the game is not available here): one piece of mob behaviour run by a GoalSelector.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }
}
