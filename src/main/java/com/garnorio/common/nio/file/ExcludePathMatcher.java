package com.garnorio.common.nio.file;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A {@link PathMatcher} that matches every path below a base directory except those excluded by ignore patterns
 * in the style of ".gitignore": "/dir/" is anchored at the directory the pattern belongs to, "name" matches at any
 * depth, a trailing "/" matches directories only, "*", "?" and "**" are wild cards, "!" re-includes and the last
 * matching pattern wins. A path below an excluded directory is excluded too. Paths outside the base match.
 */
public final class ExcludePathMatcher implements PathMatcher {

    /**
     * Builds an {@link ExcludePathMatcher}.
     */
    public static final class Builder {
        private Path base = Path.of("").toAbsolutePath();
        private Function<String, Stream<String>> normalizer = Stream::of;
        private final List<Rule> rules = new ArrayList<>();
        private final List<String> perDirectoryFiles = new ArrayList<>();

        /** The directory the patterns are relative to. */
        public Builder from(Path base) {
            this.base = base.toAbsolutePath().normalize();
            return this;
        }

        /** Turns each pattern into the patterns actually used (none to drop it). */
        public Builder normalizingPatterns(Function<String, Stream<String>> normalizer) {
            this.normalizer = Preconditions.checkNotNull(normalizer);
            return this;
        }

        public Builder exclude(String pattern) {
            normalizer.apply(pattern).map(Rule::parse).filter(r -> r != null).forEach(rules::add);
            return this;
        }

        /**
         * Excludes the patterns listed in a file, one a line; blank lines and lines starting with "#" are skipped.
         *
         * @throws UncheckedIOException if the file cannot be read
         */
        public Builder excludeFrom(Path file) {
            rules.addAll(readRules(file, normalizer));
            return this;
        }

        /** Files with this name found in any directory add patterns relative to that directory. */
        public Builder excludePerDirectory(String fileName) {
            perDirectoryFiles.add(fileName);
            return this;
        }

        public PathMatcher build() {
            return new ExcludePathMatcher(base, ImmutableList.copyOf(rules), ImmutableList.copyOf(perDirectoryFiles),
                    normalizer);
        }
    }

    private static final class Rule {
        private final Pattern pattern;
        private final boolean directoryOnly;
        private final boolean negated;

        private Rule(Pattern pattern, boolean directoryOnly, boolean negated) {
            this.pattern = pattern;
            this.directoryOnly = directoryOnly;
            this.negated = negated;
        }

        @Nullable
        static Rule parse(String text) {
            String glob = text.trim();
            boolean negated = glob.startsWith("!");
            if (negated || glob.startsWith("\\!") || glob.startsWith("\\#")) {
                glob = glob.substring(1);
            }
            boolean directoryOnly = glob.endsWith("/");
            glob = glob.replaceAll("/+$", "");
            // A slash at the start or in the middle anchors the pattern at its directory.
            boolean anchored = glob.contains("/");
            glob = glob.replaceAll("^/+", "");
            if (glob.isEmpty()) {
                return null;
            }
            String regex = (anchored ? "" : "(?:.*/)?") + globToRegex(glob);
            return new Rule(Pattern.compile(regex), directoryOnly, negated);
        }

        boolean matches(String relativePath, boolean directory) {
            return (directory || !directoryOnly) && pattern.matcher(relativePath).matches();
        }

        private static String globToRegex(String glob) {
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < glob.length(); i++) {
                char c = glob.charAt(i);
                if (glob.startsWith("**/", i)) {
                    regex.append("(?:.*/)?");
                    i += 2;
                } else if (glob.startsWith("**", i)) {
                    regex.append(".*");
                    i++;
                } else if (c == '*') {
                    regex.append("[^/]*");
                } else if (c == '?') {
                    regex.append("[^/]");
                } else if (c == '\\' && i + 1 < glob.length()) {
                    regex.append(Pattern.quote(String.valueOf(glob.charAt(++i))));
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return regex.toString();
        }
    }

    private final Path base;
    private final List<Rule> rules;
    private final List<String> perDirectoryFiles;
    private final Function<String, Stream<String>> normalizer;
    private final Map<Path, List<Rule>> directoryRules = new ConcurrentHashMap<>();

    private ExcludePathMatcher(Path base, List<Rule> rules, List<String> perDirectoryFiles,
            Function<String, Stream<String>> normalizer) {
        this.base = base;
        this.rules = rules;
        this.perDirectoryFiles = perDirectoryFiles;
        this.normalizer = normalizer;
    }

    private static List<Rule> readRules(Path file, Function<String, Stream<String>> normalizer) {
        try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
            return lines.filter(line -> !line.trim().isEmpty() && !line.startsWith("#"))
                    .flatMap(normalizer).map(Rule::parse).filter(r -> r != null).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Rule> rulesOf(Path directory) {
        return directoryRules.computeIfAbsent(directory, dir -> {
            List<Rule> result = new ArrayList<>();
            for (String name : perDirectoryFiles) {
                Path file = dir.resolve(name);
                if (Files.isRegularFile(file)) {
                    result.addAll(readRules(file, normalizer));
                }
            }
            return result;
        });
    }

    /**
     * Returns false if the path, or a directory above it below the base, is excluded.
     */
    @Override
    public boolean matches(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        if (!absolute.startsWith(base) || absolute.equals(base)) {
            return true;
        }
        Path relative = base.relativize(absolute);
        for (int i = 1; i <= relative.getNameCount(); i++) {
            boolean directory = i < relative.getNameCount() || Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS);
            if (isExcluded(relative.subpath(0, i), directory)) {
                return false;
            }
        }
        return true;
    }

    private boolean isExcluded(Path relative, boolean directory) {
        Boolean excluded = decide(rules, relative, directory, null);
        if (!perDirectoryFiles.isEmpty()) {
            Path directoryPath = base;
            for (int i = 0; i < relative.getNameCount(); i++) {
                excluded = decide(rulesOf(directoryPath), relative.subpath(i, relative.getNameCount()), directory,
                        excluded);
                directoryPath = directoryPath.resolve(relative.getName(i));
            }
        }
        return Boolean.TRUE.equals(excluded);
    }

    @Nullable
    private static Boolean decide(List<Rule> rules, Path relative, boolean directory, @Nullable Boolean decision) {
        String text = relative.toString().replace(relative.getFileSystem().getSeparator(), "/");
        for (Rule rule : rules) {
            if (rule.matches(text, directory)) {
                decision = !rule.negated;
            }
        }
        return decision;
    }
}
