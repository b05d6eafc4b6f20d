/*
 * Turns DEX content found during a scan into one child asset per referenced class. DexParser
 * attaches a parsed DexFile to regular-file resources under the private DEX_FILE key. The
 * dexSymbolExpansion transformer is then applied to the asset stream. For each asset that carries
 * both a HID and that DexFile, it emits the asset marked as an archive, followed by one new asset
 * for each distinct non-JDK class type. Each new asset's HID is a "dex" URI built from the
 * container's HID. Assets lacking either attribute pass through unchanged, so the parser must have
 * populated DEX_FILE before the expansion can produce anything.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.garnorio.common.value.HID;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttribute;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import rx.Observable;
import rx.functions.Func1;

/**
 * DEX file scanning.
 */
public final class Android {
    private Android() {
    }

    public static Android create() {
        return new Android();
    }

    /**
     * Returns a handler that stores its result under DEX_FILE, the same key dexSymbolExpansion
     * reads back from each asset.
     */
    public AssetAttributeHandler<DexFile> dexParser() {
        return new DexParser();
    }

    public Observable.Transformer<Asset, Asset> dexSymbolExpansion() {
        return new DexSymbolExpansion();
    }

    /**
     * Handler registered under DEX_FILE; a null result means the resource gets no DexFile and is
     * later passed through unexpanded.
     */
    private static final class DexParser extends AssetAttributeHandler<DexFile> {
        private DexParser() {
            super(DEX_FILE);
        }

        @Override
        protected DexFile apply(Resource resource) throws IOException {
            // Directories and other non-regular resources yield null so that their content is
            // never read.
            if (resource.attributes(ResourceFileAttributes.class).isRegularFile()) {
                // DexFile.parse can also return null when the header or table bounds fail its
                // checks.
                return DexFile.parse(resource.content());
            } else {
                return null;
            }
        }
    }

    private static final class DexSymbolExpansion
            implements Observable.Transformer<Asset, Asset> {
        @Override
        public Observable<Asset> call(Observable<Asset> assets) {
            // Each incoming asset is replaced by a stream: the asset itself, then zero or more
            // symbol assets.
            return assets
                    .flatMap(new Func1<Asset, Observable<Asset>>() {
                        @Override
                        public Observable<Asset> call(final Asset asset) {
                            final HID dexHid = asset.get(StandardAssetAttributes.HID);
                            final DexFile dexFile = asset.get(DEX_FILE);

                            // Without the container HID there is no scheme-specific part for child
                            // URIs, and without the DexFile there are no types to expand.
                            if (dexHid == null || dexFile == null) {
                                return Observable.just(asset);
                            }

                            // Every child URI reuses this string as its scheme-specific part,
                            // which ties each symbol back to its container.
                            final String ssp = dexHid.toUriString();

                            // Types are emitted in DexFile order; startWith puts the
                            // archive-marked original asset ahead of all of them.
                            return Observable.from(dexFile.getTypes())
                                    .flatMap(new Func1<String, Observable<String>>() {
                                        @Override
                                        public Observable<String> call(
                                                String symbol) {
                                            // Array descriptors lose every leading '[', so
                                            // "[[Lcom/foo/Bar;" becomes "Lcom/foo/Bar;" and maps
                                            // to the same class as the plain type.
                                            String pathName = CharMatcher
                                                    .is('[').trimLeadingFrom(
                                                            symbol);
                                            // Only class descriptors of the form L...; pass;
                                            // primitives such as "I" or "[J" yield an empty
                                            // stream.
                                            if (pathName.isEmpty()
                                                    || (pathName.charAt(0) != 'L')
                                                    || (pathName.charAt(pathName.length() - 1) != ';')) {
                                                return Observable.empty();
                                            }
                                            // "Lcom/foo/Bar;" becomes "/com/foo/Bar.class"; the
                                            // later distinct() drops the repeats produced by array
                                            // and plain forms of one class.
                                            return Observable.just("/"
                                                    + pathName.substring(1,
                                                            pathName.length() - 1)
                                                    + ".class");
                                        }
                                    })
                                    .distinct()
                                    .filter(new Func1<String, Boolean>() {
                                        // Returning false removes the path. The comparison is by
                                        // prefix only, so "/javax/..." and "/com/sun/..." paths
                                        // are dropped at any depth.
                                        @Override
                                        public Boolean call(String pathName) {
                                            // discard JDK classes
                                            if ((pathName.startsWith("/java/"))
                                                    || (pathName
                                                            .startsWith("/javax/"))
                                                    || (pathName
                                                            .startsWith("/sun/"))
                                                    || (pathName
                                                            .startsWith("/sunw/"))
                                                    || (pathName
                                                            .startsWith("/org/w3c/dom/"))
                                                    || (pathName
                                                            .startsWith("/org/xml/sax/"))
                                                    || (pathName
                                                            .startsWith("/org/omg/"))
                                                    || (pathName
                                                            .startsWith("/org/ietf/jgss/"))
                                                    || (pathName
                                                            .startsWith("/org/jcp/xml/dsig/internal/"))
                                                    || (pathName
                                                            .startsWith("/com/sun/"))
                                                    || (pathName
                                                            .startsWith("/com/oracle/"))
                                                    || (pathName
                                                            .startsWith("/oracle/"))) {
                                                return false;
                                            } else {
                                                return true;
                                            }
                                        }
                                    })
                                    .flatMap(new Func1<String, Observable<Asset>>() {
                                        @Override
                                        public Observable<Asset> call(
                                                String pathName) {
                                            try {
                                                ImmutableList.Builder<AssetAttribute> attributes = ImmutableList
                                                        .builder();

                                                // The three-argument URI constructor treats pathName
                                                // as the fragment, giving for example
                                                // dex:<container-uri>#/com/foo/Bar.class.
                                                final HID symbolHid = HID
                                                        .from(new URI(
                                                                "dex",
                                                                ssp,
                                                                pathName));
                                                attributes.add(AssetAttribute
                                                        .of(StandardAssetAttributes.HID,
                                                                symbolHid));

                                                // The symbol asset carries only its HID; no DexFile
                                                // or archive flag is copied to it.
                                                return Observable.just(Asset.from(attributes
                                                        .build()));
                                            } catch (URISyntaxException e) {
                                                // A malformed URI surfaces as an error on the
                                                // stream, which ends the outer flatMap rather than
                                                // skipping one symbol.
                                                return Observable.error(e);
                                            }
                                        }
                                    })
                                    .startWith(asset.with(ARCHIVE_ATTRIBTUE));
                        }
                    });
        }
    }

    /**
     * Private key, so only DexParser writes this attribute and only dexSymbolExpansion reads it.
     */
    private static final Asset.Key<DexFile> DEX_FILE = new Asset.Key<DexFile>(
            "Android.DEX_FILE") {
    };

    /**
     * Attached to each expanded container so that it is flagged as an archive of the symbol assets
     * that follow it.
     */
    private static final Iterable<AssetAttribute> ARCHIVE_ATTRIBTUE = ImmutableSet
            .of(AssetAttribute.of(StandardAssetAttributes.IS_ARCHIVE, true));
}
