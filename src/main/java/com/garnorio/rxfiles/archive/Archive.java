/*
 * Opens an archive lazily, once per subscription, and turns it into a stream of entries.
 * Subscribing to the observable from `from` creates an ArchiveReader and wraps it in an Archive.
 * That Archive is emitted once, and closing is tied to that emission terminating or being
 * unsubscribed. The expand transformer, also reached through entries, flat-maps each Archive into
 * a pull-driven stream that asks the reader for one entry per request. Each Archive's entries can
 * be walked by one subscriber only, and moving to a new entry closes the stream handed out for the
 * previous one.
 */
package com.garnorio.rxfiles.archive;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.compressors.CompressorException;
import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.garnorio.rxfiles.archive.reader.ArchiveReader;
import com.garnorio.rxfiles.archive.reader.ArchiveReaderFactory;
import com.garnorio.rxfiles.archive.reader.UnreadableArchiveException;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.rxfiles.rx.RxUtils;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;
import rx.observables.SyncOnSubscribe;

/**
 * Provides streamlined access to the reading archive files.
 *
 */
public class Archive implements Closeable {
  /**
   * Represents a single entry in an archive.
   *
   */
  public static final class Entry {
    /**
     * The traversal in expand closes this stream before it reads the next entry, so its contents
     * must be consumed before the next entry is requested.
     */
    private final InputStream inputStream;
    private final ArchiveEntryFileAttributes attributes;

    private Entry(InputStream inputStream, ArchiveEntryFileAttributes attributes) {
      this.inputStream = Preconditions.checkNotNull(inputStream);
      this.attributes = Preconditions.checkNotNull(attributes);
    }

    /**
     * Returns the attributes only when they are an instance of the requested type. Asking for a
     * type the attributes don't implement yields null rather than throwing.
     */
    @Nullable
    public <A extends BasicFileAttributes> A readAttributes(Class<A> type) {
      return type.isInstance(attributes) ? type.cast(attributes) : null;
    }

    public InputStream getInputStream() {
      return inputStream;
    }
  }

  /**
   * Represents the root of an {@link Archive} object stream.
   *
   */
  public static class ArchiveObservable extends Observable<Archive> {
    private ArchiveObservable(OnSubscribe<Archive> onSubscribe) {
      super(onSubscribe);
    }

    /**
     * Shorthand for applying expand to this stream: each emitted Archive is replaced by its
     * entries.
     */
    public Observable<Entry> entries() {
      return compose(Archive.expand());
    }
  }

  /**
   * Single-use handle to this archive. The first entries subscription takes the value and leaves
   * null, which is how later subscriptions are detected and rejected.
   */
  private final AtomicReference<Archive> self = new AtomicReference<>(this);
  /**
   * Stream of the entry most recently emitted, kept so it can be closed before the next entry is
   * read.
   */
  private final AtomicReference<InputStream> lastInputStream = new AtomicReference<>();

  private final URI identifier;
  private final ArchiveReader<?> archiveReader;

  private Archive(URI identifier, ArchiveReader<?> archiveReader) {
    this.identifier = Preconditions.checkNotNull(identifier);
    this.archiveReader = Preconditions.checkNotNull(archiveReader);
  }

  @Override
  public void close() throws IOException {
    archiveReader.close();
  }

  /**
   * Reads the archive from arbitrary bytes under the given identifier, decoding entry names as
   * UTF-8.
   */
  public static ArchiveObservable from(URI identifier, ByteSource bytes) {
    return from(identifier, ResourceByteSource.create(bytes), StandardCharsets.UTF_8);
  }

  /**
   * Uses the file's URI as the identifier.
   */
  public static ArchiveObservable from(Path path) {
    return from(path.toUri(), ResourceByteSource.create(path), StandardCharsets.UTF_8);
  }

  /**
   * Nothing is opened until subscription. Each subscriber gets its own reader and Archive, so
   * subscribing twice reads the bytes twice.
   */
  private static ArchiveObservable from(
      final URI identifier, final ResourceByteSource bytes, Charset encoding) {
    final ArchiveReaderFactory archiveReaderFactory = new ArchiveReaderFactory(encoding);
    return new ArchiveObservable(new Observable.OnSubscribe<Archive>() {
      @Override
      public void call(Subscriber<? super Archive> subscriber) {
        try {
          ArchiveReader<?> archiveReader = archiveReaderFactory.createReader(identifier, bytes);
          Archive archive = new Archive(identifier, archiveReader);
          // Ensure close is properly handled
          Observable.just(archive)
              .doOnTerminate(RxUtils.close(archive))
              .doOnUnsubscribe(RxUtils.close(archive))
              .unsafeSubscribe(subscriber);
        } catch (IOException | CompressorException | ArchiveException
            | UnreadableArchiveException e) {
          // Failures to detect or open the format reach the subscriber as an
          // ArchiveTraversalException carrying the identifier, instead of being thrown.
          subscriber.onError(new ArchiveTraversalException(identifier, e));
        }
      }
    });
  }

  public static Observable.Transformer<Archive, Entry> expand() {
    return new Observable.Transformer<Archive, Entry>() {
      @Override
      public Observable<Entry> call(Observable<Archive> archives) {
        return archives.flatMap(new Func1<Archive, Observable<Entry>>() {
          @Override
          public Observable<Entry> call(final Archive archive) {
            final AtomicReference<Archive> stateHolder = archive.self;
            return Observable.create(new SyncOnSubscribe<Archive, Entry>() {
              @Override
              protected Archive generateState() {
                // getAndSet makes the hand-off atomic: if two subscriptions race, exactly one
                // receives the archive and the other gets null.
                return stateHolder.getAndSet(null);
              }

              @Override
              protected Archive next(Archive archive, Observer<? super Entry> observer) {
                // A null state means another subscription already claimed this archive.
                if (archive == null) {
                  observer.onError(new IllegalStateException("Only one subscriber allowed!"));
                  return archive;
                }

                try {
                  // Ensure previous input stream is closed
                  Closeables.close(archive.lastInputStream.getAndSet(null), false);
                  Entry entry = readNextEntry(archive.archiveReader);
                  if (entry != null) {
                    // Record last input stream to avoid leaking
                    archive.lastInputStream.set(entry.getInputStream());
                    observer.onNext(entry);
                  } else {
                    // A null entry from the reader marks the end of the archive.
                    observer.onCompleted();
                  }
                } catch (IOException e) {
                  observer.onError(new ArchiveTraversalException(archive.identifier, e));
                }

                // Returning the same archive keeps it as the state for the next request.
                return archive;
              }

              private <E extends ArchiveEntry> Entry readNextEntry(ArchiveReader<E> reader)
                  throws IOException {
                // The entry's stream and attributes are fetched right after advancing, while the
                // reader still treats this entry as current; both reader calls reject an entry
                // that is no longer current.
                final E archiveEntry = reader.getNextEntry();
                return archiveEntry != null
                    ? new Entry(
                        reader.getInputStream(archiveEntry),
                        reader.getEntryFileAttributes(archiveEntry))
                    : null;
              }
            }).serialize();
          }
        });
      }
    };
  }
}
