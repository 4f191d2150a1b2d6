// Stand-in for NeoForge's ModConfigSpec: boolean values with their defaults (no file is written here).
package net.neoforged.neoforge.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public final class ModConfigSpec {
    private final Map<String, BooleanValue> values;

    private ModConfigSpec(Map<String, BooleanValue> values) { this.values = Map.copyOf(values); }

    public Map<String, BooleanValue> values() { return values; }

    public static final class Builder {
        private final Map<String, BooleanValue> values = new LinkedHashMap<>();

        public Builder comment(String... comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            values.put(path, value);
            return value;
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, new ModConfigSpec(values));
        }
    }

    public static final class BooleanValue {
        private volatile boolean value;

        private BooleanValue(boolean value) { this.value = value; }

        public Boolean get() { return value; }
        public void set(Boolean value) { this.value = value; }
    }
}
