/*
 * Wraps one optional string setting that may come from the command line, preferences, the
 * environment, system properties, a Properties object, a console password prompt, the code
 * location or a literal default. Factories create present or absent values. Chaining methods such
 * as or, orEnv and the as... filters combine sources so the first present one wins, for example
 * option(cl, "port").orEnv("PORT").or(8080). Getters convert the present value and throw when it
 * is absent or cannot be parsed. Only the password variant is lazy: it reads the console on first
 * use and keeps the answer.
 */
package com.garnorio.core.tool.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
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
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;

/**
 * Abstract configuration mechanism, lazily evaluated, exposing a subset of the Java 8 {@link Optional} API with
 * experimental interface extensions.
 * <p>
 * This interface requires unchecked exceptions for runtime failures.
 *
 */
public abstract class OptionalConfig {

	/**
	 * A single shared instance stands for every missing value. Its get throws
	 * IllegalStateException, so callers check isPresent first or use orNull or tryGet.
	 */
	private static final class AbsentConfig extends OptionalConfig {
		private static final AbsentConfig INSTANCE = new AbsentConfig();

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

	private static final class PasswordConfig extends OptionalConfig {
		private final String prompt;
		/**
		 * Stays null until the first get or isPresent. Afterwards it holds the console answer or
		 * empty, so the user is asked only once.
		 */
		private Optional<String> value;

		private PasswordConfig(String prompt) {
			this.prompt = prompt;
		}

		@Override
		public String get() {
			// If no password was read, value.get throws NoSuchElementException rather than
			// IllegalStateException.
			return value != null ? value.get() : read().get();
		}

		@Override
		public boolean isPresent() {
			return value != null ? value.isPresent() : read().isPresent();
		}

		private Optional<String> read() {
			value = Optional.empty();
			// Without a console, for example when input is redirected, the value stays empty and
			// no prompt happens.
			if (System.console() != null) {
				char[] pwd = System.console().readPassword(prompt);
				if (pwd != null) {
					value = Optional.of(new String(pwd));
					// Overwrites the char array returned by the console; the String copy held in
					// value is kept.
					Arrays.fill(pwd, '*');
				}
			}
			return value;
		}
	}

	/**
	 * Evaluated once at class load from the os.name property.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
	/**
	 * Matching is exact, so "False" or " 0" count as truthy.
	 */
	private static final Set<String> FALSY_VALUES = ImmutableSet.of("", "0", "false", "FALSE");

	/**
	 * The private constructor limits subclasses to the nested kinds.
	 */
	private OptionalConfig() {}

	/*
	 * Static factory methods
	 */

	public static OptionalConfig absent() {
		return AbsentConfig.INSTANCE;
	}

	public static OptionalConfig option(CommandLine commandLine, String name) {
		return fromNullable(commandLine.getOptionValue(name));
	}

