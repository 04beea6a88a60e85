// Stand-in for DataFixerUpper's DynamicOps (the library is not available here): builds and reads one data format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createByte(byte value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /**
     * Keys are plain strings here; DataFixerUpper's createMap takes keys as values of the format
     * itself, as a Map<T, T>.
     */
    T createMap(Map<String, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default T createLongList(LongStream values) {
        return createList(values.mapToObj(this::createLong));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return numbers(input).map(l -> l.stream().mapToInt(Number::intValue));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return numbers(input).map(l -> l.stream().mapToLong(Number::longValue));
    }

    private DataResult<List<Number>> numbers(T input) {
        return getStream(input).flatMap(s -> {
            List<DataResult<Number>> all = s.map(this::getNumberValue).toList();
            for (DataResult<Number> n : all) {
                if (n.result().isEmpty()) {
                    return DataResult.error(() -> "Not a list of numbers: " + input);
                }
            }
            return DataResult.success(all.stream().map(DataResult::getOrThrow).toList());
        });
    }
}
