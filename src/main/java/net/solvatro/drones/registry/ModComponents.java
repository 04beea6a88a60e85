/*
 * Defines the mod's item data component types and the PairedTo record that one of them holds.
 * Every field goes through the private register helper, which hands a fresh builder to the
 * caller's operator. Each type uses it to choose a Codec for saving and a StreamCodec for syncing
 * to clients, and the result is registered as drones:<name>. The fields register in textual order
 * when the class initializes, which an init call triggers.
 */
package net.solvatro.drones.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

/** Data components, all persistent and network-synchronized. */
public final class ModComponents {
    private ModComponents() {}

    /** Rounds loaded. */
    public static final DataComponentType<Integer> ROUNDS = register("rounds",
            b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Battery charge. */
    public static final DataComponentType<Integer> CHARGE = register("charge",
            b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Paired-drone identity. */
    public static final DataComponentType<PairedTo> PAIRED_TO = register("paired_to",
            b -> b.persistent(PairedTo.CODEC).networkSynchronized(PairedTo.STREAM_CODEC));

    /** Position of the block this is plugged into. */
    public static final DataComponentType<GlobalPos> PLUGGED_INTO = register("plugged_into",
            b -> b.persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC));

    /** Saved drone data. */
    public static final DataComponentType<CustomData> DRONE_DATA = register("drone_data",
            b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));

    /** Stored energy. */
    public static final DataComponentType<Integer> ENERGY = register("energy",
            b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** A machine's internal inventory. */
    public static final DataComponentType<ItemContainerContents> MACHINE_ITEMS = register("machine_items",
            b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC));

    /** How many units a box item holds. */
    public static final DataComponentType<Integer> BOX_UNITS = register("box_units",
            b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** A paired drone's id and name. */
    public record PairedTo(UUID id, String name) {
        /**
         * fieldOf makes both keys required, so saved data lacking id or name fails to decode
         * instead of yielding a partial record.
         */
        public static final Codec<PairedTo> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(PairedTo::id),
                Codec.STRING.fieldOf("name").forGetter(PairedTo::name)
        ).apply(i, PairedTo::new));

        /**
         * The wire format is the UUID followed by the UTF-8 name. The composite reads fields in
         * the same order it writes them, so reordering these pairs changes the format on both
         * sides.
         */
        public static final StreamCodec<ByteBuf, PairedTo> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, PairedTo::id,
                ByteBufCodecs.STRING_UTF8, PairedTo::name,
                PairedTo::new);
    }

    /**
     * T is inferred from the field's declared type, which ties each builder's codecs to that
     * component's value type.
     */
    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                Identifier.fromNamespaceAndPath("drones", name),
                builder.apply(DataComponentType.builder()).build());
    }

    public static void init() {}
}
