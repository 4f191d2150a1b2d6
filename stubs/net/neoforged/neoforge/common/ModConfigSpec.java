// Stand-in for NeoForge's ModConfigSpec: boolean values with their defaults (no file is written here).
package net.neoforged.neoforge.common;

import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public final class ModConfigSpec {
    private ModConfigSpec() {}

    public static final class Builder {
        public Builder comment(String... comment) { return this; }

        /**
         * The path is ignored, and nothing is read from or saved to a file.
         */
        public BooleanValue define(String path, boolean defaultValue) { return new BooleanValue(defaultValue); }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            return Pair.of(consumer.apply(this), new ModConfigSpec());
        }
    }

    public static final class BooleanValue {
        private volatile boolean value;

        private BooleanValue(boolean value) { this.value = value; }

        public Boolean get() { return value; }
        public void set(Boolean value) { this.value = value; }
    }
}
