package com.garnorio.scanframework;

import com.garnorio.common.value.HID;
import com.garnorio.scanframework.hash.HashingStreamAssetAttributeHandler;
import com.garnorio.scanframework.hash.MoreHashing;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Set of standard (and therefore known to the framework) asset attributes.
 */
public class StandardAssetAttributes {

  /**
   * Base for keys the framework knows. A key computed from streamed content overrides one of the
   * two hooks below; both return null by default, meaning the key has no stream handler.
   */
  public static abstract class StandardKey<V> extends Asset.Key<V> {
    private StandardKey(String name) {
      super(name);
    }

    @Nullable
    protected StreamAssetAttributeHandler<?, V> streamAssetAttributeHandler() {
      return null;
    }

    @Nullable
    protected HashFunction hashFunction() {
      return null;
    }
  }

  /** SHA1 checksum of the content. */
  public static final StandardKey<HashCode> SHA1 = new StandardKey<HashCode>("SHA1") {};

  /** MD5 checksum of the content. */
  public static final StandardKey<HashCode> MD5 = new StandardKey<HashCode>("MD5") {
    @Override
    protected HashFunction hashFunction() {
      return Hashing.md5();
    }
  };

  /** The {@link URI} identifier of the asset. */
  public static final StandardKey<URI> URI = new StandardKey<URI>("URI") {};

  /** The {@link HID hierarchical identifier} of the asset. */
  public static final StandardKey<HID> HID = new StandardKey<HID>("HID") {};

  /** The size, in bytes, of the resource. */
  public static final StandardKey<Long> SIZE = new StandardKey<Long>("SIZE") {};

  /**
   * The size, in bytes, of the content.
   */
  public static final StandardKey<Long> ACTUAL_SIZE = new StandardKey<Long>("ACTUAL_SIZE") {};

  public static final StandardKey<HashCode> SHA1_ASCII_PRINTABLE = new StandardKey<HashCode>("SHA1_ASCII_PRINTABLE") {
    @Override
    protected HashFunction hashFunction() {
      return MoreHashing.sha1AsciiPrintable();
    }
  };

  /** The last modified time in milliseconds since the epoch. */
  public static final StandardKey<Long> LAST_MODIFIED_TIME = new StandardKey<Long>("LAST_MODIFIED_TIME") {};

  /** The creation time in milliseconds since the epoch. */
  public static final StandardKey<Long> CREATION_TIME = new StandardKey<Long>("CREATION_TIME") {};

  /**
   * Set to {@code true} if the asset represents a directory (or folder) that may contain other assets.
   */
  public static final StandardKey<Boolean> IS_DIRECTORY = new StandardKey<Boolean>("IS_DIRECTORY") {};

  /**
   * Set to {@code true} if the asset represents an archive (or container) that contains other assets and that may be
   * traversed.
   */
  public static final StandardKey<Boolean> IS_ARCHIVE = new StandardKey<Boolean>("IS_ARCHIVE") {};

  /**
   * Set to {@code true} if the asset represents a symbolic link that may be traversed.
   */
  public static final StandardKey<Boolean> IS_SYMBOLIC_LINK = new StandardKey<Boolean>("IS_SYMBOLIC_LINK") {};

  /**
   * The media (or MIME) type of the asset content.
   */
  public static final StandardKey<MediaType> CONTENT_TYPE = new StandardKey<MediaType>("CONTENT_TYPE") {};

  /**
   * Handlers are built once per key and reused; a key with no stream handler caches an empty
   * Observable, so asking again costs nothing.
   */
  private static LoadingCache<StandardKey<?>, Observable<StreamAssetAttributeHandler<?, ?>>> streamAssetAttributeHandlers =
      CacheBuilder.newBuilder().build(new CacheLoader<StandardKey<?>, Observable<StreamAssetAttributeHandler<?, ?>>>() {
        @Override
        public Observable<StreamAssetAttributeHandler<?, ?>> load(StandardKey<?> key) {
          StreamAssetAttributeHandler<?, ?> result = null;

          HashFunction hashFunction = key.hashFunction();
          // A hash handler is built only when the key both names a hash function and its value
          // type accepts a HashCode; otherwise the key may still supply its own handler.
          if ((hashFunction != null) && key.type().isSupertypeOf(HashCode.class)) {

            @SuppressWarnings("unchecked")
            // Guarded above
            StandardKey<HashCode> hashCodeKey = (StandardKey<HashCode>) key;
            result = new HashingStreamAssetAttributeHandler(hashCodeKey, hashFunction);
          } else {
            result = key.streamAssetAttributeHandler();
          }

          if (result != null) {
            return Observable.just(result);
          }
          return Observable.empty();
        }
      });

