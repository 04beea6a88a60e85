// Stand-in for Minecraft's GoalSelector (the game is not available here): runs a mob's goals in priority order.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /**
     * Stops running goals that may not continue, then starts the first usable goal unless a goal
     * of the same or higher priority (lower number) is running.
     */
    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        for (Entry e : goals) {
            if (e.running) break;
            if (e.goal.canUse()) {
                // Minecraft's selector runs several goals at once by control flags; here a
                // starting goal stops every lower-priority one, and nothing below a running goal
                // starts.
                for (Entry lower : goals) {
                    if (lower.running && lower.priority > e.priority) {
                        lower.running = false;
                        lower.goal.stop();
                    }
                }
                e.running = true;
                e.goal.start();
                break;
            }
        }
        for (Entry e : goals) {
            if (e.running) e.goal.tick();
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
