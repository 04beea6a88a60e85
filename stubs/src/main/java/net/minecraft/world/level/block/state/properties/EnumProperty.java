// Stand-in for Minecraft's EnumProperty (the game is not available here): a block-state property over enum values.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    /**
     * Accepts an empty value list or two values with one serialized name, unlike Minecraft, which
     * throws IllegalArgumentException.
     */
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, Arrays.asList(type.getEnumConstants()));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type, Iterable<T> values) {
        List<T> list = new ArrayList<>();
        values.forEach(list::add);
        return new EnumProperty<>(name, list);
    }

    @Override
    public String getName(T value) {
        return value.getSerializedName();
    }
}
