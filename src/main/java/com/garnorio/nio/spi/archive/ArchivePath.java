/*
 * Implements NIO paths inside an archive file system as one '/'-separated string whose slash runs
 * are collapsed at construction. Navigation, comparison and relativizing read name start offsets
 * that separators() computes once and caches, and new paths come from the subclass's createPath.
 * toUri joins the provider scheme, the store file's URI and the percent-encoded absolute path with
 * '!'.
 */
package com.garnorio.nio.spi.archive;

import com.garnorio.nio.spi.BasePath;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.util.List;
import java.util.regex.Pattern;

public abstract class ArchivePath extends BasePath {

	private static final Joiner PATH_JOINER = Joiner.on('/');

	private static final CharMatcher PATH_MATCHER = CharMatcher.is('/');

	/**
	 * Kept as-is by toUri; it is tested before URI_RESERVED, so '/', which both sets hold, is
	 * never escaped.
	 */
	private static final CharMatcher URI_UNRESERVED = CharMatcher.anyOf("-_.~").or(CharMatcher.inRange('A', 'Z'))
			.or(CharMatcher.inRange('a', 'z')).or(CharMatcher.inRange('0', '9')).or(PATH_MATCHER);
	private static final CharMatcher URI_RESERVED = CharMatcher.anyOf("!*'();:@&=+$,/?#[] %");

	/**
	 * Two slashes with only slashes or whitespace between them, so "a//b" and "a/ /b" both become
	 * "a/b".
	 */
	private static final Pattern DOUBLESHLASH_PATH_MATCHER = Pattern.compile("/[/\\s]*/");

	private final String name;

	/** The positions of the path name separators within {@link #name}. */
	private volatile int separatorPositions[ /* nameCount */];

	protected ArchivePath(ArchiveFileSystem fileSystem, CharSequence name) {
		super(fileSystem);
		this.name = DOUBLESHLASH_PATH_MATCHER.matcher(name.toString()).replaceAll("/");
		// Checked after the name is stored; a file system with another separator fails with
		// IllegalStateException.
		Preconditions.checkState(Objects.equal(fileSystem.getSeparator(), "/"), "expected '/' as the separator");
	}

	/**
	 * Create a new {@code ArchivePath} instance for the path name.
	 * 
	 * @param path
	 *            the path name
	 * @return a new {@code ArchivePath}
	 */
	protected abstract ArchivePath createPath(CharSequence path);

	@Override
	public ArchiveFileSystem getFileSystem() {
		return (ArchiveFileSystem) super.getFileSystem();
	}

	@Override
	protected ArchivePath checkPath(Path other) throws NullPointerException, ProviderMismatchException {
		return (ArchivePath) super.checkPath(other);
	}

	@Override
	protected ArchiveFileStore getFileStore() {
		return getFileSystem().getFileStore();
	}

	// Path navigation

	@Override
	protected void checkAccess(AccessMode... modes) throws IOException {
		// READ always passes, WRITE fails only on a read-only store, EXECUTE always fails, other
		// modes are unsupported, and an empty mode list passes.
		for (AccessMode mode : modes) {
			switch (mode) {
				case READ: {
					break;
				}
				case WRITE: {
					if (getFileStore().isReadOnly()) {
						throw new AccessDeniedException(toString());
					}
					break;
				}
				case EXECUTE: {
					throw new AccessDeniedException(toString());
				}
				default: {
					throw new UnsupportedOperationException(mode.toString());
				}
			}
		}
	}

	@Override
	public boolean isAbsolute() {
		return !name.isEmpty() && name.charAt(0) == '/';
	}

	@Override
	public ArchivePath getRoot() {
		return isAbsolute() ? createPath("/") : null;
	}

	@Override
	public ArchivePath getFileName() {
		// Entries are name start offsets, so an empty array means "/" or the empty path; "/a/b"
		// gives [1, 3] and the file name "b".
		int[] separators = separators();
		if (separators.length == 0) {
			return null;
		}
		if (separators.length == 1 && !isAbsolute()) {
			return this;
		}
		return createPath(name.substring(separators[separators.length - 1]));
	}

	@Override
	public ArchivePath getParent() {
		int[] separators = separators();
		if (separators.length == 0) {
			return null;
		}
		// Offset of the slash before the last name: "/a/b" gives 3 - 1 = 2 and "/a"; "/a" gives 0
		// and "a" gives -1, which fall to getRoot and yield "/" and null.
		int length = separators[separators.length - 1] - 1;
		if (length > 0) {
			return createPath(name.substring(0, length));
		}
		return getRoot();
	}

