// Stand-in for DataFixerUpper's Codec (the library is not available here): encodes and decodes a value through any DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
    Codec<Integer> INT = primitive(DynamicOps::createInt, (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Float> FLOAT = primitive(DynamicOps::createFloat, (ops, t) -> ops.getNumberValue(t).map(Number::floatValue));
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<IntStream> INT_STREAM = primitive(DynamicOps::createIntList, DynamicOps::getIntStream);
    Codec<LongStream> LONG_STREAM = primitive(DynamicOps::createLongList, DynamicOps::getLongStream);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(to);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                DataResult<List<T>> all = DataResult.success(new ArrayList<>());
                for (E e : input) {
                    all = all.flatMap(l -> element.encodeStart(ops, e).map(t -> {
                        l.add(t);
                        return l;
                    }));
                }
                return all.map(l -> ops.createList(l.stream()));
            }

            @Override
            public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                // The first element that fails ends decoding with that error and no partial list;
                // DataFixerUpper's list codec goes on and returns the elements that did decode
                // along with the error.
                return ops.getStream(input).flatMap(s -> {
                    DataResult<List<E>> all = DataResult.success(new ArrayList<>());
                    for (T t : s.toList()) {
                        all = all.flatMap(l -> element.parse(ops, t).map(e -> {
                            l.add(e);
                            return l;
                        }));
                    }
                    return all.map(List::copyOf);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> map) {
                return self.encodeStart(ops, input).map(t -> {
                    map.put(name, t);
                    return map;
                });
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) {
                T value = map.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + map) : self.parse(ops, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, A, Object> encoder,
                                          BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success((T) encoder.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decoder.apply((DynamicOps<Object>) ops, input);
            }
        };
    }
}
