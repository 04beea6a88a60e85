// Stand-in for Minecraft's NonNullList (the game is not available here): a fixed-size list that clears to a default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;
    private final E fill;

    private NonNullList(int size, E fill) {
        this.items = new Object[size];
        this.fill = Objects.requireNonNull(fill);
        Arrays.fill(items, fill);
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        return new NonNullList<>(size, fill);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int i) {
        return (E) items[i];
    }

    @Override
    public E set(int i, E value) {
        E old = get(i);
        items[i] = Objects.requireNonNull(value);
        return old;
    }

    @Override
    public int size() {
        return items.length;
    }

    @Override
    public void clear() {
        Arrays.fill(items, fill);
    }
}
