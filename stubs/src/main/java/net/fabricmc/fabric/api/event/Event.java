// Stand-in for Fabric API's Event (Fabric is not available here): listeners, called in registration order through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code invokerOf} builds the one callback that runs every listener of the (live) list. */
    public Event(Function<List<T>, T> invokerOf) {
        this.invoker = invokerOf.apply(listeners);
    }

    /**
     * There is no phase overload in this stub; Fabric's Event can also register a listener under a
     * phase identifier that orders it among others.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
