// Stand-in for Minecraft's ItemContainerContents (the game is not available here): a container's stacks carried as a data component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    /**
     * No slot limit applies here; Minecraft's codec allows at most 256 slots, indexed 0 to 255.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStackWithSlot.CODEC.listOf()
            .xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);
    /**
     * Sent as a tag tree in CustomData's own layout here; Minecraft sends the stacks with the item
     * stack stream codec.
     */
    public static final StreamCodec<ByteBuf, ItemContainerContents> STREAM_CODEC = StreamCodec.of(
            (b, c) -> CustomData.writeTag(b, CODEC.encodeStart(NbtOps.INSTANCE, c).getOrThrow()),
            b -> CODEC.parse(NbtOps.INSTANCE, CustomData.readTag(b)).getOrThrow());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int size = items.size();
        while (size > 0 && items.get(size - 1).isEmpty()) size--;
        List<ItemStack> copy = new ArrayList<>(size);
        for (int i = 0; i < size; i++) copy.add(items.get(i).copy());
        return new ItemContainerContents(copy);
    }

    private static ItemContainerContents fromSlots(List<ItemStackWithSlot> slots) {
        int size = slots.stream().mapToInt(s -> s.slot() + 1).max().orElse(0);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        slots.forEach(s -> items.set(s.slot(), s.stack()));
        return new ItemContainerContents(items);
    }

    private List<ItemStackWithSlot> asSlots() {
        List<ItemStackWithSlot> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) slots.add(new ItemStackWithSlot(i, items.get(i)));
        }
        return slots;
    }

    /** Copies the stacks into {@code out}, slot by slot, filling the rest with empty stacks. */
    public void copyInto(List<ItemStack> out) {
        for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemContainerContents c && c.items.size() == items.size()
                && java.util.stream.IntStream.range(0, items.size())
                        .allMatch(i -> ItemStack.matches(items.get(i), c.items.get(i)));
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
