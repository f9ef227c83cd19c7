// Stand-in for DataFixerUpper's DynamicOps: only the members this project calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    T emptyMap();

    DataResult<T> mergeToMap(T map, String key, T value);

    /** The value under key in a map, or an error when absent. */
    DataResult<T> get(T input, String key);
}
