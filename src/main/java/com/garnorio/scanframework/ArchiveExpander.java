/*
 * Turns a stream of resources into one that also holds every entry found inside archives,
 * recursively. Each incoming resource first goes through the supplied scan transformer.
 * Directories and resources of a known non-archive type pass straight through. The rest are opened
 * as archives, flagged as archives on their attribute view and expanded. Their entries become
 * resources, are scanned, and are fed to a new expander with one less nesting level. Errors
 * showing the content is not an archive are swallowed, and each expanded resource is emitted after
 * its entries. SHA-1 hashes of the archives along the current branch are passed down, so an
 * archive that contains itself is reported rather than expanded again.
 */
package com.garnorio.scanframework;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.compressors.CompressorException;
import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.ArchiveTraversalException;
import com.garnorio.rxfiles.archive.reader.TarArchiveFileAttribtues;
import com.garnorio.rxfiles.rx.OperatorSuppressError;
import com.garnorio.rxfiles.rx.RxUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

class ArchiveExpander implements Observable.Transformer<Resource, Resource>
{
    /**
     * Returns true only for a traversal error whose direct cause is an archive or compressor
     * exception, or whose root cause is an unsupported zip feature. Every other error, including a
     * traversal error with a different cause, returns false.
     */
    private static final Func1<Throwable, Boolean> NOT_ARCHIVE_EXCEPTION_FILTER = new Func1<Throwable, Boolean>()
    {
        /**
         * Tells us if an exception thrown means the resource is definitely not an archive.
         */
        @Override
        public Boolean call(final Throwable t)
        {
            if (t instanceof ArchiveTraversalException)
            {
                final Throwable cause = t.getCause();

                if (cause instanceof ArchiveException || cause instanceof CompressorException)
                    return true;

                // Unsupported zip features are treated as not an archive
                final Throwable rootCause = Throwables.getRootCause(cause);
                if (rootCause instanceof UnsupportedZipFeatureException)
                {
                    return true;
                }
            }
            
            return false;
        }
    };

    /**
     * Filter to remove pax global header from the list of archive entries.
     */
    private static final Func1<Archive.Entry, Boolean> PAX_GLOBAL_HEADER_FILTER = new Func1<Archive.Entry, Boolean>()
    {
        @Override
        public Boolean call(final Archive.Entry entry)
        {
            // Non-tar entries give null here and are kept; only tar entries marked as a global pax
            // header are dropped.
            final TarArchiveFileAttribtues attrs = entry.readAttributes(TarArchiveFileAttribtues.class);
            return attrs == null || !attrs.isGlobalPaxHeader();
        }
    };

    /**
     * Types that are never opened as archives; only PNG is listed.
     */
    private static final Set<MediaType> NOT_ARCHIVE_TYPES = ImmutableSet.<MediaType>builder()
        .add(MediaType.PNG)
        .build();

    private final Configuration config;
    private final Observable.Transformer<Resource, Resource> toScanResource;
    /**
     * Remaining levels of expansion for this expander. The package constructor starts it at
     * config.nesting(), and each recursion lowers it by one.
     */
    private final int nesting;
    /**
     * Hashes of the archives on the path from the top down to this level only; sibling archives
     * each get their own expander and set.
     */
    private final Set<HashCode> seenHashCodes;

    ArchiveExpander(final Configuration config, final Observable.Transformer<Resource, Resource> toScanResource)
    {
        // A top-level expander starts with no hashes seen.
        this(config, toScanResource, config.nesting(), ImmutableSet.<HashCode>of());
    }

    private ArchiveExpander(final Configuration config, final Observable.Transformer<Resource, Resource> toScanResource, final int nesting, final Set<HashCode> seenHashCodes)
    {
        this.config = Preconditions.checkNotNull(config);
        this.toScanResource = Preconditions.checkNotNull(toScanResource);
        this.nesting = nesting;
        // copyOf also turns the Sets.union view passed in by recursion into a standalone immutable
        // set.
        this.seenHashCodes = ImmutableSet.copyOf(seenHashCodes);
    }