	public static OptionalConfig flag(CommandLine commandLine, String name, OptionalConfig value) {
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

	public static OptionalConfig password(String prompt) {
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

	/**
	 * A failed lookup of the local address gives absent instead of an exception.
	 */
	public static OptionalConfig localHostName() {
		try {
			return defaultValue(InetAddress.getLocalHost().getCanonicalHostName());
		} catch (UnknownHostException e) {
			return absent();
		}
	}

	public static OptionalConfig defaultValue(String value) {
		return new PresentConfig(Preconditions.checkNotNull(value));
	}

	/**
	 * Locates the jar that holds this class. For a file: URL ending in .jar it returns the
	 * absolute path, but only if the file exists. For a jar: URL whose path begins with "file" and
	 * ends in .jar it returns that path unchanged, so the result still carries the "file:" prefix.
	 * Any other location, such as a classes directory, gives absent.
	 */
	public static OptionalConfig codeSource() {
		try {
			CodeSource codeSource = OptionalConfig.class.getProtectionDomain().getCodeSource();
			if (codeSource != null && codeSource.getLocation() != null) {
				URL location = codeSource.getLocation();
				if (validJarCodeSourceLocation(location)) {
					File file = new File(location.toURI());
					return fromNullable(file.exists() ? file.getAbsolutePath() : null);
				} else {
					if (validFileCodeSourceLocation(location))
						return fromNullable(location.getPath());
				}
			}
		} catch (SecurityException e) {
			return absent();
		} catch (URISyntaxException e) {
			// A malformed file: URL is raised as an IllegalStateException instead of becoming an
			// absent value.
			throw new IllegalStateException("code source location is not a valid URI", e);
		}
		return absent();
	}

	private static boolean validJarCodeSourceLocation(URL location) {
		return location.getProtocol().equalsIgnoreCase("file") && location.getPath().endsWith(".jar");
	}

	private static boolean validFileCodeSourceLocation(URL location) {
		return location.getProtocol().equalsIgnoreCase("jar") && location.getPath().startsWith("file")
				&& location.getPath().endsWith(".jar");
	}

	private static OptionalConfig fromNullable(String value) {
		return value != null ? new PresentConfig(value) : absent();
	}

	/*
	 * Getters
	 */

	public abstract String get();

	public abstract boolean isPresent();

	public long getLong() {
		return Long.parseLong(get());
	}

	public int getInt() {
		return Integer.parseInt(get());
	}

	/**
	 * Caps the parsed value from above, e.g. "500" with a limit of 100 gives 100.
	 */
	public int getIntWithMax(int value) {
		return Math.min(value, getInt());
	}

	public int getIntInRange(int min, int max) {
		// Clamps the value, e.g. the range 1..10 turns "42" into 10 and "-3" into 1.
		return Math.max(min, Math.min(max, getInt()));
	}

	public boolean isBoolean() {
		// Only "true", in any letter case, is true; anything else, including "1", is false.
		return Boolean.parseBoolean(get());
	}

	public boolean isFalsy() {
		// An absent value counts as falsy, so isTruthy is false for missing settings.
		return isPresent() ? FALSY_VALUES.contains(get()) : true;
	}

	public boolean isTruthy() {
		return !isFalsy();
	}

	public HostAndPort getHostAndPort() {
		HostAndPort hostAndPort = HostAndPort.fromString(get());
		// Rejects values whose host part still contains "://", i.e. a URL given where host[:port]
		// was expected.
		Preconditions.checkArgument(!Strings.nullToEmpty(hostAndPort.getHost()).contains("://"),
				"Host name appears to contain a hierarchical URI scheme");
		return hostAndPort;
	}

	/**
	 * Return the {@link File} object for the present value.
	 */
	public File getFile() {
		return new File(get());
	}

	/**
	 * Gets path to the present value as {@link Paths#get(URI)} or {@link Paths#get(String, String...)}.
	 */
	public Path getPath() throws InvalidPathException {
		try {
			// A value like "file:/tmp/a" resolves through its URI. "/tmp/a" has no scheme, so
			// Paths.get(URI) throws IllegalArgumentException and the plain-string branch handles
			// it. The same branch handles "C:\a", which is not a valid URI.
			return Paths.get(new URI(get()));
		} catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
			return Paths.get(get());
		}
	}

	public URI getURI() throws IllegalArgumentException {
		return URI.create(get());
	}

	/**
	 * Return the present value as a standard Java {@link Optional}.
	 */
	public Optional<String> tryGet() {
		return Optional.ofNullable(orNull());
	}

	/*
	 * Transformations
	 */

	public OptionalConfig asExistingFile() {
		return isPresent() && getFile().exists() ? this : absent();
	}

	public OptionalConfig asExistingPath() throws InvalidPathException {
		// getPath may throw InvalidPathException here, so an unparsable path fails instead of
		// becoming absent.
		return isPresent() && Files.exists(getPath()) ? this : absent();
	}

	public OptionalConfig asURI() {
		if (isPresent()) {
			try {
				// Parses only to validate; the value itself is kept unchanged.
				new URI(get());
				return this;
			} catch (URISyntaxException e) {
				/* fall through */
			}
		}
		return absent();
	}

	public OptionalConfig asIntInRange(int min, int max) {
		if (isPresent()) {
			// A non-numeric value throws NumberFormatException instead of becoming absent.
			int value = getInt();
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

	public OptionalConfig or(OptionalConfig other) {
		// Keeps the first present value; the caller builds other even when it goes unused.
		return isPresent() ? this : other;
	}

	public OptionalConfig ignoring(String value) {
		// Treats one sentinel value as missing, e.g. ignoring("") drops an empty option.
		return isPresent() && !get().equals(value) ? this : absent();
	}

	/**
	 * Returns this value if present or a new default value otherwise.
	 */
	public OptionalConfig or(String value) {
		// The default must be non-null even when this value is present.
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

	/**
	 * Returns a new value relative to the present value using the path to a file.
	 */
	public OptionalConfig asRelativeFile(String path) {
		// For example, "/opt/app" with "conf/x" gives "/opt/app/conf/x".
		return isPresent() ? defaultValue(new File(getFile(), path).toString()) : absent();
	}

	/**
	 * Returns a new value relative to the present value using a path relative to its sibling file or directory.
	 */
	public OptionalConfig asSiblingFile(String first, String... more) {
		// Replaces the last path element: "/opt/app/lib/tool.jar" with ("conf", "a.properties")
		// gives "/opt/app/lib/conf/a.properties"; normalize removes "." and ".." segments.
		return isPresent() ? defaultValue(Paths.get(get()).resolveSibling(Paths.get(first, more)).normalize().toString())
				: absent();
	}

	/**
	 * Returns either the present value or null.
	 */
	public String orNull() {
		return isPresent() ? get() : null;
	}
}