	@Override
	public int getNameCount() {
		return separators().length;
	}

	@Override
	public ArchivePath getName(int index) {
		Preconditions.checkArgument(index >= 0 && index < getNameCount(), "index: " + index);
		return createPath(nameAt(index));
	}

	@Override
	public ArchivePath subpath(int beginIndex, int endIndex) {
		// The range must hold at least one name; subpath(0, 2) of "/a/b/c" is "a/b".
		Preconditions.checkArgument(beginIndex >= 0 && beginIndex < endIndex && endIndex <= getNameCount(),
				"range: " + beginIndex + ":" + endIndex);
		return createPath(names(beginIndex, endIndex));
	}

	/**
	 * String prefix test that must end on a name boundary, so "/ab" does not start with "/a".
	 */
	@Override
	public boolean startsWith(Path other) {
		try {
			String otherName = checkPath(other).name;
			// The prefix must be empty, the whole name, end in '/', or be followed by '/', so "/"
			// starts every absolute path.
			return name.startsWith(otherName) && (otherName.isEmpty() || name.length() == otherName.length()
					|| otherName.endsWith("/") || name.charAt(otherName.length()) == '/');
		} catch (ProviderMismatchException pme) {
			return false;
		}
	}

	@Override
	public boolean endsWith(Path other) {
		try {
			// An absolute suffix must equal the whole path; a relative one is tested as a plain
			// string suffix.
			if (other.isAbsolute()) {
				return isAbsolute() && name.equals(checkPath(other).name);
			}
			return name.endsWith(checkPath(other).name);
		} catch (ProviderMismatchException pme) {
			return false;
		}
	}

	@Override
	public ArchivePath normalize() {
		boolean requiresNormalization = false;
		// Drops "." names; any "." or ".." forces a rebuild, otherwise this path is returned
		// unchanged.
		List<String> names = Lists.newArrayListWithCapacity(getNameCount());
		for (int i = 0, n = getNameCount(); i < n; i++) {
			String nn = nameAt(i);
			if (Objects.equal(nn, ".")) {
				requiresNormalization = true;
			} else {
				requiresNormalization = requiresNormalization || Objects.equal(nn, "..");
				names.add(nn);
			}
		}
		if (requiresNormalization) {
			// Removes the first ".." with the name before it until none is left past index 0, so a
			// leading ".." stays; "/a/./b/../c" gives [a, c] and then "/a/c".
			for (int pos = names.indexOf(".."); pos > 0; pos = names.indexOf("..")) {
				names.remove(pos);
				names.remove(pos - 1);
			}
			StringBuilder normalizedName = new StringBuilder();
			if (isAbsolute()) {
				normalizedName.append(getFileSystem().getSeparator());
			}
			return createPath(PATH_JOINER.appendTo(normalizedName, names));
		}
		return this;
	}

	@Override
	public ArchivePath resolve(Path other) {
		ArchivePath archivePath = checkPath(other);
		if (archivePath.isAbsolute()) {
			return archivePath;
		}
		// An empty other adds nothing; the constructor collapses the doubled slash when this path
		// ends in '/'.
		if (archivePath.name.isEmpty()) {
			return this;
		}
		return createPath(PATH_JOINER.join(name, archivePath.name));
	}

	@Override
	public ArchivePath relativize(Path other) {
		ArchivePath archivePath = checkPath(other);
		Preconditions.checkArgument(isAbsolute() == archivePath.isAbsolute());

		int common = 0;
		// common counts matching leading names; break skips the common++ of the step that fails.
		for (int i = 0, n = Math.min(getNameCount(), archivePath.getNameCount()); i < n; i++, common++) {
			if (!nameAt(i).equals(archivePath.nameAt(i))) {
				break;
			}
		}
		StringBuilder relativizedName = new StringBuilder();
		// One "../" for each unshared name here, then the rest of the other path from its first
		// unshared name: "/a/b/c" against "/a/d" gives "../../d".
		for (int i = 0, n = getNameCount() - common; i < n; i++) {
			relativizedName.append("../");
		}
		if (common < archivePath.getNameCount()) {
			relativizedName.append(archivePath.name.substring(archivePath.separators()[common]));
		}
		return createPath(relativizedName);
	}

