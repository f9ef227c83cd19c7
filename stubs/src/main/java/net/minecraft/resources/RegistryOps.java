// Stand-in for Minecraft's RegistryOps: only the members this project calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/** Ops that hand every call on to the wrapped ops and carry the registries for codecs that need them. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public HolderLookup.Provider registries() { return registries; }
    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public T emptyMap() { return delegate.emptyMap(); }
    @Override public DataResult<T> mergeToMap(T map, String key, T value) { return delegate.mergeToMap(map, key, value); }
    @Override public DataResult<T> get(T input, String key) { return delegate.get(input, key); }
}
