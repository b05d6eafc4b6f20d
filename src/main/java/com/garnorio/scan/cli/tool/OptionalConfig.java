/*
 * Wraps a configuration string that may or may not be set, read from command-line options, Java
 * preferences, environment variables, system properties, a Properties object or a literal default.
 * A source that yields null gives the shared absent instance, so callers chain sources with or()
 * and the first present value wins, as in option(cmd, "port").orEnv("PORT").or(8080). Typed
 * getters parse the held string on each call and work only on present values.
 */
package com.garnorio.scan.cli.tool;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;

public abstract class OptionalConfig {

    public static OptionalConfig absent() {
        return AbsentConfig.INSTANCE;
    }

    public static OptionalConfig option(CommandLine commandLine, String name) {
        return fromNullable(commandLine.getOptionValue(name));
    }

    public static OptionalConfig flag(CommandLine commandLine, String name, OptionalConfig value) {
        // Returns the supplied value whenever the option appears at all, ignoring any argument
        // attached to it.
        return commandLine.hasOption(name) ? value : absent();
    }

    public static OptionalConfig preference(Preferences preferences, String key) {
        return fromNullable(preferences.get(key, null));
    }

    public static OptionalConfig userPreference(String key) {
        return preference(Preferences.userRoot(), key);
    }

    public static OptionalConfig systemPreference(String key) {
        return preference(Preferences.systemRoot(), key);
    }

    public static OptionalConfig env(String name) {
        return fromNullable(System.getenv(name));
    }

    public static OptionalConfig systemProperty(String key) {
        return fromNullable(System.getProperty(key, null));
    }

    public static OptionalConfig property(Properties properties, String key) {
        return fromNullable(properties.getProperty(key, null));
    }

    public static OptionalConfig defaultValue(String value) {
        return new PresentConfig(Preconditions.checkNotNull(value));
    }

    private static OptionalConfig fromNullable(String value) {
        return (value != null) ? new PresentConfig(value) : absent();
    }

    /**
     * Private, so only the nested absent and present classes can extend this type.
     */
    private OptionalConfig() {
    }

    public abstract String get();

    public abstract boolean isPresent();

    /**
     * On an absent value get throws IllegalStateException, and a non-numeric string throws
     * NumberFormatException.
     */
    public long getLong() {
        return Long.parseLong(get());
    }

    public int getInt() {
        return Integer.parseInt(get());
    }

    /**
     * Caps the parsed value from above only: with value 10, "25" gives 10 and "3" gives 3.
     */
    public int getIntWithMax(int value) {
        return Math.min(value, getInt());
    }

    /**
     * Clamps into [min, max]: with 1 and 10, "0" gives 1, "25" gives 10 and "7" gives 7.
     */
    public int getIntInRange(int min, int max) {
        return Math.max(min, Math.min(max, getInt()));
    }

    public File getFile() {
        return new File(get());
    }

    public OptionalConfig or(OptionalConfig other) {
        return this.isPresent() ? this : other;
    }

    /**
     * Tests existence at the moment of the call, so a file created afterwards is not reflected in
     * the result.
     */
    public OptionalConfig asExistingFile() {
        return this.isPresent() && getFile().exists() ? this : absent();
    }

    /**
     * Unlike getIntInRange, this rejects instead of clamping: with 1 and 10, "25" gives absent,
     * while a non-numeric present value still throws NumberFormatException.
     */
    public OptionalConfig asIntInRange(int min, int max) {
        if (this.isPresent()) {
            int value = getInt();
            return value >= min && value <= max ? this : absent();
        }
        return absent();
    }

    public OptionalConfig or(String value) {
        // Rejects a null default even when this value is present and the default would go unused.
        Preconditions.checkNotNull(value);
        return this.isPresent() ? this : defaultValue(value);
    }

    public OptionalConfig or(int value) {
        return this.isPresent() ? this : defaultValue(String.valueOf(value));
    }

    public OptionalConfig orEnv(String name) {
        return this.or(env(name));
    }

    public OptionalConfig orSystemProperty(String name) {
        return this.or(systemProperty(name));
    }

    /* --- Implementations --- */

    private static final class AbsentConfig extends OptionalConfig {

        private static final AbsentConfig INSTANCE = new AbsentConfig();

        private AbsentConfig() {
        }

        @Override
        public String get() {
            throw new IllegalStateException("not present");
        }

        @Override
        public boolean isPresent() {
            return false;
        }

    }

    private static final class PresentConfig extends OptionalConfig {

        private final String value;

        private PresentConfig(String value) {
            this.value = value;
        }

        @Override
        public String get() {
            return value;
        }

        @Override
        public boolean isPresent() {
            return true;
        }

    }

}
