// Stand-in for Minecraft's StateDefinition (the game is not available here): every state of a block, one per value combination.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    /**
     * Properties keep the order they were added in. Minecraft sorts them by name, which changes
     * the order of the states and of what toString prints.
     */
    private StateDefinition(O owner, List<Property<?>> properties,
                            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(c);
            states.put(values, factory.apply(owner, values));
        }
    }

    public S any() {
        return states.values().iterator().next();
    }

    public Collection<S> getPossibleStates() {
        return states.values();
    }

    /** The state holding exactly these values, or null when one is not a value of this definition. */
    public S state(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.stream().anyMatch(q -> q.getName().equals(p.getName()))) {
                    throw new IllegalArgumentException("Duplicate property " + p.getName());
                }
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