  /**
   * Expands the requested keys into their stream handlers; keys without one contribute nothing, so
   * an empty key set gives an empty stream.
   */
  static Observable<StreamAssetAttributeHandler<?, ?>> standardStreamAssetAttributeHandlers(
      Set<StandardKey<?>> keys) {
    return Observable.from(keys).flatMap(new Func1<StandardKey<?>, Observable<? extends StreamAssetAttributeHandler<?, ?>>>() {
      @Override
      public Observable<? extends StreamAssetAttributeHandler<?, ?>> call(StandardKey<?> key) {
        return streamAssetAttributeHandlers.getUnchecked(key);
      }
    });
  }

  /**
   * Builds the attributes that come from resource metadata or direct content reads, one per
   * requested key.
   */
  static final class StandardAssetAttributeHandler implements Func1<Resource, Observable<AssetAttribute>> {

    private final Set<StandardKey<?>> keys;

    StandardAssetAttributeHandler(Set<StandardKey<?>> keys) {
      this.keys = Preconditions.checkNotNull(keys);
    }

    @Override
    public Observable<AssetAttribute> call(Resource resource) {
      ResourceFileAttributes resourceAttributes = resource.attributes(ResourceFileAttributes.class);

      /*
       * Collect attributes so we can delay propagating any errors until all possible attributes have been
       * returned.
       */
      Collection<Observable<AssetAttribute>> attributes = new LinkedList<>();
      AssetAttribute attribute;
      for (StandardKey<?> key : keys) {
        try {
          attribute = null;
          if (key.equals(URI)) {
            attribute = AssetAttribute.of(URI, resourceAttributes.identifier());
          } else if (key.equals(HID)) {
            attribute = AssetAttribute.of(HID, resourceAttributes.hierarchicalIdentifier());
          } else if (key.equals(LAST_MODIFIED_TIME)) {
            attribute = fileTime(LAST_MODIFIED_TIME, resourceAttributes.lastModifiedTime());
          } else if (key.equals(CREATION_TIME)) {
            attribute = fileTime(CREATION_TIME, resourceAttributes.creationTime());
          } else if (key.equals(IS_DIRECTORY)) {
            attribute = AssetAttribute.of(IS_DIRECTORY, resourceAttributes.isDirectory());
          } else if (key.equals(IS_ARCHIVE)) {
            attribute = AssetAttribute.of(IS_ARCHIVE, resourceAttributes.isArchive());
          } else if (key.equals(IS_SYMBOLIC_LINK)) {
            attribute = AssetAttribute.of(IS_SYMBOLIC_LINK, resourceAttributes.isSymbolicLink());
          } else if (!resourceAttributes.isDirectory()) {
            if (key.equals(SIZE)) {
              attribute = AssetAttribute.of(SIZE, resourceAttributes.size());
            } else if (key.equals(ACTUAL_SIZE)) {
              // Reads the content to count bytes, which may differ from the resource size reported
              // by the attributes.
              attribute = AssetAttribute.of(ACTUAL_SIZE, resource.content().size());
            } else if (key.equals(SHA1)) {
              attribute = AssetAttribute.of(SHA1, resource.content().hash(Hashing.sha1()));
            } else if (key.equals(CONTENT_TYPE)) {
              attribute = AssetAttribute.of(CONTENT_TYPE, resourceAttributes.contentType());
            }
          }

          if (attribute != null) {
            attributes.add(Observable.just(attribute));
          }
        } catch (IOException | RuntimeException e) {
          // The failure is recorded in sequence rather than thrown, so the remaining keys are
          // still processed.
          attributes.add(Observable.<AssetAttribute> error(e));
        }
      }

      // Every attribute that could be built is emitted before the first collected error is raised,
      // so one failing key does not hide the others.
      return Observable.mergeDelayError(Observable.from(attributes));
    }

    @Nullable
    private AssetAttribute fileTime(StandardKey<Long> key, @Nullable FileTime fileTime) {
      long timestamp = (fileTime != null) ? fileTime.toMillis() : 0;
      // A missing time or one of 0 or 1 ms is treated as unset and yields no attribute; e.g. a
      // FileTime of 1500 ms gives 1500, but a null time gives 0 and so null.
      return (timestamp > 1) ? AssetAttribute.of(key, Long.valueOf(timestamp)) : null;
    }
  }
}