	@Override
	public ArchivePath toAbsolutePath() {
		if (isAbsolute()) {
			return this;
		}
		return createPath(new StringBuilder().append('/').append(name));
	}

	@Override
	public ArchivePath toRealPath(LinkOption... options) throws IOException {
		// The real path is only the absolute, normalized form; links are not followed.
		ArchivePath realPath = toAbsolutePath().normalize();
		realPath.checkAccess();
		return realPath;
	}

	/**
	 * Builds scheme:storeUri!/path with each character (or surrogate pair) escaped by itself; e.g. a space becomes
	 * "%20" and 'é' becomes "%C3%A9".
	 */
	@Override
	public URI toUri() {
		try {
			StringBuilder uri = new StringBuilder();
			uri.append(getFileSystem().provider().getScheme()).append(':');
			uri.append(getFileStore().path().toUri().toString()).append('!');
			String absolutePath = toAbsolutePath().name;
			for (int i = 0, n = absolutePath.length(); i < n; i++) {
				char c = absolutePath.charAt(i);
				if (URI_UNRESERVED.matches(c)) {
					uri.append(c);
				} else if (URI_RESERVED.matches(c)) {
					uri.append(String.format("%%%02X", (int) (c)));
				} else {
					// Other characters are UTF-8 encoded per code point, a valid surrogate pair
					// together; i is set to the last char used so the loop's i++ moves past it.
					int end = Character.isHighSurrogate(c) && i + 1 < n
							&& Character.isLowSurrogate(absolutePath.charAt(i + 1)) ? i + 2 : i + 1;
					ByteBuffer bb = StandardCharsets.UTF_8.encode(absolutePath.substring(i, end));
					i = end - 1;
					while (bb.hasRemaining()) {
						uri.append(String.format("%%%02X", (int) (bb.get() & 0xFF)));
					}
				}
			}
			return new URI(uri.toString());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("current URI is not valid", e);
		}
	}

	// BasePath implementation

	@Override
	public int compareTo(Path other) {
		ArchivePath archivePath = checkPath(other);
		ComparisonChain chain = ComparisonChain.start();
		// Absolute paths sort first, then names compare pairwise, then fewer names come first:
		// "/b" < "a" and "a" < "a/b".
		chain = chain.compareTrueFirst(isAbsolute(), other.isAbsolute());
		for (int i = 0, n = Math.min(getNameCount(), other.getNameCount()); i < n && chain.result() == 0; i++) {
			chain = chain.compare(nameAt(i), archivePath.nameAt(i));
		}
		return chain.compare(getNameCount(), other.getNameCount()).result();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getFileSystem(), name);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// An exact class match is required, so two subclasses never compare equal; file systems
		// compare by identity.
		if (obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}
		ArchivePath other = (ArchivePath) obj;
		return getFileSystem() == other.getFileSystem() && name.equals(other.name);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Counts the slashes left after trimming outer ones, plus one unless the name is all slashes,
	 * and records the offset after each slash, with 0 for a leading relative name: "a/b" gives [0,
	 * 2], "/" and "" give []. Racing threads may each build an array, but only the first is
	 * published through the volatile field, and all hold the same values.
	 */
	private int[] separators() {
		int[] result = separatorPositions;
		if (result == null) {
			int count = PATH_MATCHER.countIn(PATH_MATCHER.trimFrom(name));
			if (!PATH_MATCHER.matchesAllOf(name)) {
				count += 1;
			}
			result = new int[count];
			int pos = PATH_MATCHER.indexIn(name);
			for (int i = pos == 0 ? 0 : 1; i < count; i++) {
				pos += 1;
				result[i] = pos;
				pos = PATH_MATCHER.indexIn(name, pos);
			}
			synchronized (this) {
				if (separatorPositions == null) {
					separatorPositions = result;
				}
			}
		}
		return result;
	}

	private String nameAt(int index) {
		return names(index, index + 1);
	}

	/**
	 * Text from name begin up to the slash before name end, or to the string's end: names(1, 2) of
	 * "/a/b/c" takes offsets 3 to 5 - 1, giving "b".
	 */
	private String names(int begin, int end) {
		int[] separators = separators();
		int beginIndex = separators[begin];
		if (end == separators.length) {
			return name.substring(beginIndex);
		} else {
			return name.substring(beginIndex, separators[end] - 1);
		}
	}

}
