package com.garnorio.scanframework;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Interface for writing to a stream in order to compute an asset attribute.
 * 
 * <p>
 * After completion of the stream, the handler will be invoked with the handler's state so the handler may produce the
 * resulting {@link AssetAttribute}.
 * 
 */
public abstract class StreamAssetAttributeHandler<S, T> {

  /**
   * Holds one handler's state and sink. The first failure is kept and later ones are attached as
   * suppressed, so the finisher runs only if the sink never failed.
   */
  private static class StateHolder<S> implements AutoCloseable, Flushable {

    @Nullable
    private final S state;

    private final OutputStream sink;

    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    private final Func1<S, Observable<AssetAttribute>> finisher;

    private Observable<AssetAttribute> assetAttributes;

    private StateHolder(@Nullable S state, OutputStream sink, Func1<S, Observable<AssetAttribute>> finisher) {
      this.state = state;
      this.sink = Preconditions.checkNotNull(sink);
      this.finisher = Preconditions.checkNotNull(finisher);
    }

    boolean isNotFailed() {
      return failure.get() == null;
    }

    OutputStream sink() {
      return sink;
    }

    /**
     * compareAndSet keeps the earliest failure as the reported one, even if threads race.
     */
    void onError(Throwable t) {
      if (!failure.compareAndSet(null, t)) {
        failure.get().addSuppressed(t);
      }
    }

    @Override
    public void flush() {
      try {
        sink.flush();
      } catch (IOException | RuntimeException e) {
        onError(e);
      }
    }

    @Override
    public void close() {
      // Closing twice is a no-op, so the attributes are computed only once.
      if (assetAttributes != null) {
        return;
      }

      try {
        sink.close();
      } catch (IOException | RuntimeException e) {
        onError(e);
      } finally {
        Throwable failure = this.failure.get();
        if (failure != null) {
          assetAttributes = Observable.error(failure);
        } else {
          assetAttributes = finisher.call(state);
        }
      }
    }
  }

  /**
   * {@link OutputStream} decorator to pass data through to actual {@link OutputStream}, as well as through sub-streams
   * produced by {@link StreamAssetAttributeHandler}.
   * 
   * <p>
   * Closing this output stream will cause the stream to be finalized and any resulting {@link AssetAttribute
   * AssetAttributes} produced from the stream state. These are accessible via {@link #assetAttributes()} provided this
   * stream was closed.
   */
  static final class AssetAttributeHandlerOutputStream extends OutputStream {

    private final OutputStream out;

    private final Iterable<StateHolder<?>> stateHolders;

    private AssetAttributeHandlerOutputStream(OutputStream out, Iterable<StateHolder<?>> stateHolders) {
      this.out = Preconditions.checkNotNull(out);
      this.stateHolders = ImmutableList.copyOf(stateHolders);
    }

    public static AssetAttributeHandlerOutputStream create(OutputStream out,
        Observable<StreamAssetAttributeHandler<?, ?>> handlers) {
      // Each handler gets its state and sink now, eagerly and in order, because the holders are
      // copied into an immutable list.
      return new AssetAttributeHandlerOutputStream(out,
          handlers.map(new Func1<StreamAssetAttributeHandler<?, ?>, StateHolder<?>>() {
            @Override
            public StateHolder<?> call(StreamAssetAttributeHandler<?, ?> handler) {
              return createStateHolder(handler);
            }

            private <S> StateHolder<S> createStateHolder(StreamAssetAttributeHandler<S, ?> handler) {
              S state = handler.generateState();
              OutputStream sink = handler.generateStream(state);
              return new StateHolder<>(state, sink, handler.ON_COMPLETE);
            }
          })
          .toBlocking().toIterable());
    }

    /**
     * {@link AssetAttribute}s produced from the resulting stream-processing activity. Will be {@link Observable#empty()
     * empty} if this stream has not been closed.
     * 
     * <p>
     * If no attributes were produced at completion time, the resulting {@link Observable} will be
     * {@link Observable#empty() empty}.
     * 
     * @return the current set of attributes, if this stream has been closed
     */
    public Observable<AssetAttribute> assetAttributes() {
      // A holder not yet closed contributes nothing; errors from one handler are delayed until the
      // others have emitted.
      return Observable.mergeDelayError(Observable.from(stateHolders).map(new Func1<StateHolder<?>, Observable<AssetAttribute>>() {
        @Override
        public Observable<AssetAttribute> call(StateHolder<?> stateHolder) {
          return MoreObjects.firstNonNull(stateHolder.assetAttributes, Observable.<AssetAttribute> empty());
        }
      }));
    }

    @Override
    public void write(int b) throws IOException {
      // The underlying stream is written first and its exceptions propagate; a sub-stream failure
      // only marks that holder and stops further writes to it.
      out.write(b);
      for (StateHolder<?> stateHolder : stateHolders) {
        if (stateHolder.isNotFailed()) {
          try {
            stateHolder.sink().write(b);
          } catch (IOException | RuntimeException e) {
            stateHolder.onError(e);
          }
        }
      }
    }

    @Override
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      for (StateHolder<?> stateHolder : stateHolders) {
        if (stateHolder.isNotFailed()) {
          try {
            stateHolder.sink().write(b, off, len);
          } catch (IOException | RuntimeException e) {
            stateHolder.onError(e);
          }
        }
      }
    }

    /**
     * Flushes every sub-stream that has not failed, then the underlying stream.
     */
    @Override
    public void flush() throws IOException {
      for (StateHolder<?> stateHolder : stateHolders) {
        if (stateHolder.isNotFailed()) {
          stateHolder.flush();
        }
      }
      out.flush();
    }

    /**
     * Closes the sub-streams and produces their attributes; the underlying stream is left open.
     * 
     * <p>
     * Note that after closing, performing other operations such as flushing or writing to this stream has undefined
     * results.
     */
    @Override
    public void close() {
      // The underlying stream is not closed here; the caller who passed it in remains its owner.
      for (StateHolder<?> stateHolder : stateHolders) {
        stateHolder.close();
      }
    }
  }

  //
  // End - static definitions
  //
  private final Func1<S, Observable<AssetAttribute>> ON_COMPLETE = new Func1<S, Observable<AssetAttribute>>() {
    @Override
    public Observable<AssetAttribute> call(S state) {
      try {
        T value = get(state);
        return (value != null) ? Observable.just(AssetAttribute.of(key, value)) : Observable.<AssetAttribute> empty();
      } catch (Exception e) {
        return Observable.error(e);
      }
    }
  };

  private final Asset.Key<T> key;

  protected StreamAssetAttributeHandler(Asset.Key<T> key) {
    this.key = Preconditions.checkNotNull(key);
  }

  @Nullable
  protected abstract S generateState();

  protected abstract OutputStream generateStream(@Nullable S state);

  @Nullable
  protected abstract T get(@Nullable S state) throws Exception;
}
