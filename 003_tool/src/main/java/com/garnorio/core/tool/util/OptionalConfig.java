/*
 * Wraps one optional string value from the command line, environment, system properties,
 * preferences, a properties object or a console prompt. Calls can be chained to fall back between
 * sources, keep the value only under a condition, or convert it. Three nested subclasses exist: a
 * shared absent instance, a fixed present value, and a password that is read from the console on
 * first use and then cached. Any get, or any conversion that calls get, on an absent value throws
 * IllegalStateException.
 */
package com.garnorio.core.tool.util;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;

/**
 * A nullable String value, similar to Guava's {@link Optional}. Unlike Optional, {@link OptionalConfig}
 * provides convenient creation methods, and method chaining that is similar to Guava's
 * {@link com.google.common.base.Splitter} and other similar classes.
 */
public abstract class OptionalConfig {

    public static OptionalConfig absent() {
        return AbsentConfig.INSTANCE;
    }

    public static OptionalConfig option(CommandLine commandLine, String name) {
        // getOptionValue gives null both when the option is missing and when it has no value, and
        // either case is absent.
        return fromNullable(commandLine.getOptionValue(name));
    }

    public static OptionalConfig flag(CommandLine commandLine, String name, OptionalConfig value) {
        // Use this for options that take no argument: the caller's value is returned only if the
        // flag was given.
        return commandLine.hasOption(name) ? value : absent();
    }

    public static OptionalConfig preference(Preferences preferences, String key) {
        // The null default makes a missing key absent rather than an empty string.
        return fromNullable(preferences.get(key, null));
    }

    public static OptionalConfig userPreference(String key) {
        return preference(Preferences.userRoot(), key);
    }

    public static OptionalConfig systemPreference(String key) {
        return preference(Preferences.systemRoot(), key);
    }

    public static OptionalConfig password(String prompt) {
        // Nothing is read at this point. The console is prompted on the first get or isPresent.
        return new PasswordConfig(prompt);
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

    public static OptionalConfig localHostName() {
        try {
            return defaultValue(InetAddress.getLocalHost().getCanonicalHostName());
        } catch (UnknownHostException e) {
            return absent();
        }
    }

    public static OptionalConfig defaultValue(String value) {
        // Rejects null with NullPointerException, so a present value never holds null.
        return new PresentConfig(Preconditions.checkNotNull(value));
    }

    public static OptionalConfig codeSource() {
        try {
            CodeSource codeSource = OptionalConfig.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return absent();
            }
            URL location = codeSource.getLocation();
            // Only a jar loaded from the local file system counts. Class directories and non-file
            // URLs give absent, as does a jar path that no longer exists.
            if (location.getProtocol().equalsIgnoreCase("file") && location.getPath().endsWith(".jar")) {
                File file = new File(location.toURI());
                return fromNullable(file.exists() ? file.getAbsolutePath() : null);
            }
            return absent();
        } catch (SecurityException e) {
            return absent();
        } catch (URISyntaxException e) {
            // A file URL that cannot be turned into a URI is treated as a broken runtime state,
            // not as a missing value.
            throw new IllegalStateException("code source location is not a valid URI", e);
        }
    }

    private static OptionalConfig fromNullable(String value) {
        return value != null ? new PresentConfig(value) : absent();
    }

    public long getLong() {
        // Throws NumberFormatException for non-numeric text, as getInt does.
        return Long.parseLong(get());
    }

    public int getInt() {
        return Integer.parseInt(get());
    }

    public int getIntWithMax(int value) {
        // Caps the value: "500" with value 100 gives 100.
        return Math.min(value, getInt());
    }

    public int getIntInRange(int min, int max) {
        // Clamps the value: "-5" with 0..10 gives 0, and "42" gives 10.
        return Math.max(min, Math.min(max, getInt()));
    }

    public boolean isBoolean() {
        // True only for "true", in any letter case. Anything else, including "1" and "yes", is
        // false.
        return Boolean.parseBoolean(get());
    }

    public boolean isFalsy() {
        // Absent counts as falsy. Matching is exact, so "False" and "no" are truthy.
        return isPresent() ? FALSY_VALUES.contains(get()) : true;
    }

    public boolean isTruthy() {
        return !isFalsy();
    }

    public HostAndPort getHostAndPort() {
        return HostAndPort.fromString(get());
    }

    public File getFile() {
        return new File(get());
    }

