/*
 * Adapts DirectoryStream.Filter to a Guava Predicate and, through MorePaths, to a PathMatcher, and
 * supplies filters for a path prefix, for every path and for none. Each adapter keeps one non-null
 * value and builds equals and hashCode from it, so two adapters over equal values compare equal.
 */
package com.garnorio.scan.core.nio.file;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

public final class DirectoryStreams {
    private DirectoryStreams() {
    }

    public static Predicate<Path> asPredicate(final DirectoryStream.Filter<? super Path> filter) {
        return DirectoryStreamPredicate.create(filter);
    }

    public static PathMatcher asPathMatcher(final DirectoryStream.Filter<? super Path> filter) {
        return MorePaths.asPathMatcher(asPredicate(filter));
    }

    public static DirectoryStream.Filter<? super Path> startsWith(final Path root) {
        return StartsWithFilter.create(root);
    }

    public static DirectoryStream.Filter<? super Path> all() {
        return AllOrNoneFilter.ALL;
    }

    public static DirectoryStream.Filter<? super Path> none() {
        return AllOrNoneFilter.NONE;
    }

    private static final class DirectoryStreamPredicate implements Predicate<Path> {
        private final DirectoryStream.Filter<? super Path> filter;

        private DirectoryStreamPredicate(final DirectoryStream.Filter<? super Path> filter) {
            this.filter = Preconditions.checkNotNull(filter);
        }

        private static Predicate<Path> create(final DirectoryStream.Filter<? super Path> filter) {
            return new DirectoryStreamPredicate(filter);
        }

        /**
         * Predicate.apply cannot throw checked exceptions, so an IOException from the filter is
         * rethrown wrapped in the unchecked DirectoryIteratorException.
         */
        @Override
        public boolean apply(final Path input) {
            try {
                return this.filter.accept(input);
            } catch (final IOException e) {
                throw new DirectoryIteratorException(e);
            }
        }

        /**
         * Adding the class hash keeps this wrapper's hash apart from the wrapped filter's own.
         */
        @Override
        public int hashCode() {
            return this.filter.hashCode() + DirectoryStreamPredicate.class.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof DirectoryStreamPredicate && this.filter.equals(((DirectoryStreamPredicate) obj).filter);
        }

        @Override
        public String toString() {
            return this.filter.toString();
        }
    }

    /**
     * Matching uses Path.startsWith, which compares whole name elements, so /a/bc does not start
     * with /a/b, and a path from another file system never matches.
     */
    private static final class StartsWithFilter implements DirectoryStream.Filter<Path> {
        private final Path root;

        private StartsWithFilter(final Path root) {
            this.root = Preconditions.checkNotNull(root);
        }

        private static DirectoryStream.Filter<Path> create(final Path root) {
            return new StartsWithFilter(root);
        }

        @Override
        public boolean accept(final Path entry) throws IOException {
            return entry.startsWith(this.root);
        }

        @Override
        public int hashCode() {
            return this.root.hashCode() + StartsWithFilter.class.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof StartsWithFilter && this.root.equals(((StartsWithFilter) obj).root);
        }

        @Override
        public String toString() {
            return "StartsWith(" + this.root + ")";
        }
    }

    /**
     * Enum constants, so equality is identity; ALL accepts and NONE rejects every entry without
     * reading the file system.
     */
    private enum AllOrNoneFilter implements DirectoryStream.Filter<Path> {
        ALL, NONE;

        @Override
        public boolean accept(final Path entry) throws IOException {
            return this == ALL;
        }

        @Override
        public String toString() {
            return this == ALL ? "All()" : "None()";
        }
    }
}