    @Override
    public Observable<Resource> call(final Observable<Resource> resources)
    {
        // Each resource passes through the scan transformer before its attributes are read for the
        // archive check below.
        return resources.compose(toScanResource).flatMap(new Func1<Resource, Observable<Resource>>()
        {
            @Override
            public Observable<Resource> call(final Resource resource)
            {
            	//Reads the resource attributes
                final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);

                // Holds the output for this one resource: either the resource alone, or its
                // entries followed by the resource.
                Observable<Resource> result;
                //If known not an archive, don't worry about it, and just give it the same way we came in
                if (definitelyNotAnArchive(attributes))
                    result = Observable.just(resource);
                else
                {
                    //Expand the archive and give us its entries
                	final Observable<Archive.Entry> entries = Archive
                        .from(attributes.identifier(), resource.content())
                        .doOnNext(updateResourceAttributeView(resource.getResourceAttributeView()))
                        .compose(Archive.expand())
                        .lift(ignoreNotArchiveException());
                    // This checks the configured nesting, not this level's remaining count. At
                    // zero or less, the archive is still opened and flagged, but its entries are
                    // drained without being emitted.
                    if (config.nesting() <= 0)
                        //No nesting allowed: drain the entries without emitting them
                    	result = entries.ignoreElements().cast(Resource.class);
                    else
                    	//Drop pax global headers, convert the entries to resources, scan them and expand them recursively
                        result = entries
                            .filter(PAX_GLOBAL_HEADER_FILTER)
                            .map(ArchiveEntryResource.toResource())
                            .compose(toScanResource)
                            .compose(recursiveExpansion(resource));
                    // The parent comes after its entries. For example, a.zip holding b.txt emits
                    // b.txt, then a.zip. Input that was swallowed as not an archive yields only
                    // itself.
                    result = result.concatWith(Observable.just(resource));
                }
                // flatMap merges the per-resource results, so the outputs of different resources
                // may interleave.
                return result;
            }
        });
    }

    private boolean definitelyNotAnArchive(final ResourceFileAttributes attributes)
    {
        boolean result;
        // Directories are never opened.
        if (attributes.isDirectory())
            result = true;
        else
        {
            result = false;

            final MediaType contentType = attributes.contentType();
            // Octet-stream is the attribute view's default type and means unknown, so such content
            // is tried as an archive. Any other type is skipped only if it matches
            // NOT_ARCHIVE_TYPES. For example, image/png returns true and application/zip returns
            // false.
            if (!contentType.is(MediaType.OCTET_STREAM))
            {
                for (final MediaType type : NOT_ARCHIVE_TYPES)
                {
                    if (contentType.is(type))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private Action1<Archive> updateResourceAttributeView(final ResourceAttributeView resourceAttributeView)
    {
        return new Action1<Archive>()
        {
            @Override
            public void call(final Archive archive)
            {
                // Runs for the archive emitted by Archive.from, before its entries are expanded. A
                // resource that is never opened keeps the default false.
                resourceAttributeView.setArchive(true);
            }
        };
    }

    /** Ignore various exception types that indicate that the thing being scanned is not an archive as detailed by the static NOT_ARCHIVE_EXCEPTION_FILTER */
    private Observable.Operator<Archive.Entry, Archive.Entry> ignoreNotArchiveException()
    {
        return new OperatorSuppressError<>(NOT_ARCHIVE_EXCEPTION_FILTER, Actions.empty());
    }

    //While nesting remains, expand the entries recursively, failing on archives already seen (quines). Otherwise pass the entries through.
    private Observable.Transformer<Resource, Resource> recursiveExpansion(final Resource resource)
    {
        // Once nesting reaches zero, entries pass through without being expanded further.
        if (nesting > 0)
        {
            try
            {
                // Hashes the full content of the archive whose entries are being expanded.
                final HashCode hashCode = resource.content().hash(Hashing.sha1());
                // A hash already on this branch means the archive contains itself somewhere below.
                // The configured quine error transformer then takes the place of further
                // expansion.
                if (seenHashCodes.contains(hashCode))
                    return config.errors().forQuineArchive();
                else
                    return new ArchiveExpander(config, toScanResource, nesting - 1, Sets.union(ImmutableSet.of(hashCode), seenHashCodes));
            } catch (final IOException ignored) {
            	//no-op
            }

            // Reached only when hashing threw IOException: expansion continues one level down
            // without recording this archive's hash.
            return new ArchiveExpander(config, toScanResource, nesting - 1, this.seenHashCodes);
        }
        
        // The entries pass through unchanged.
        return RxUtils.noop();
    }
}
