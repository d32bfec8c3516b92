// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: a config schema (paths, defaults, comments, ranges) read from and written to a TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() { return config != null; }

    /**
     * Reads the TOML file (if any), corrects every value to the spec (missing or wrong-typed -> default,
     * out of range -> clamped, bad list elements dropped, unknown keys dropped) and writes the file back.
     */
    public void load(Path file) {
        CommentedConfig read = TomlFormat.newConfig(LinkedHashMap::new);
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                TomlFormat.instance().createParser().parse(r, read, ParsingMode.REPLACE);
            } catch (IOException | RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(ForgeConfigSpec.class).warn("Config file {} could not be read, using defaults: {}", file, e.toString());
            }
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            Object raw = read.get(v.path);
            // Wrong values are replaced silently here, whereas Forge logs a warning for each key
            // it corrects or removes.
            out.set(v.path, v.test(raw) ? raw : v.correct(raw));
            if (!v.comment.isEmpty()) out.setComment(v.path, v.comment);
        }
        this.config = out;
        this.file = file;
        // Always rewrites the file here; Forge writes it only when the file is new or a value
        // needed correcting.
        save();
    }

    public void save() {
        // Does nothing before load here, while Forge throws when no config object is attached.
        if (config == null || file == null) return;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * A pending comment is not attached to the pushed section here, unlike Forge, which makes
         * it the section's comment; it stays for the next defined value.
         */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String path, V value, String commentSuffix) {
            value.path = new ArrayList<>(currentPath);
            value.path.addAll(Arrays.asList(path.split("\\.")));
            for (ConfigValue<?> other : values)
                if (other.path.equals(value.path)) throw new IllegalArgumentException("Config key " + value.path + " defined twice");
            String c = comment == null ? "" : comment;
            value.comment = commentSuffix == null ? c : (c.isEmpty() ? commentSuffix : c + "\n" + commentSuffix);
            comment = null;
            values.add(value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue), null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> cls = defaultValue.getClass();
            return add(path, new ConfigValue<>(defaultValue, o -> cls.isInstance(o), o -> defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // The range comment is always min ~ max here; Forge writes > min or < max when the
            // other bound is Integer.MAX_VALUE or Integer.MIN_VALUE.
            return add(path, new IntValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            List<? extends T> def = List.copyOf(defaultValue);
            Predicate<Object> valid = o -> o instanceof List<?> l && l.stream().allMatch(elementValidator);
            Function<Object, Object> fix = o -> o instanceof List<?> l ? new ArrayList<>(l.stream().filter(elementValidator).toList()) : def;
            return add(path, new ConfigValue<List<? extends T>>(def, valid, fix), null);
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop, still in " + currentPath);
            return new ForgeConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> {
        ForgeConfigSpec spec;
        List<String> path;
        String comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, Object> corrector;

        ConfigValue(T defaultValue, Predicate<Object> validator, Function<Object, Object> corrector) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.corrector = corrector;
        }

        boolean test(Object raw) { return raw != null && validator.test(raw); }

        Object correct(Object raw) { return raw == null ? defaultValue : corrector.apply(raw); }

        public List<String> getPath() { return Collections.unmodifiableList(path); }

        public T getDefault() { return defaultValue; }

        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return convert(spec.config.get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        /** Sets the value; the file is saved at once, as Forge's autosaving file config does. */
        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.config.set(path, value);
            spec.save();
        }

        public void save() { spec.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue, o -> o instanceof Boolean, o -> defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue,
                    o -> (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    o -> o instanceof Number n ? (int) Math.max(min, Math.min(max, n.longValue())) : defaultValue);
        }

        @Override Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    o -> o instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : defaultValue);
        }

        @Override Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }
}
