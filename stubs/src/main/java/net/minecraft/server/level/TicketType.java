// Stand-in for Minecraft's TicketType (the game is not available here): a kind of chunk ticket and how long one lasts.
package net.minecraft.server.level;

/** Every ticket here loads and ticks its chunks, whatever its flags say. */
public final class TicketType {
    private final long timeout;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
    }

    /** Ticks a ticket lasts after it was last added; 0 for one that never lapses. */
    public long timeout() {
        return timeout;
    }
}
