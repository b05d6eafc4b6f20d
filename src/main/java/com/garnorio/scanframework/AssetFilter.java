package com.garnorio.scanframework;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.file.Filter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import rx.functions.Func1;

/**
 * Filter asset events based on configured ignore patterns.
 */
public class AssetFilter implements Func1<Asset, Boolean>
{
    private static final AssetFilter IGNORE_NOTHING = new AssetFilter(ImmutableSet.<String>of(), ImmutableSet.<String>of())
    {
        @Override
        public Boolean call(final Asset asset)
        {
            return true;
        }
    };

    private final Set<String> ignoreNames;
    private final Set<String> ignoreDirectories;

    private AssetFilter(final Set<String> ignoreNames, final Set<String> ignoreDirectories)
    {
        this.ignoreNames = ImmutableSet.copyOf(ignoreNames);
        this.ignoreDirectories = ImmutableSet.copyOf(ignoreDirectories);
    }

    /**
     * An AssetFilter that ignores nothing.
     */
    public static AssetFilter ignoreNothing()
    {
        return IGNORE_NOTHING;
    }

    /**
     * Default ignore patterns.
     * <p>
     * Currently:<br/>
     * "CVS/", ".cvsignore", ".svn/", ".git/", ".git", ".gitignore", ".gitattributes", ".gitmodules", ".hg/", ".hgignore", ".hgsub", ".hgsubstate", ".hgtags", ".bzr/", ".bzrignore", "vssver.scc",
     * ".DS_Store", "__MACOSX/"
     */
    public static Set<String> defaultExcludePatterns()
    {
        return ImmutableSet.of(//
                "CVS/", ".cvsignore", // CVS
                ".svn/", // Subversion
                ".git/", ".git", ".gitignore", ".gitattributes", ".gitmodules", // Git
                ".hg/", ".hgignore", ".hgsub", ".hgsubstate", ".hgtags", // Mercurial
                ".bzr/", ".bzrignore", // Bazaar
                "vssver.scc", // Visual Source Safe
                ".DS_Store", "__MACOSX/"); /* OS Stuff */
    }

    /**
     * An AssetFilter that ignores assets and directories that match the {@link #defaultExcludePatterns() default patterns}.
     */
    public static AssetFilter defaultExcludes()
    {
        return ignoring(defaultExcludePatterns());
    }

    /**
     * An AssetFilter that ignores assets and directories that match the specified patterns.
     */
    public static AssetFilter ignoring(final String... patterns)
    {
        return ignoring(Arrays.asList(patterns));
    }

    /**
     * An AssetFilter that ignores assets and directories that match the specified patterns.
     */
    public static AssetFilter ignoring(final Iterable<String> patterns)
    {
        final ImmutableSet.Builder<String> ignoreNames = ImmutableSet.builder();
        final ImmutableSet.Builder<String> ignoreDirectories = ImmutableSet.builder();
        for (final String pattern : FluentIterable.from(patterns).transformAndConcat(Filter.defaultPatternNormalizer()))
        {
            // Negation is rejected because this filter can only ignore, never re-include.
            if (pattern.startsWith("!"))
                throw new IllegalArgumentException("patterns cannot be negated: " + pattern);
            else
            {
                // A leading "\!" escapes a literal '!' so names starting with '!' can still be
                // matched.
                String glob = pattern.startsWith("\\!") ? pattern.substring(1) : pattern;
                final boolean directory = glob.endsWith("/");
                if (directory)
                    glob = glob.substring(0, glob.length() - 1);

                // Checked after the trailing slash is stripped, so "a/" is a directory pattern but
                // "a/b" is rejected.
                if (glob.indexOf('/') >= 0)
                    throw new IllegalArgumentException("patterns cannot contain multiple directory levels: " + glob);
                if (glob.indexOf('*') >= 0)
                    throw new IllegalArgumentException("patterns cannot contain wild cards: " + glob);

                if (directory)
                    ignoreDirectories.add(glob);
                else
                    ignoreNames.add(glob);
            }
        }

        final AssetFilter result = new AssetFilter(ignoreNames.build(), ignoreDirectories.build());
        // A filter with no patterns collapses to the shared ignore-nothing instance.
        return result.ignoreNames.isEmpty() && result.ignoreDirectories.isEmpty() ? ignoreNothing() : result;
    }

    @Override
    public Boolean call(final Asset asset)
    {
        final HID hid = asset.get(StandardAssetAttributes.HID);
        //Assets whose directory status is unknown are treated as directories
        final boolean directory = asset.get(StandardAssetAttributes.IS_DIRECTORY) == null || asset.check(StandardAssetAttributes.IS_DIRECTORY); 
        return !ignore(hid, directory);
    }

    private boolean ignore(final @Nullable HID hid, final boolean directory)
    {
        // Base case
        if (hid == null)
            return false;
        
        // Otherwise work backwards and see if there's a match in the accumulated
        // names that appear in the HID
        else if (ignoreNames.contains(hid.getName()))
            return true;
        
        else
        {
            final List<String> pathNames = hid.getPathNames();
            // For a file the last path name is its own name and is skipped, so only enclosing
            // directories are matched; a directory's own name is checked as well.
            for (int i = pathNames.size() - 1 - (directory ? 0 : 1); i >= 0; i--)
            {
                final String pathName = pathNames.get(i);
                if (ignoreDirectories.contains(pathName))
                    return true;
            }

            // This _shouldn't_ infinitely recurse. An HID _should_ always eventually resolve to null
            // (i.e. because ancestors can't be their own descendants). However, we need to acknowledge
            // and be clear and obvious that the implication of a malformed parent-child relationship
            // is that a StackOverflowError would naturally be produced
            return ignore(hid.getContainer(), false);
        }
    }

    /**
     * Creates a subset filter with the specified ignore patterns.
     */
    public final AssetFilter and(final String... ignorePatterns)
    {
        return and(Arrays.asList(ignorePatterns));
    }

    /**
     * Creates a subset filter with the specified ignore patterns.
     */
    public AssetFilter and(final Iterable<String> ignorePatterns)
    {
        // With no patterns, the same filter is returned.
        if (Iterables.isEmpty(ignorePatterns))
            return this;
        else
        {
            final AssetFilter and = AssetFilter.ignoring(ignorePatterns);
            // Union views of immutable sets, later copied by the constructor; the result ignores
            // what either filter ignores.
            return new AssetFilter(Sets.union(and.ignoreNames, this.ignoreNames), Sets.union(and.ignoreDirectories, this.ignoreDirectories));
        }
    }
}