    public Path getPath() throws InvalidPathException {
        try {
            return Paths.get(new URI(get()));
        } catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
            return Paths.get(get());
        }
    }

    public URI getURI() throws IllegalArgumentException {
        return URI.create(get());
    }

    public OptionalConfig or(OptionalConfig other) {
        return isPresent() ? this : other;
    }

    public OptionalConfig ignoring(String value) {
        // Treats one sentinel value as absent. The comparison is case-sensitive.
        return isPresent() && !get().equals(value) ? this : absent();
    }

    public String orNull() {
        return isPresent() ? get() : null;
    }

    public OptionalConfig asExistingFile() {
        // The file system is checked when this is called, not when the value is later used.
        return isPresent() && getFile().exists() ? this : absent();
    }

    public OptionalConfig asExistingPath() throws InvalidPathException {
        return isPresent() && Files.exists(getPath()) ? this : absent();
    }

    public OptionalConfig asURI() {
        if (isPresent()) {
            try {
                // Only checks the syntax. The URI is built and then discarded.
                new URI(get());
                return this;
            } catch (URISyntaxException e) {
                return absent();
            }
        }
        return absent();
    }

    public OptionalConfig asIntInRange(int min, int max) {
        if (isPresent()) {
            int value = getInt();
            // Unlike getIntInRange, an out-of-range value becomes absent instead of being clamped.
            // Non-numeric text still throws NumberFormatException.
            return value >= min && value <= max ? this : absent();
        }
        return absent();
    }

    public OptionalConfig onWindows() {
        return IS_WINDOWS ? this : absent();
    }

    public OptionalConfig onUnix() {
        return !IS_WINDOWS ? this : absent();
    }

    public OptionalConfig or(String value) {
        Preconditions.checkNotNull(value);
        return isPresent() ? this : defaultValue(value);
    }

    public OptionalConfig or(int value) {
        return isPresent() ? this : defaultValue(String.valueOf(value));
    }

    public OptionalConfig or(long value) {
        return isPresent() ? this : defaultValue(String.valueOf(value));
    }

    public OptionalConfig orEnv(String name) {
        return or(env(name));
    }

    public OptionalConfig orSystemProperty(String name) {
        return or(systemProperty(name));
    }

    public OptionalConfig orUserDirectory() {
        return orSystemProperty("user.dir");
    }

    public OptionalConfig asRelativeFile(String path) {
        // Resolves a child of the value, e.g. "/opt/app" with "conf" gives "/opt/app/conf".
        return isPresent() ? defaultValue(new File(getFile(), path).toString()) : absent();
    }

    public OptionalConfig asSiblingFile(String first, String... more) {
        return isPresent()
                ? defaultValue(Paths.get(get()).resolveSibling(Paths.get(first, more)).normalize().toString())
                : absent();
    }

    public abstract String get();

    public abstract boolean isPresent();

    /**
     * The private constructor limits subclasses to the nested classes below.
     */
    private OptionalConfig() {
    }

    private static final class AbsentConfig extends OptionalConfig {

        @Override
        public String get() {
            throw new IllegalStateException("not present");
        }

        @Override
        public boolean isPresent() {
            return false;
        }

        private AbsentConfig() {
        }

        private static final AbsentConfig INSTANCE = new AbsentConfig();
    }

    private static final class PresentConfig extends OptionalConfig {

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

        private final String value;
    }

    private static final class PasswordConfig extends OptionalConfig {

        private PasswordConfig(String prompt) {
            this.prompt = prompt;
        }

        @Override
        public String get() {
            // A null value means the password has not been read yet. Once it has, the cached
            // Optional answers, and get on an absent Optional throws IllegalStateException.
            return value != null ? value.get() : read().get();
        }

        @Override
        public boolean isPresent() {
            return value != null ? value.isPresent() : read().isPresent();
        }

        private Optional<String> read() {
            // Set to absent first, so that when no console exists or the prompt hits end of input
            // the absent result is cached and the user is not asked again.
            value = Optional.absent();
            if (System.console() != null) {
                char[] pwd = System.console().readPassword(prompt);
                if (pwd != null) {
                    value = Optional.of(new String(pwd));
                    // Overwrites the returned character array once it has been copied into the
                    // String.
                    Arrays.fill(pwd, '*');
                }
            }
            return value;
        }

        private Optional<String> value;

        private final String prompt;
    }

    /**
     * Read once when the class loads, from the os.name prefix. Every JVM not on Windows counts as
     * Unix.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

    private static final Set<String> FALSY_VALUES = ImmutableSet.of("", "0", "false", "FALSE");
}
