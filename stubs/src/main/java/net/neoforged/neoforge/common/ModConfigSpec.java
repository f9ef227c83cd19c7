// Stand-in for NeoForge's ModConfigSpec: only the members this project calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A tree of value definitions; after the host hands it the loaded file, each value answers get(). */
public class ModConfigSpec {
    private final Config spec;
    private final Map<List<String>, String> levelComments;
    private final List<ConfigValue<?>> values;
    private CommentedConfig data;

    private ModConfigSpec(Config spec, Map<List<String>, String> levelComments, List<ConfigValue<?>> values) {
        this.spec = spec;
        this.levelComments = levelComments;
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public UnmodifiableConfig getSpec() {
        return spec.unmodifiable();
    }

    public boolean isLoaded() {
        return data != null;
    }

    /** Takes the loaded file as this spec's data; values read from it from now on. */
    public void acceptConfig(CommentedConfig data) {
        this.data = data;
        values.forEach(ConfigValue::clearCache);
    }

    /** Puts defaults in place of missing or invalid values, drops unknown keys; returns how many were changed. */
    public int correct(CommentedConfig config) {
        return correct(spec, config, List.of());
    }

    private int correct(UnmodifiableConfig schema, CommentedConfig config, List<String> parents) {
        int count = 0;
        for (Map.Entry<String, Object> entry : schema.valueMap().entrySet()) {
            List<String> key = List.of(entry.getKey());
            List<String> path = new ArrayList<>(parents);
            path.add(entry.getKey());
            Object value = config.valueMap().get(entry.getKey());
            String comment;
            if (entry.getValue() instanceof UnmodifiableConfig nested) {
                if (!(value instanceof CommentedConfig)) {
                    value = config.createSubConfig();
                    config.set(key, value);
                    count++;
                }
                count += correct(nested, (CommentedConfig) value, path);
                comment = levelComments.get(path);
            } else {
                ValueSpec rule = (ValueSpec) entry.getValue();
                if (!rule.test(value)) {
                    config.set(key, rule.correct(value));
                    count++;
                }
                comment = rule.comment;
            }
            if (comment != null) config.setComment(key, comment);
        }
        for (String key : new ArrayList<>(config.valueMap().keySet())) {
            if (!schema.valueMap().containsKey(key)) {
                config.remove(List.of(key));
                count++;
            }
        }
        return count;
    }

    public static class Builder {
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * The key is ignored in this stub; NeoForge keeps it as the translation key that its
         * config screen shows for the next entry.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment != null) levelComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(), path, new ValueSpec(defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, new ValueSpec(defaultValue, o -> o instanceof Boolean));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, new ValueSpec(defaultValue, o -> o instanceof Integer i && i >= min && i <= max) {
                @Override
                Object correct(Object value) {
                    return value instanceof Number n ? (int) Math.max(min, Math.min(max, n.longValue())) : defaultValue;
                }
            });
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, new ValueSpec(defaultValue, o -> o instanceof Double d && d >= min && d <= max) {
                @Override
                Object correct(Object value) {
                    return value instanceof Number n && !Double.isNaN(n.doubleValue())
                            ? Math.max(min, Math.min(max, n.doubleValue())) : defaultValue;
                }
            });
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), path, new ListValueSpec(defaultValue, newElementSupplier, elementValidator));
        }

        /**
         * In this stub an empty list passes the check in both defineList and defineListAllowEmpty;
         * NeoForge's defineList counts an empty list as invalid.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, newElementSupplier, elementValidator);
        }

        private <V extends ConfigValue<?>> V add(V value, String path, ValueSpec rule) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            rule.comment = comment;
            comment = null;
            spec.set(full, rule);
            ConfigValue<?> added = value;
            added.path = List.copyOf(full);
            added.rule = rule;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(spec, levelComments, values);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ValueSpec {
        private final Object defaultValue;
        private final Predicate<Object> validator;
        String comment;

        ValueSpec(Object defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        Object correct(Object value) {
            return defaultValue;
        }
    }

    public static class ListValueSpec extends ValueSpec {
        private final Predicate<Object> elementValidator;

        /**
         * The newElementSupplier is ignored in this stub; NeoForge keeps it so that its config
         * screen can add new list entries.
         */
        ListValueSpec(List<?> defaultValue, Supplier<?> newElementSupplier, Predicate<Object> elementValidator) {
            super(defaultValue, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
            this.elementValidator = elementValidator;
        }

        public boolean testElement(Object element) {
            return element != null && elementValidator.test(element);
        }

        @Override
        Object correct(Object value) {
            return value instanceof List<?> list ? new ArrayList<>(list.stream().filter(this::testElement).toList()) : getDefault();
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private ModConfigSpec spec;
        private List<String> path;
        private ValueSpec rule;
        private T cached;

        public List<String> getPath() {
            return path;
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) rule.getDefault();
        }

        @Override
        public T get() {
            if (spec.data == null) throw new IllegalStateException("Config not loaded yet, so " + path + " can not be read");
            if (cached == null) {
                Object raw = spec.data.get(path);
                cached = raw == null ? getDefault() : convert(raw);
            }
            return cached;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public void set(T value) {
            if (spec.data == null) throw new IllegalStateException("Config not loaded yet, so " + path + " can not be set");
            spec.data.set(path, value);
            cached = value;
        }

        /** Writes the whole file back. */
        public void save() {
            if (spec.data instanceof FileConfig file) file.save();
        }

        public void clearCache() {
            cached = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
