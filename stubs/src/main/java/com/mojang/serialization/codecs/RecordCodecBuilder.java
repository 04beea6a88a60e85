// Stand-in for DataFixerUpper's RecordCodecBuilder (the library is not available here): a record codec from its fields and constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    private <T> DataResult<Map<String, T>> encodeField(O object, DynamicOps<T> ops, Map<String, T> map) {
        return codec.encode(getter.apply(object), ops, map);
    }

    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return of(Function.identity(), new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> map) {
                DataResult<Map<String, T>> result = DataResult.success(map);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    result = result.flatMap(m -> field.encodeField(input, ops, m));
                }
                return result;
            }

            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> map) {
                DataResult<Object[]> result = DataResult.success(new Object[fields.size()]);
                for (int i = 0; i < fields.size(); i++) {
                    int index = i;
                    result = result.flatMap(values -> fields.get(index).codec.decode(ops, map).map(v -> {
                        values[index] = v;
                        return values;
                    }));
                }
                return result.map(constructor);
            }
        });
    }

    public static final class Instance<O> {
        /**
         * Only two-field groups exist in this stub; DataFixerUpper's Instance has group overloads
         * for one to sixteen fields.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return build(List.of(f1, f2), v -> constructor.apply((F1) v[0], (F2) v[1]));
        }
    }
}
